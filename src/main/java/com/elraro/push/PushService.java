/*
 * Connects the IPC command framework to the native push client. Once the command connector is
 * ready, it starts the native library with the package name, MAC, barcode and server parameters,
 * and brings the UDP client online. A network-state command reporting a WAN connection tells the
 * native side to reconnect and cycles the client offline and online. Start intents with the push
 * action go to the shared HandlePushServiceState for registration. Teardown cleans up the native
 * side only if initialization ran, then exits the state handler and the online client.
 */
package com.elraro.push;

import android.content.Intent;
import android.os.IBinder;

import com.skyworth.framework.skysdk.ipc.SkyService;
import com.skyworth.framework.skysdk.logger.SkyLogger;
import com.skyworth.framework.skysdk.util.SkyObjectByteSerialzie;
import com.elraro.net.command.TCNetworkBroadcast;
import com.elraro.net.define.NetworkDefs;
import com.elraro.push.jni.PushShellJni;
import com.elraro.push.util.HandlePushServiceState;
import com.elraro.push.util.PushServiceUtil;
import com.elraro.udp.ClientOnline;

public class PushService extends SkyService{
	public static String TAG = "push_service";
	/**
	 * Set only at the end of onCmdConnectorInit, so onDestroy skips native cleanup when the
	 * connector never initialized.
	 */
	private  boolean isCmdInit = false;
	@Override
	public byte[] onHandler(String fromtarget, String cmd, byte[] body) {
		SkyLogger.i(TAG, "cmd==="+cmd);
		if (cmd.equals(TCNetworkBroadcast.TC_NETWORK_BROADCAST_NET_CONNECTE_STATE_CHANGED.toString())) 
		{
			SkyLogger.i(TAG, "11111111111111111111111111111111111");
			// The body is read as a NetworkState; only CONNECT_WAN triggers work, and every other
			// state is just logged.
			NetworkDefs.NetworkState state = SkyObjectByteSerialzie.toObject(body, NetworkDefs.NetworkState.class);
			if(state.equals(NetworkDefs.NetworkState.CONNECT_WAN)){
				// The native side is told about the network change only after it has reported a
				// ready state through HandlePushServiceState.
				if(HandlePushServiceState.isPushBinOk){
					SkyLogger.i(TAG, "wan is ok ,pushbin reset=======");
					PushShellJni.notifyNetChange();
				}
				// Going offline first and then online forces the UDP client to announce itself
				// again on the new connection.
				ClientOnline.getInstance().turnOffline();
				ClientOnline.getInstance().turnOnline();
			}
			SkyLogger.i(TAG, "state======="+state);
			
		}
		return null;
	}

	@Override
	public byte[] requestStartToVisible(String fromtarget, String cmd, byte[] body) {
		return null;
	}

	@Override
	public byte[] requestStartToForground(String fromtarget, String cmd, byte[] body) {
		return null;
	}

	@Override
	public byte[] requestPause(String fromtarget, String cmd, byte[] body) {
		return null;
	}

	@Override
	public byte[] requestResume(String fromtarget, String cmd, byte[] body) {
		return null;
	}

	@Override
	public byte[] requestRelease(String fromtarget, String cmd, byte[] body) {
		return null;
	}

	@Override
	public void onResult(String fromtarget, String cmd, byte[] body) {
	}

	@Override
	public void onCmdConnectorInit(){
		// Creates the state singleton before native init, so it exists when native state reports
		// arrive through NativeProcessor.notifyState.
		HandlePushServiceState.getInstance();
		// Stored so that NativeProcessor.restartup and PushServiceUtil.getDeviceInfo can reach
		// this service later.
		PushServiceUtil.listener = this;
		// PushShellJni.init does nothing once its isInit flag is set, so only the first call
		// reaches the native side.
		PushShellJni.init(this,getPackageName(), PushServiceUtil.getMac(this),
				PushServiceUtil.getBarCode(this),PushServiceUtil.getClientParam());
		SkyLogger.i(TAG, "onCmdConnectorInit");
		isCmdInit = true;
		ClientOnline.getInstance().turnOnline();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public String getCmdClassName() {
		return this.getClass().getName();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent==null) SkyLogger.i(TAG, "!!!!!!onStartCommand!!!!!,intent is null");
		// Only intents whose action is exactly com.elraro.push.action reach registration; a null
		// intent is only logged.
		if(intent!=null&&intent.getAction()!=null&& (intent.getAction().equals("com.elraro.push.action"))){
			HandlePushServiceState.getInstance().handleIntent(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// PushShellJni.cleanup also resets PushShellJni.isInit, so a later init can run again.
		if(isCmdInit)
			PushShellJni.cleanup();
		HandlePushServiceState.getInstance().exit();
		ClientOnline.getInstance().exit();
	}
	
}
