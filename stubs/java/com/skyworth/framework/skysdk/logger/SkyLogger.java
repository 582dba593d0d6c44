/* Stand-in for the TV framework host's logger: a line to standard out or err. */
package com.skyworth.framework.skysdk.logger;

public class SkyLogger {
	public static void i(String tag, String msg) {
		System.out.println("I/" + tag + ": " + msg);
	}

	public static void e(String tag, String msg) {
		System.err.println("E/" + tag + ": " + msg);
	}
}
