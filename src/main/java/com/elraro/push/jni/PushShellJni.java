package com.elraro.push.jni;

import android.content.Context;

import com.skyworth.framework.skysdk.logger.SkyLogger;

/**
 * 推推推送通信动态库调用相关方法
 * @description 自用
 *
 */
public class PushShellJni {
	
	public static boolean isInit;
	
	static {  
        try {
        	System.loadLibrary("PushShellJni");
        } catch(Exception e) {	// 推送库加载异常
        	SkyLogger.e("PUSH", "PushShellJni loadLibrary exception = " + e.getMessage());
        }
        isInit = false;
    } 
	
	public static String getDeviceInfo(){
		return "";
	}

	/**
	 *
	 * @param pPushListener 监听器
	 * @param pkgName 包名
	 * @param mac mac地址
	 * @param eid
	 * @param _param
	 */
	public static void init(Context pPushListener,String pkgName,String mac,String eid,String _param){
		if(!isInit){
			nativeSetContext(pPushListener,pkgName,mac,eid,_param);
			isInit = true;
		}
	}
	
	public static void cleanup(){
		nativeCleanup();
		isInit = false;
	}
	
	/**
	 * 通知推送通信网络发生变化
	 *
	 */
	public static void notifyNetChange(){
		if(isInit)
			onNetEventChanged();
	}

//	############Native&&jni++++++++++++
	/**
	 * 推推推送通信动态库初始化方法
	 * @param pListener  context上下文
	 * @param pPackageName  包名
	 * @param pMAC mac地址
	 * @param pEID
	 * @param pParam
	 */
	private static native void nativeSetContext(Context pListener,String pPackageName,String pMAC,String pEID,String pParam);

	public static native void nativeCleanup();
	
	public static native boolean registerID(String PkgName, final String AppID, final String AppToken);
	
	public static native boolean registerChannel(String PkgName, final String AppID, final String AppToken, String ChannelID);
	
	public static native boolean unregisterChannel(String PkgName, final String AppID, final String AppToken, String ChannelID) ;
	/**
	 * 网络事件监听，推送会自动重连
	 */
	public static native void onNetEventChanged();
}
