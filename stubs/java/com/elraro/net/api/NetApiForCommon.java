/* Stand-in for the TV's network service: connected while a network interface other than loopback is up. */
package com.elraro.net.api;

import com.skyworth.framework.skysdk.ipc.SkyApplication;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetApiForCommon {
	public NetApiForCommon(SkyApplication.SkyCmdConnectorListener listener) {
	}

	public boolean isConnect() throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isUp() && !ni.isLoopback())
				return true;
		}
		return false;
	}
}
