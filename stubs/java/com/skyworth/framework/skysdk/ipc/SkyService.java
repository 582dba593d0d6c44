/* Stand-in for the TV framework host: a service whose command connector is up once it is created. */
package com.skyworth.framework.skysdk.ipc;

import android.app.Service;

public abstract class SkyService extends Service implements SkyApplication.SkyCmdConnectorListener {
	@Override
	public void onCreate() {
		super.onCreate();
		SkyContext.context = this;
		SkyContext.listener = this;
		onCmdConnectorInit();
	}
}
