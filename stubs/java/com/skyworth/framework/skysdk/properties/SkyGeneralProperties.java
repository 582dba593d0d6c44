/* Stand-in for the TV framework host's general properties: Java system properties. */
package com.skyworth.framework.skysdk.properties;

public class SkyGeneralProperties {
	public enum GeneralPropKey {
		CURRENT_PUSH_SERVER
	}

	public static String getProperty(GeneralPropKey key) {
		return System.getProperty(key.name());
	}
}
