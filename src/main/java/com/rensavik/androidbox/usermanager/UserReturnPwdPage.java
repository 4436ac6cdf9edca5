/*
 * Sends a password-recovery request for a username and email pair. The submit button checks the
 * fields and shows a cancelable progress dialog that doubles as an in-flight flag. It then either
 * posts both fields as a form with Volley's StringRequest or, on old SDK levels, passes only the
 * email to DataGeterImpl on a new thread. Each outcome dismisses the dialog and hands a toast to a
 * main-looper handler, and a positive status also closes the screen. Success results that arrive
 * after a user cancel are dropped, but failures are still shown.
 */
package com.rensavik.androidbox.usermanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.common.StringUtils;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserReturnPwdPage extends Activity {
	private ImageView mBack;
	private Button mReturnpwdSubmit;
	private EditText mReturnemail;
	private EditText mReturnname;
	private RequestQueue queue;
	private Handler messageHandler;
	private ProgressDialog mProDialog;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.user_main_login_returnpwd);
		messageHandler=new MessageHandler(Looper.getMainLooper());
		queue = MainApplication.queue;
		PushAgent.getInstance(this).onAppStart();
		mBack=(ImageView) findViewById(R.id.back_btn_returnpwd);
		mReturnemail=(EditText) findViewById(R.id.usermanage_username_returnpwd);
		mReturnname=(EditText) findViewById(R.id.usermanage_username_name);
		mReturnpwdSubmit=(Button) findViewById(R.id.btn_login_returnpwd_submit);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mReturnpwdSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked in order (name, empty email, email format); only the first failure is
				// reported.
				if(mReturnname.getText().toString().equals("")){
					Toast.makeText(UserReturnPwdPage.this, "用户名不能为空！",Toast.LENGTH_LONG).show();
				}else if(mReturnemail.getText().toString().equals("")){
					Toast.makeText(UserReturnPwdPage.this, "注册邮箱不能为空！",Toast.LENGTH_LONG).show();
				}else if(!StringUtils.isEmail(mReturnemail.getText().toString())){
					Toast.makeText(UserReturnPwdPage.this, "注册邮箱输入不正确!",Toast.LENGTH_LONG).show();
				}else{
					// A tap while the dialog is showing returns at once, so only one request is
					// pending; after a cancel the dialog is hidden and a new one replaces it.
					if (mProDialog == null || !mProDialog.isShowing()) {
						mProDialog = ProgressDialog.show(UserReturnPwdPage.this,null, "正在发送,请稍等...", true,true);
					} else if (mProDialog.isShowing()) {
						return;
					}
					if(NetTool.isConnecting(UserReturnPwdPage.this)){
						// Newer devices post the form through Volley, older ones use the legacy data getter on a worker thread
						if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
							// The address is fixed here rather than built by NetAddress; the query
							// string picks the action and the fields travel in the POST body.
							String url="http://www.gamebox.example/e/boxapi/phpmailer/mail.php?a=getPwd";
							StringRequest stringRequest=new StringRequest(StringRequest.Method.POST,
					        url,
					        new Response.Listener<String>() {
					            @Override
					            public void onResponse(String response) {
					                Log.e("url", "结果:"+response);
					                try {
										JSONObject json = new JSONObject(response);
										Log.e("url", "转化:"+json);
										// Index 0 is the status, where a positive value means
										// success and closes the page; index 1 is the message
										// toasted to the user.
										Object[] object=NetAddress.getUserPwdData(json);
										final int status=(Integer) object[0];
										final String msg=(String) object[1];
										Log.e("url", "转化:"+status+"--"+msg);
										// Non-null but hidden means the user cancelled, so the
										// result toast and finish are skipped.
										if (mProDialog == null || mProDialog.isShowing()) {
											if (mProDialog != null) {
												mProDialog.dismiss();
												mProDialog = null;
											}
											Message message=Message.obtain();
											message.obj=new MessageHandler.HandlerMission() {
												@SuppressLint("NewApi")
												@Override
												public void exec() {
													Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
													if (status > 0) {
														finish();
													}
												}
											};
											messageHandler.sendMessage(message);
								        }
									} catch (JSONException e1) {
										e1.printStackTrace();
										showFailure("密码找回失败,请稍后重试");
									}
					                
					            }
					        },
					        new Response.ErrorListener() {
					            @Override
					            public void onErrorResponse(VolleyError error) {
					                // Volley reports connection, timeout and HTTP errors here; the
					                // default retry policy applies, since none is overridden.
					                showFailure("请检查网络是否正常,密码找回失败");
					                Log.e("-------", error.getMessage(), error);
					            }
					        }
					      ) {
					            @Override
					            protected Map<String, String> getParams() {
					                Map<String, String> params = new HashMap<String, String>();
					                params.put("username", mReturnname.getText().toString());  
					                params.put("email", mReturnemail.getText().toString());
					        
					                return params;
					            }

					        };
					        queue.add(stringRequest);
					    }else{
					    	// The legacy path never reads the username field; only the email is
					    	// sent.
					    	Thread t=new Thread(){
								public void run() {
									initData235();
								} 
							};
							t.start();
					    }
					}else{
						// The dialog was just shown above, so this test holds on the first tap and
						// the failure toast appears.
						if (mProDialog == null || mProDialog.isShowing()) {
							showFailure("请检查网络是否正常,密码找回失败");
						}	
					}
				}
			}
		});
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart("UserReturnPwdPage"); 
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() { 
	    super.onPause();
	    MobclickAgent.onPageEnd("UserReturnPwdPage"); 
		MobclickAgent.onPause(this);
	}
	/**
	 * The callback's Object[] is read with the status at index 0 and the message at index 2; a
	 * positive status closes the page after the toast.
	 */
	public void initData235(){
		new DataGeterImpl().getUserReturnpwd(new String[][]{{"email", mReturnemail.getText().toString()}},new GetDataBackcall() {
			@Override
			public void backcall(Object option) {
				final int status = (Integer) ((Object[])option)[0];
				final String msg = (String) ((Object[])option)[2];

				if (mProDialog == null || mProDialog.isShowing()) {
					if (mProDialog != null) {
						mProDialog.dismiss();
						mProDialog = null;
					}
					Message message=Message.obtain();
					message.obj=new MessageHandler.HandlerMission() {
						@Override
						public void exec() {
							Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
							if (status > 0) {
								finish();
							}
						}
					};
					messageHandler.sendMessage(message);
		        }
			}
			@Override
			public void errorBackcall(Object option) {
				showFailure("密码找回失败,请稍后重试");
			}
		}, UserReturnPwdPage.this);
	}
	/**
	 * Unlike the success paths, this dismisses any dialog and always queues the toast, so failures
	 * reach the user even after a cancel.
	 */
	private void showFailure(final String text) {
		if (mProDialog != null) {
			mProDialog.dismiss();
			mProDialog = null;
		}
		Message message=Message.obtain();
		message.obj=new MessageHandler.HandlerMission() {
			@Override
			public void exec() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		};
		messageHandler.sendMessage(message);
	}
}
