/* Stand-in for the TV framework host: the command connector callbacks that a hosted service implements. */
package com.skyworth.framework.skysdk.ipc;

public class SkyApplication {
	public interface SkyCmdConnectorListener {
		byte[] onHandler(String fromtarget, String cmd, byte[] body);

		byte[] requestStartToVisible(String fromtarget, String cmd, byte[] body);

		byte[] requestStartToForground(String fromtarget, String cmd, byte[] body);

		byte[] requestPause(String fromtarget, String cmd, byte[] body);

		byte[] requestResume(String fromtarget, String cmd, byte[] body);

		byte[] requestRelease(String fromtarget, String cmd, byte[] body);

		void onResult(String fromtarget, String cmd, byte[] body);

		void onCmdConnectorInit();

		String getCmdClassName();
	}
}
