/*
 * Handler that runs the HandlerMission carried in Message.obj on its looper's thread. Every
 * message it receives must carry one, or the cast fails.
 */
package com.rensavik.androidbox.gametools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageHandler extends Handler{
	public MessageHandler(){
		super();
	}
	public MessageHandler(Looper looper){
		super(looper);
	}
	
	/**
	 * 用以在Android的handler模式下，在消息中装载可执行方法
	 *
	 */
	public interface HandlerMission{
		public void exec();
	}
	@Override
	public void handleMessage(Message msg) {
		((HandlerMission) msg.obj).exec();
	}
}
