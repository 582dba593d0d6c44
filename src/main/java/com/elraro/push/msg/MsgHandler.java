/*
 * Lazily created singleton that turns push results into broadcasts aimed at one package. One
 * action carries message data under MSG_RESULT_KEY. Another carries the registration result code
 * and push ID under two REGID keys.
 */
package com.elraro.push.msg;

import android.content.Intent;

import com.skyworth.framework.skysdk.ipc.SkyContext;
import com.skyworth.framework.skysdk.logger.SkyLogger;
import com.elraro.push.PushService;

public class MsgHandler{
	private static MsgHandler handler;
	public static MsgHandler getInstance(){
		if(handler==null)
			handler = new MsgHandler();
		return handler;
	}
	/**
	 * 通过broadcase推消息
	 * 
	 * @param msgData
	 *            : 消息，通过json字符串转成，包含类型和数据
	 */
	public void pushMsgToApp(String pkg,String msgData) {
		Intent msgIntent = new Intent("com.coocaa.push.BC.MSG");
		// setPackage limits delivery to receivers in the target app, so other apps listening for
		// the same action do not get it.
		msgIntent.setPackage(pkg);
		msgIntent.putExtra("MSG_RESULT_KEY", msgData);
		SkyContext.getContext().sendBroadcast(msgIntent);
		SkyLogger.i(PushService.TAG, "pkg==" + pkg + ",msgdata==" + msgData
				+ ",time==" + System.currentTimeMillis());
	}

	/**
	 * 通过broadcase推注册ID
	 * 
	 * @param result
	 * @param pushId
	 */
	public void pushRegisterResult(String pkg,int result, String pushId) {
		Intent registerIntent = new Intent("com.coocaa.push.BC.REG");
		registerIntent.setPackage(pkg);
		// An int extra; NativeProcessor.notifyPushID always passes 1.
		registerIntent.putExtra("REGID_RESULT_KEY", result);
		registerIntent.putExtra("REGID_RESULT_REGID_KEY", pushId);
		SkyContext.getContext().sendBroadcast(registerIntent);
		SkyLogger.i(PushService.TAG, "pkg==" + pkg + ",result==" + result
				+ "pushid===" + pushId + ",time==" + System.currentTimeMillis());

	}

}
