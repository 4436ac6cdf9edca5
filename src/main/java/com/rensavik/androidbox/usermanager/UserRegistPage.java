/*
 * Registers a new account from an email, password and nickname form. The register button checks
 * the fields in a fixed order, shows a cancelable progress dialog that also blocks repeat taps,
 * and then sends the request. It uses the shared Volley queue or, on old SDK levels, DataGeterImpl
 * on a new thread. On a positive status, both result paths save the returned user id and the
 * credentials to the "phoneassist" preferences, then hand the toast and closing of the screen to a
 * main-looper handler. If the user cancelled the dialog first, that toast and close are skipped.
 */
package com.rensavik.androidbox.usermanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rensavik.androidbox.FindPage;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class UserRegistPage extends Activity {
	private TextView tvRegistagree;
	private Button btnRegist;
	private ImageView btnBack;
	private CheckBox checkShowpwd;
	private EditText etUsername;
	private EditText etPassword;
	private EditText etNickname;
	private CheckBox checkRegistagr;
	/**
	 * Bound to the main looper so that results arriving on the legacy worker thread can hand their
	 * UI work back to the main thread.
	 */
	private Handler messageHandler;
	private RequestQueue queue;
	/**
	 * Null when nothing is pending; a showing dialog marks a request in flight, and the callbacks
	 * test it to learn whether the user cancelled.
	 */
	private ProgressDialog mProDialog; 
	public SharedPreferences preferences;  
	/**
	 * One editor is shared by both result paths; commit() writes synchronously before the success
	 * toast is queued.
	 */
	public SharedPreferences.Editor editor;  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_main_regist_page);
		messageHandler=new MessageHandler(Looper.getMainLooper());
		queue =MainApplication.queue;
		preferences = getSharedPreferences("phoneassist", MODE_PRIVATE);
		editor = preferences.edit();
		PushAgent.getInstance(this).onAppStart();
		initView();
		initClick();
	}
	private void initView() {
		btnBack=(ImageView) findViewById(R.id.btn_regist_back);
		etPassword = (EditText) findViewById(R.id.et_regist_passwd);
		checkShowpwd = (CheckBox) findViewById(R.id.check_xianshipwd);
		tvRegistagree = (TextView) findViewById(R.id.tv_login_registargen);
		btnRegist = (Button) findViewById(R.id.btn_usermanage_btn_reg);
		etUsername=(EditText) findViewById(R.id.et_usermanage_username);
		etNickname=(EditText) findViewById(R.id.et_usermanage_nickname);
		checkRegistagr = (CheckBox) findViewById(R.id.check_zhucexieyi);
	}
	private void initClick() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		checkShowpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Switching the input type is what swaps the field between plain and masked text;
				// the typed content is kept.
				if (isChecked) {
					etPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					etPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		tvRegistagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserRegistPage.this, UserRegistAgreePage.class));
			}
		});
		btnRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks short-circuit, so only the first failing rule is reported; for
				// example, an empty email with an empty password shows only the email message.
				if(etUsername.getText().toString().equals("")){
					Toast.makeText(UserRegistPage.this, "注册邮箱不能为空！",
							Toast.LENGTH_LONG).show();
				}else if(!StringUtils.isEmail(etUsername.getText().toString())){
					Toast.makeText(UserRegistPage.this, "注册邮箱输入不正确!",
							Toast.LENGTH_LONG).show();
				}else if(etPassword.getText().toString().equals("")){
					Toast.makeText(UserRegistPage.this, "密码不能为空！",
							Toast.LENGTH_LONG).show();
				}else if(etNickname.getText().toString().equals("")){
					Toast.makeText(UserRegistPage.this, "昵称不能为空！",
							Toast.LENGTH_LONG).show();
				}else if(!checkRegistagr.isChecked()){
					Toast.makeText(UserRegistPage.this, "请勾选同意并已阅读注册协议!",
							Toast.LENGTH_LONG).show();
				}else{
					// The dialog is cancelable, so the back key hides it but leaves the field
					// non-null; a tap while it is still showing returns here, allowing one request
					// at a time.
					if (mProDialog == null || !mProDialog.isShowing()) {
						mProDialog = ProgressDialog.show(UserRegistPage.this,null, "正在注册,请稍等...", true,true);
					} else if (mProDialog.isShowing()) {
						return;
					}
					if(NetTool.isConnecting(UserRegistPage.this)){
						// Newer devices go through Volley, older ones use the legacy data getter on a worker thread
						if (Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2) {
							String name="";
							try {
								// If encoding fails, name stays "" and the request is still sent
								// with an empty username.
								name=URLEncoder.encode(etNickname.getText().toString(), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// Email and password are passed as typed; only the nickname has been
							// encoded beforehand.
							String url=NetAddress.getUserRegist(new String[][]{{"email", etUsername.getText().toString()},{"password", etPassword.getText().toString()},{"username",name}});
							JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,null, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									// Index 0 holds the status, which doubles as the new user id
									// when positive; index 1 holds the message shown to the user.
									Object[] object=NetAddress.getUserRegistData(response);
									final int status=(Integer) object[0];
									final String msg=(String) object[1];
									if(status > 0){
										editor.putInt("uid", status);
										editor.putString("nickName", etNickname.getText().toString());
						  	    		editor.putString("userName", etUsername.getText().toString());
										editor.putString("password", etPassword.getText().toString());
										editor.commit();
									}
									
									// The dialog is non-null yet hidden only after a user cancel;
									// then the toast and finish are skipped, although the
									// preferences above are already written.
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
												if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB&&status > 0) {
													// Result code 20 goes back to the activity that
													// started this one, and the broadcast announces the
													// login before the screen closes.
													setResult(20, null);
													sendBroadcast(new Intent().setAction("cn.gamedog.LOGIN"));
													finish();
												}
											}
										};
										messageHandler.sendMessage(message);
							        }
								}
							  }, new Response.ErrorListener() {
								  @Override
								  public void onErrorResponse(VolleyError error){
									  showFailure();
								  }	 
							  })
							{
								// Each try waits 2000 ms, and a backoff multiplier of 0 keeps it
								// at 2000 ms; with 10 retries that makes up to 11 attempts,
								// roughly 22 s, before the error listener runs.
								private final RetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 10, 0f);

								@Override
								public RetryPolicy getRetryPolicy() {
									return retryPolicy;
								}
							};	
							queue.add(jsonObjectRequest);
						}else {
					    	// On older SDK levels the legacy getter is used; it runs off the main
					    	// thread, which is why its callback goes through messageHandler.
					    	Thread t=new Thread(){
								public void run() {
									String name="";
									try {
										name=URLEncoder.encode(etNickname.getText().toString(), "UTF-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									initData235(name);
								} 
							};
							t.start();
				    	}
					}else{
						showFailure();
					}
				}
			}
		});	
	}
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart("UserRegistPage"); 
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() { 
	    super.onPause();
	    MobclickAgent.onPageEnd("UserRegistPage"); 
		MobclickAgent.onPause(this);
	}

	/**
	 * Sends the same three fields through DataGeterImpl and expects an Object[] with the status at
	 * index 0 and the message at 1. On success it also seeds score "0", then broadcasts the login,
	 * closes this screen and opens FindPage.
	 */
	public void initData235(String name){
		new DataGeterImpl().getUserRegData(new String[][]{{"email", etUsername.getText().toString()},{"password", etPassword.getText().toString()},{"username",name}},new GetDataBackcall() {
			@Override
			public void backcall(Object option) {
				final int status = (Integer) ((Object[])option)[0];
				final String msg = (String) ((Object[])option)[1];
				if(status > 0){
					editor.putInt("uid", status);
					editor.putString("name", etUsername.getText().toString());
					editor.putString("userName", etUsername.getText().toString());
					editor.putString("password", etPassword.getText().toString());
					editor.putString("score","0");		
					editor.commit();
				}
				if (mProDialog == null || mProDialog.isShowing()) {
					if (mProDialog != null) {
						mProDialog.dismiss();
						mProDialog = null;
					}
					Message message=Message.obtain();
					message.obj=new MessageHandler.HandlerMission() {
						@Override
						@SuppressLint("NewApi")
						public void exec() {
							Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
							if (status > 0) {
								sendBroadcast(new Intent().setAction("cn.gamedog.LOGIN"));
								finish();
								// finish() only schedules destruction, so this launch still
								// happens after it.
								startActivity(new Intent(UserRegistPage.this, FindPage.class));
							}
						}
					};
					messageHandler.sendMessage(message);
		        }
			}
			@Override
			public void errorBackcall(Object option) {
				showFailure();
			}
		}, UserRegistPage.this);
	}

	// Unless the user cancelled the dialog, closes it and says the registration failed.
	private void showFailure() {
		// The same cancel test as the success paths, so a failure that arrives after the user
		// dismissed the dialog stays silent.
		if (mProDialog == null || mProDialog.isShowing()) {
			if (mProDialog != null) {
				mProDialog.dismiss();
				mProDialog = null;
			}
			Message msg=Message.obtain();
			msg.obj=new MessageHandler.HandlerMission() {		
				@Override
				public void exec() {
					Toast.makeText(UserRegistPage.this, "请检查网络是否正常,注册失败", Toast.LENGTH_LONG).show();
				}
			};
			messageHandler.sendMessage(msg);
		}
	}
}
