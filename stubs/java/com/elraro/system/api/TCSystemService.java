/* Stand-in for the TV's system service: each setting is the Java system property of its key. */
package com.elraro.system.api;

import com.skyworth.framework.skysdk.ipc.SkyApplication;
import com.elraro.system.data.TCInfoSetData;
import com.elraro.system.data.TCSetData;

public class TCSystemService {
	private static final TCSystemService instance = new TCSystemService();

	public static TCSystemService getInstance(SkyApplication.SkyCmdConnectorListener listener) {
		return instance;
	}

	public TCSetData getSetData(String key) {
		String value = System.getProperty(key);
		return value == null ? null : new TCInfoSetData(value);
	}
}
