/* Stand-in for the TV framework host's system properties: Java system properties. */
package com.skyworth.framework.skysdk.properties;

public class SkySystemProperties {
	public static String getProperty(String key) {
		return System.getProperty(key);
	}
}
