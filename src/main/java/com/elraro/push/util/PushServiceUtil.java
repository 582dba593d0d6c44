/*
 * Gathers the identifiers and settings that native push init needs. MAC and barcode are cached in
 * static fields once a usable value is read. Device info and client parameters are built as JSON
 * strings. Setting values come from TCSystemService, and a missing setting gives an empty string.
 */
package com.elraro.push.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.skyworth.framework.skysdk.ipc.SkyApplication;
import com.skyworth.framework.skysdk.logger.SkyLogger;
import com.skyworth.framework.skysdk.properties.SkyGeneralProperties;
import com.skyworth.framework.skysdk.properties.SkySystemProperties;
import com.elraro.push.PushService;
import com.elraro.system.api.TCSystemService;
import com.elraro.system.data.TCInfoSetData;
import com.elraro.system.data.TCSetData;

public class PushServiceUtil {
	/**
	 * Cached across calls; getMac queries again only while this is null or empty.
	 */
	private static String mac = null;
	private static String barcode = null;
	private static String deviceinfo = "";
	/**
	 * Set by PushService.onCmdConnectorInit; getDeviceInfo and the empty-barcode branch of
	 * getBarCode need it set first.
	 */
	public static PushService listener;
	public static String getMac(SkyApplication.SkyCmdConnectorListener lis) {
		// Empty branch: a cached non-empty MAC is returned as is.
		if (mac != null && !mac.equals("")) {
		} else {
			mac = getSetKey(lis, "MAC");
			if (mac == null) {
				mac = "";
			}
		}
		return mac;
	}

	public static String getBarCode(SkyApplication.SkyCmdConnectorListener lis) {
		// "0" also counts as a missing barcode here, so it is read again.
		if (barcode != null && !barcode.equals("") && !barcode.equals("0")) {
			SkyLogger.i("push_service", "bar-code===" + barcode);
		} else {
			// The system property is tried first, and the system setting Bar_Code is read only
			// when the property is null or empty.
			barcode = SkySystemProperties.getProperty("third.get.barcode");
			SkyLogger.i("push_service", "from property bar-code===" + barcode);
			if(barcode==null||barcode.equals("")){
				barcode = getSetKey(lis, "Bar_Code");
				SkyLogger.i("push_service", "from systemapi bar-code===" + barcode);
			}
			// When both sources give an empty barcode, the current time is written to the
			// test_push preferences, and the empty value is still returned.
			if(barcode.equals("")){
				SkyLogger.e("push_service", "!!!!!!!!!!!!!!!!!!bar-code===" + barcode);
				SharedPreferences sp = listener.getSharedPreferences("test_push",Context.MODE_WORLD_READABLE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putLong("time", System.currentTimeMillis());
				ed.commit();
			}
		}
		return barcode;
	}

	public static String getDeviceInfo(){
		JSONObject extData = new JSONObject();
		String ver;
		/**
		 * 获取芯片类型，电视模式，
		 */
		ver = getSetKey(listener, "VER");
		extData.put("ver", ver);

		// The os value is a fixed integer; the other fields are strings read from settings, empty
		// when a setting is absent.
		extData.put("os", 12);

		String mode = getSetKey(listener, "MODEL");
		extData.put("mode", mode);

		String chip = getSetKey(listener, "CHIPID");
		extData.put("chip", chip);

		String tc_ver = getSetKey(listener, "TIANCIVER");
		
		extData.put("tc_ver", tc_ver);
		
		SkyLogger.i("push_service", extData.toJSONString());
		return extData.toJSONString();
	}
	
	public static String getClientParam(){
		JSONObject paramData = new JSONObject();
		paramData.put("filepath", "/data/ccos/");  
		String entrypoint = SkyGeneralProperties.getProperty(SkyGeneralProperties.GeneralPropKey.CURRENT_PUSH_SERVER);
		// Example: an entry point "server" becomes "server:50030", while "server:8000" already has
		// a colon and stays unchanged.
		if(!entrypoint.contains(":"))
			entrypoint+=":50030";
		paramData.put("entrypoint", entrypoint); 
		SkyLogger.i("push_service", paramData.toJSONString());
		return paramData.toJSONString();
	}
	
	private static String getSetKey(SkyApplication.SkyCmdConnectorListener lis,String key){
		String returnValue = "";
		// Returns the setting's current value, or an empty string when getSetData returns null.
		TCSetData tcSetData = TCSystemService.getInstance(lis).getSetData(key); 
		if(null != tcSetData){
			TCInfoSetData tcInfoSetData =  (TCInfoSetData)tcSetData;
			
			if(null != tcInfoSetData){
				returnValue = tcInfoSetData.getCurrent();
			}
		}
		return returnValue;
		
	}
}
