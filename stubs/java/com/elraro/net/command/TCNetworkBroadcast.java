/* Stand-in for the TV's network service: the commands it broadcasts to hosted services. */
package com.elraro.net.command;

public enum TCNetworkBroadcast {
	TC_NETWORK_BROADCAST_NET_CONNECTE_STATE_CHANGED
}
