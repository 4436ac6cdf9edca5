/*
 * Handles WeChat SDK callbacks through the Umeng callback activity. A successful share shows a
 * toast and, on a background thread, reports the share through DataGeterImpl. The activity
 * finishes straight away in every case and does not wait for the report.
 */
package com.rensavik.androidbox.wxapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.rensavik.androidbox.gametools.MessageHandler;
import com.rensavik.androidbox.webinterface.DataGeterImpl;
import com.rensavik.androidbox.webinterface.GetDataBackcall;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WXEntryActivity extends WXCallbackActivity {

	private Handler handler;
	private SharedPreferences preferences;

	@Override
	public void onReq(BaseReq arg0) {
		super.onReq(arg0);
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == BaseResp.ErrCode.ERR_OK)
		{
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			//	更新分享数据接口	
			new Thread(){
				public void run() {
					// The report sends the stored uid (-1 if none), action type 2, update flag 1
					// and the current date formatted as yyyy-MM-dd.
					preferences = getSharedPreferences("phoneassist", Context.MODE_PRIVATE);
					// The handler is bound to the main looper, so the failure toast built on this
					// worker thread is shown on the UI thread.
					handler = new MessageHandler(Looper.getMainLooper());	
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");//big letter case
					String curDate = sdf.format(new Date());
					new DataGeterImpl().getUserAct(new String[][] {
							{ "uid",
									String.valueOf(preferences.getInt("uid", -1)) },
							{ "acttype", String.valueOf(2) },
							{ "updateflag", String.valueOf(1) },
							{ "recorddate", curDate } }, new GetDataBackcall() {
						@Override
						public void backcall(Object option) {
							// The backcall must deliver a Boolean; false triggers the failure
							// toast.
							boolean optionFlag = (Boolean) option;
							if (!optionFlag) {
								Message msg = Message.obtain();

								MessageHandler.HandlerMission mission = new MessageHandler.HandlerMission() {

									@Override
									public void exec() {
										Toast.makeText(WXEntryActivity.this,
												"更新分享次数异常失败！", Toast.LENGTH_SHORT).show();
									}
								};
								msg.obj = mission;

								handler.sendMessage(msg);
							}
						}

						@Override
						public void errorBackcall(Object retInfo) {
						}
					}, WXEntryActivity.this);
				};
			}.start();
		}
		finish();
	}

}
