/*
 * Floating dialog window inflated from a layout, whose width and height are read back from the
 * layout root so the window manager can size the window to match. The cancel button, the back key
 * and touches outside the window all hand control to the shared window manager, which removes this
 * dialog and puts the small floating view back on screen. The view requests focus when it is built
 * so that it receives key events.
 */
package com.rensavik.androidbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rensavik.androidbox.R;

public class FloatDialogView extends LinearLayout {
    
    /**
     * 对话框的宽度
     */
	public int mWidth;
    
    /**
     * 对话框的高度
     */
	public int mHeight;
    
	private FloatLayerWindowManager manager;
	
    private LayoutInflater inflater; 
    private Button btnDialogCancle;
	public FloatDialogView(Context context) {
		this(context,null);
	}

	public FloatDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflater = LayoutInflater.from(context);
		this.inflater.inflate(R.layout.float_dialog_view,this);
		manager = FloatLayerWindowManager.getInstance(context);
		
		// These come from the inflated layout's params, so they may be fixed pixel sizes or the
		// MATCH_PARENT and WRAP_CONTENT constants.
		ViewGroup.LayoutParams lp = findViewById(R.id.float_dialog_layout).getLayoutParams();
		mWidth = lp.width;
		mHeight = lp.height;
		initView();
		this.setFocusable(true);    
		this.setFocusableInTouchMode(true);     
		this.requestFocus();
	}

	private void initView() {
		btnDialogCancle = (Button) findViewById(R.id.float_dialog_cancel);
		btnDialogCancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is removed first; showFloatViewAgain then fetches the float view,
				// which also makes it the manager's current view.
				manager.dismissDialogView();
				manager.showFloatViewAgain();
			}
		});
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // backToFloatView closes whatever panel the manager last fetched, which is this dialog
            // while it is shown.
            manager.backToFloatView();
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_HOME){
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	// ACTION_OUTSIDE reaches this view only because the manager's dialog params set
    	// FLAG_WATCH_OUTSIDE_TOUCH.
    	if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			manager.backToFloatView();
			return true;
		}
    	return super.dispatchTouchEvent(event);
    }
}
