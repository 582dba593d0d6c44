/* Stand-in for the TV's network service: the connection states it reports. */
package com.elraro.net.define;

public class NetworkDefs {
	public enum NetworkState {
		CONNECT_WAN, DISCONNECT
	}
}
