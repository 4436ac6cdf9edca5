/*
 * Base activity for sub pages: Back and Menu key-down events return false without calling the
 * superclass, and all other keys go through default handling.
 */
package com.rensavik.androidbox;

import android.app.Activity;
import android.view.KeyEvent;

public class BaseSubPage extends Activity 
{
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
		if(keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_MENU)
		{
			return false;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		
	}
	protected void onStop() {
		super.onStop();
	}
}
