/*
 * Shows a login form, checks that both fields are filled, and sends the user name (URL-encoded)
 * and password to the login service, choosing Volley on API 14 and above or a background thread
 * with DataGeterImpl below that. Each path reads the same four-slot result: status, uid, message
 * and score. When status is 1 it saves the login choices and account values to the "phoneassist"
 * preferences. Dialog dismissal, the result toast, the login broadcast and closing the screen are
 * posted through messageHandler. The Volley path also writes "nickName" and registers the account
 * with the comment SDK.
 */
package com.rensavik.androidbox.usermanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.rensavik.androidbox.MainApplication;
import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.R;
import com.rensavik.androidbox.common.NetAddress;
import com.rensavik.androidbox.gametools.NetTool;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.sohu.cyan.android.sdk.api.CallBack;
import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.sohu.cyan.android.sdk.entity.AccountInfo;
import com.sohu.cyan.android.sdk.exception.CyanException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 用户登录
 */
@SuppressLint("SimpleDateFormat")
public class UserLoginPage extends Activity {
	private SharedPreferences preferences;
	private EditText txtUserName;
	private EditText txtUserPwd;
	private CheckBox cb_remember;
	private CheckBox cb_autoLogin;
	private Button btnLogin;
	private TextView btnRegist;
	private TextView tvFogatepwd;
	private ImageView back_btn;
	/**
	 * Shared editor for the "phoneassist" preferences; both login paths put values here and commit
	 * once per successful login.
	 */
	public SharedPreferences.Editor ed;
	/**
	 * Set only while a login is pending and reset to null whenever it is dismissed, so a later tap
	 * creates a fresh dialog.
	 */
	private ProgressDialog mProDialog;
	/**
	 * Bound to the main looper, so work posted here from network or worker-thread callbacks runs
	 * on the UI thread.
	 */
	private Handler messageHandler;
	private RequestQueue queue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_main_login_page);
		
		messageHandler = new MessageHandler(Looper.getMainLooper());
		// The request queue is owned by the application object and shared, not created per screen.
		queue = MainApplication.queue;
		preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
		ed = preferences.edit();		
		PushAgent.getInstance(this).onAppStart();
		
		txtUserName = (EditText) findViewById(R.id.usermanage_username);
		txtUserPwd = (EditText) findViewById(R.id.usermanage_passwd);
		
		// Pre-fills the last saved nick name, or leaves the field empty on first use.
		txtUserName.setText(preferences.getString("nickName", ""));
		
		txtUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hide the hint while focused, restore it from the tag afterwards
				if (hasFocus == false) {
					txtUserName.setHint(txtUserName.getTag().toString());
				}else {
					String hinttext = txtUserName.getHint().toString();
					txtUserName.setTag(hinttext);
					txtUserName.setHint("");
				}
			}
		});
		
		// Same hint swap as the user name field; restoring on focus loss reads the tag stored by
		// the earlier focus gain.
		txtUserPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					txtUserPwd.setHint(txtUserPwd.getTag().toString());
				}else {
					String hinttext = txtUserPwd.getHint().toString();
					txtUserPwd.setTag(hinttext);
					txtUserPwd.setHint("");
				}
			}
		});
		
		// The stored password is only restored when the remember box was checked at the last
		// successful login.
		if (preferences.getBoolean("isRemember", false)) {
			txtUserPwd.setText(preferences.getString("password", ""));
		}
		
		cb_remember = (CheckBox) findViewById(R.id.check_rememberpwd);
		cb_autoLogin = (CheckBox) findViewById(R.id.check_autologin);
		
		back_btn = (ImageView)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserLoginPage.this.finish();
			}
		});
		
		btnRegist = (TextView) findViewById(R.id.usermanage_btn_reg);
		
		btnRegist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(UserLoginPage.this, UserRegistPage.class));
			}
		});
		
		btnLogin = (Button) findViewById(R.id.usermanage_btn_login);
		
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (txtUserName.getText().toString().equals("")) {
					Toast.makeText(UserLoginPage.this, "用户名不能为空！",
							Toast.LENGTH_LONG).show();
				} else if (txtUserPwd.getText().toString().equals("")) {
					Toast.makeText(UserLoginPage.this, "密码不能为空！",
							Toast.LENGTH_LONG).show();
				} else {

					// A second tap while the dialog is showing returns here, so only one request
					// is in flight per visible dialog. The dialog is cancelable, so the user can
					// close it while the request continues.
					if (mProDialog == null) {
						mProDialog = ProgressDialog.show(UserLoginPage.this, null, "正在登录,请稍等...", true, true);
					} else if (mProDialog.isShowing()) {
						return;
					} else {
						mProDialog.show();
					}
					
					if (NetTool.isConnecting(UserLoginPage.this)) {
						
						// SDK_INT above HONEYCOMB_MR2 (API 13) means API 14 or later takes the
						// Volley path; older devices use initData235 on a new thread.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
							String username = "";
							try {
								// If encoding fails, username stays empty and the request is still
								// sent.
								username = URLEncoder.encode(txtUserName.getText().toString(), "UTF-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
							
							String url = NetAddress.getUserLogin(new String[][]{{"username", username}, {"password", txtUserPwd.getText().toString()}});
							JsonObjectRequest jor = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									
									// Result slots: [0] Integer status (1 means success), [1] uid
									// as a String, [2] message shown to the user, [3] score.
									Object[] object = NetAddress.getUserLoginData(response);
									int status = (Integer) object[0];
									final String msg = (String) object[2];
									String score = (String) object[3];
									if (status == 1) {
										int uid = Integer.valueOf((String)object[1]);

										// Unchecking "remember" clears only the flag; the
										// previously stored password value is left in place.
										if (cb_remember.isChecked()) {
											ed.putBoolean("isRemember", true);
											ed.putString("password", txtUserPwd.getText().toString());
										} else {
											ed.putBoolean("isRemember", false);
										}

										if (cb_autoLogin.isChecked()) {
											ed.putBoolean("isAutoLogin", true);
										} else {
											ed.putBoolean("isAutoLogin", false);
										}

										// Both "userName" and "nickName" get the typed name, and
										// "nickName" is what onCreate pre-fills next time.
										ed.putString("userName", txtUserName.getText().toString());
										ed.putString("nickName", txtUserName.getText().toString());
										ed.putInt("uid", uid);
										ed.putString("score", score);
										ed.commit();
										
										// The uid doubles as the comment account's external id,
										// for example uid 42 becomes "42", with the avatar URL
										// derived from the same uid.
										AccountInfo account = new AccountInfo();
										account.isv_refer_id = ""+uid;
										account.nickname = txtUserName.getText().toString();
										account.img_url = NetAddress.getUserInfoFace(uid);
										CyanSdk.getInstance(UserLoginPage.this).setAccountInfo(account, new CallBack() {
											
											@Override
											public void success() {
										
											}
											
											@Override
											public void error(CyanException arg0) {
										
												// Only the "time illegal" error gets a toast,
												// pointing the user at the device clock and time
												// zone; other errors are ignored.
												if (arg0.error_msg.equals("time illegal")) {
													
												    Toast.makeText(UserLoginPage.this, "请检查手机时间和时区是否正确", Toast.LENGTH_SHORT).show();
												}
											}
										});
									}

									// If the user cancelled the dialog, stop before the toast and
									// finish. The preferences above were already committed at this
									// point.
									if (mProDialog != null && !mProDialog.isShowing()) {
										return;
									}
									
									if (mProDialog != null) {
										mProDialog.dismiss();
										mProDialog = null;
									}
									
									// Posted rather than run directly, so the toast, setResult and
									// finish happen on the main thread. Result code 20 and the
									// broadcast are sent only when status is 1.
									Message message = Message.obtain();
									message.obj = new MessageHandler.HandlerMission() {
										
										@Override
										public void exec() {
											Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
											if (status == 1) {
												setResult(20, null);
												sendBroadcast(new Intent().setAction("cn.gamedog.LOGIN"));
												UserLoginPage.this.finish();
											}
										}
									};
									messageHandler.sendMessage(message);
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									showFailure();
								}
							}){
								private final int timeout = 2000;
								// 2000 ms per attempt, up to 10 retries, and a backoff multiplier
								// of 0 keeps every timeout at 2000 ms, so there are at most 11
								// tries, roughly 22 seconds, before onErrorResponse runs.
								private final RetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 10, 0f);

								@Override
								public RetryPolicy getRetryPolicy() {
									return retryPolicy;
								}
							};
							jor.setShouldCache(true);
							queue.add(jor);
						}else {
							// The legacy path encodes the user name on this worker thread and
							// hands it to initData235.
							new Thread(){
								public void run() {
									
									
									String username = "";
									try {
										username = URLEncoder.encode(txtUserName.getText().toString(), "UTF-8");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									
									initData235(username);
									
								};
							}.start();
						}
					} else {
						
						// With no network, a cancelled dialog means nothing is reported; otherwise
						// showFailure closes it and shows the failure toast.
						if (mProDialog != null && !mProDialog.isShowing()) {
							return;
						}
						
						showFailure();
					}
				}
			}
		});
		
		
		tvFogatepwd = (TextView)findViewById(R.id.tv_login_fogatepwd);
		tvFogatepwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserLoginPage.this, UserReturnPwdPage.class));
			}
		});
	}
	
	/**
	 * Page-level analytics start here and end in onPause, so each visit is counted between those
	 * two calls.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("UserLoginPage");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserLoginPage");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Legacy login used below API 14. It takes the already-encoded user name and reads the
	 * password straight from the field. Its callback parses the same result slots as the Volley
	 * path. It does not write "nickName" or register the comment account.
	 */
	public void initData235(String username){
		new DataGeterImpl().getUserLoginData(new String[][]{{"username", username}, {"password", txtUserPwd.getText().toString()}}, new GetDataBackcall() {
			
			@Override
			public void errorBackcall(Object option) {
				showFailure();
			}
			
			@Override
			public void backcall(Object option) {
				// Status and message are final because the posted mission reads them later on the
				// main thread.
				final int status = (Integer) ((Object[])option)[0];
				final String msg = (String) ((Object[])option)[2];
				String score = (String) ((Object[])option)[3];
				if (status == 1) {
					int uid = Integer.valueOf((String)((Object[])option)[1]);

					if (cb_remember.isChecked()) {
						ed.putBoolean("isRemember", true);
						ed.putString("password", txtUserPwd.getText().toString());
					} else {
						ed.putBoolean("isRemember", false);
					}

					if (cb_autoLogin.isChecked()) {
						ed.putBoolean("isAutoLogin", true);
					} else {
						ed.putBoolean("isAutoLogin", false);
					}

					ed.putString("userName", txtUserName.getText().toString());
					ed.putInt("uid", uid);
					ed.putString("score", score);
					ed.commit();
				}

				// Same cancel check as the Volley path: a dialog closed by the user suppresses the
				// toast and finish.
				if (mProDialog != null && !mProDialog.isShowing()) {
					return;
				}
				
				if (mProDialog != null) {
					mProDialog.dismiss();
					mProDialog = null;
				}
				
				Message message = Message.obtain();
				message.obj = new MessageHandler.HandlerMission() {
					
					@Override
					public void exec() {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						if (status == 1) {
							setResult(20, null);
							sendBroadcast(new Intent().setAction("cn.gamedog.LOGIN"));
							UserLoginPage.this.finish();
						}
					}
				};
				messageHandler.sendMessage(message);
			}
		}, this);
	}

	// Closes the dialog and says the login failed.
	private void showFailure() {
		// The dialog is dropped before posting, so a later login tap builds a new one.
		if (mProDialog != null) {
			mProDialog.dismiss();
			mProDialog = null;
		}
		
		// The network error callbacks call this method, so the toast is posted to the main-looper
		// handler instead of being shown directly.
		Message msg = Message.obtain();
		msg.obj = new MessageHandler.HandlerMission() {
			
			@Override
			public void exec() {
				Toast.makeText(UserLoginPage.this, "请检查网络是否正常,登录失败", Toast.LENGTH_LONG).show();
			}
		};
		messageHandler.sendMessage(msg);
	}
}
