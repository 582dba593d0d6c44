/*
 * Tracks whether the native push binary is ready and keeps app registration requests. Each request
 * intent is stored in a map, so a later request with the same key replaces the earlier one. Once
 * the ready flag is set, requests go to native at once. When native reports state 5 or 100 through
 * handleState, the flag is set and a single-thread executor replays every stored intent. States 2
 * and 3 poll every 20 seconds for a MAC or barcode and restart native init once one is available.
 * exit cancels the polls, stops the executor, clears the flag and drops the singleton.
 */
package com.elraro.push.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.skyworth.framework.skysdk.ipc.SkyContext;
import com.skyworth.framework.skysdk.logger.SkyLogger;
import com.elraro.push.jni.NativeProcessor;
import com.elraro.push.jni.PushShellJni;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HandlePushServiceState {
	public static String TAG = "push_service";
	private static HandlePushServiceState intance;
	/**
	 * Static, so PushService reads it directly; set true on ready states and false in exit.
	 */
	public static boolean isPushBinOk = false;
	private static final int ENTRYISERROR = 0;
	private static final int MACISNULL = 2;
	private static final int BARCODEISNULL = 3;
	private static final int PKGISNULL = 4;
	private static final int BINISSTART = 5;
	private static final int PARAMISNULL = 6;
	private static final int BINNOTSTART = 7;
	private static final int PUSHBINISOK = 100;
	
	/**
	 * Guarded by its own monitor in handleIntent and in RegisterAppTask, so a replay never runs
	 * while an entry is being inserted; entries are kept after replay.
	 */
	private Map<String, Intent> _regIntentMap = new HashMap<String, Intent>();
	private ScheduledExecutorService registerService = null;

	public static HandlePushServiceState getInstance() {
		if (intance == null) {
			synchronized (HandlePushServiceState.class) {
				if (intance == null) {
					intance = new HandlePushServiceState();
				}
			}
		}
		return intance;
	}

	public HandlePushServiceState() {
		// A single thread, so replays run one after another.
		registerService = Executors.newScheduledThreadPool(1);
	}

	private void startRegApp() {
		try {
			registerService.execute(new RegisterAppTask());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopRegApp() {
		try {
			// After shutdownNow, further execute calls are rejected and caught in startRegApp;
			// exit also drops the singleton so getInstance builds a new executor.
			registerService.shutdownNow();
		} catch (Exception e) {
		}
	}

	public void handleIntent(Intent intent) {
		String regChannelID;
		String unregChannelID;
		int actionDo = intent.getIntExtra("doaction", -1);
		String pkg = intent.getStringExtra("pkgname");
		String appid = intent.getStringExtra("appid");
		String token = intent.getStringExtra("token");
		SkyLogger.i(TAG, "action do ==" + actionDo + ",pkg==" + pkg
				+ ",appid==" + appid + ",token===" + token + ",,isPushBinOk=="
				+ isPushBinOk);
		synchronized (_regIntentMap) {
			// Example: doaction 1 for package a uses key "a"; doaction 2 or 3 with channelid c
			// uses "a|c", so an unregister replaces the matching register.
			_regIntentMap.put(actionDo == 1 ? pkg : pkg + "|" + intent.getStringExtra("channelid"), intent);
		}
		// Before the ready state, the intent is only stored, and registerApp sends it later.
		if (isPushBinOk) {
			switch (actionDo) {
			case 1:
				PushShellJni.registerID(pkg, appid, token);
				SkyLogger.i(TAG, "pkg===" + pkg + ",appid===" + appid
						+ ",token===" + token);
				break;
			case 2:
				regChannelID = intent.getStringExtra("channelid");
				PushShellJni.registerChannel(pkg, appid, token, regChannelID);
				break;
			case 3:
				unregChannelID = intent.getStringExtra("channelid");
				PushShellJni.unregisterChannel(pkg, appid, token, unregChannelID);
				break;
			default:
				SkyLogger.i(TAG, "action error");
				break;
			}
		}
	}

	private class RegisterAppTask implements Runnable {
		public RegisterAppTask() {
		}
		public void run() {
			synchronized (_regIntentMap) {
				registerApp();
			}
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this instance, so the
	 * state messages are handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			SkyLogger.i(TAG, "6666666666666666666666666666666666666666666,,thread"
					+ Thread.currentThread().getName());
			String mac,barcode;
			switch (msg.what) {
			case ENTRYISERROR:
				break;
			case MACISNULL:
				mac = PushServiceUtil.getMac(SkyContext.getListener());
				// A MAC counts as missing when it is null, empty or "0"; the check is repeated
				// every 20000 ms until a value appears.
				if(mac==null||mac.equals("")||mac.equals("0")){
					handler.sendEmptyMessageDelayed(MACISNULL, 1000 * 20);
				}else{
					NativeProcessor.restartup();
				}
				break;
			case BARCODEISNULL:
				barcode = PushServiceUtil.getBarCode(SkyContext.getListener());
				if(barcode==null||barcode.equals("")||barcode.equals("0")){
					// A missing barcode cancels any pending MAC retry, leaving only the barcode
					// poll; restartup reads both values again.
					handler.removeMessages(MACISNULL);
					handler.sendEmptyMessageDelayed(BARCODEISNULL, 1000 * 20);
				}else{
					NativeProcessor.restartup();
				}
				break;
			case BINISSTART:
			case PUSHBINISOK:
				SkyLogger.i(TAG, "999999999999999999999999999999999999999999999");
				// 开始注册broadcast
				HandlePushServiceState.isPushBinOk = true;
				// Every ready report schedules a full replay of all stored intents.
				startRegApp();
				break;
			case 1:
				break;
			case BINNOTSTART:
				break;
			}
		};
	};

	private void registerApp() {
		// Runs while holding the _regIntentMap lock taken in RegisterAppTask.run.
		if (_regIntentMap.size() > 0) {
			for (Intent v : _regIntentMap.values()) {
				String regChannelID;
				String unregChannelID;
				int actionDo = v.getIntExtra("doaction", -1);
				String pkg = v.getStringExtra("pkgname");
				String appid = v.getStringExtra("appid");
				String token = v.getStringExtra("token");
				SkyLogger.i(TAG, "@registerApp:action do ==" + actionDo
						+ ",pkg==" + pkg + ",appid==" + appid + ",token==="
						+ token);
				switch (actionDo) {
				case 1:
					PushShellJni.registerID(pkg, appid, token);
					break;
				case 2:
					regChannelID = v.getStringExtra("channelid");
					PushShellJni.registerChannel(pkg, appid, token, regChannelID);
					break;
				case 3:
					unregChannelID = v.getStringExtra("channelid");
					PushShellJni.unregisterChannel(pkg, appid, token, unregChannelID);
					break;
				default:
					SkyLogger.i(TAG, "action error");
					break;
				}
			}
		}
	}

	public void handleState(String code, String strcode) {
		Message msg = handler.obtainMessage();
		// Example: "100" maps to PUSHBINISOK and "5" to BINISSTART; "abc" becomes -1 and is
		// ignored.
		msg.what = StringToInt(code);
		msg.obj = strcode;
		handler.sendMessage(msg);
	}
	
	public void exit(){
		handler.removeMessages(MACISNULL);
		handler.removeMessages(BARCODEISNULL);
		stopRegApp();
		isPushBinOk = false;
		// Clearing the instance makes the next getInstance create a fresh executor, handler and
		// empty map.
		intance = null;
	}

	private int StringToInt(String s) {
		int res = -1;
		try {
			// Integer.valueOf throws on null or non-numeric input; the exception is caught and -1
			// is kept.
			res = Integer.valueOf(s);
		} catch (Exception e) {
		}
		return res;
	}
}
