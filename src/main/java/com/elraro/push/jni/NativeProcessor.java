/*
 * Static entry points that pass push events into the Android side. Registration results and
 * messages go out as app broadcasts through MsgHandler. State codes go to HandlePushServiceState,
 * and restartup runs native initialization again with freshly read identifiers.
 */
package com.elraro.push.jni;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.skyworth.framework.skysdk.ipc.SkyContext;
import com.skyworth.framework.skysdk.logger.SkyLogger;
import com.elraro.push.msg.MsgHandler;
import com.elraro.push.util.HandlePushServiceState;
import com.elraro.push.util.PushServiceUtil;

public class NativeProcessor {

	public static String getDeviceInfo(){
		return PushServiceUtil.getDeviceInfo();
	}

	/**
	 * isInit is cleared first because PushShellJni.init ignores calls while it is true. This
	 * depends on PushServiceUtil.listener, which PushService.onCmdConnectorInit sets.
	 */
	public static void restartup() {
		SkyLogger.i("push_service", "restart up ");
		PushShellJni.isInit = false;
		PushShellJni.init(PushServiceUtil.listener, PushServiceUtil.listener.getPackageName(), PushServiceUtil.getMac(PushServiceUtil.listener), PushServiceUtil.getBarCode(PushServiceUtil.listener),PushServiceUtil.getClientParam());
	}

	public static void notifyPushID(String pkg,String pushID,String serviceID){
		// Every pushID reported here is broadcast with result code 1.
		MsgHandler.getInstance().pushRegisterResult(pkg,1, pushID);
		Message msg = showUIHandler.obtainMessage();
		msg.what =1;
		msg.obj = "pkg=="+pkg+",pushID==="+pushID;
		SkyLogger.i("push_service", "notifyPushID@android,pkg=="+pkg+"pushID=="+pushID);
	}
	
	public static void notifyChannel(String pkg,String channel,String serviceid){
	}
	
	public static void notifyUnChannel(String pkg,String channel,String serviceid){
	}
	
	public static void notifyMsg(String pkg,String msg){
		MsgHandler.getInstance().pushMsgToApp(pkg, msg);
		Message msg1 = showUIHandler.obtainMessage(1);
		msg1.obj = "pkg=="+pkg+",msg==="+msg;
		SkyLogger.i("push_service", "notifyMsg@android,pkg=="+pkg+"pushID=="+msg);
	}

	public static void notifyState(String code,String strcode) {
		SkyLogger.i("push_service", "notifyState@android,code=="+code+"strcode=="+strcode);
		// The code string is parsed to an int there; a non-numeric code becomes -1 and matches no
		// handled state.
		HandlePushServiceState.getInstance().handleState(code,strcode);
	}
	
	/**
	 * Bound to the main looper so that toasts are shown on the UI thread.
	 */
	private static Handler showUIHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(SkyContext.context, msg.obj.toString(), 3).show();
		}
	};
}
