/* Stand-in for the TV framework host: the hosted service's context and command listener. */
package com.skyworth.framework.skysdk.ipc;

import android.content.Context;

public class SkyContext {
	public static Context context;
	static SkyApplication.SkyCmdConnectorListener listener;

	public static Context getContext() {
		return context;
	}

	public static SkyApplication.SkyCmdConnectorListener getListener() {
		return listener;
	}
}
