/* Stand-in for the TV framework host: command bodies are Java-serialized objects. */
package com.skyworth.framework.skysdk.util;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public class SkyObjectByteSerialzie {
	public static <T> T toObject(byte[] body, Class<T> type) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
			return type.cast(in.readObject());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
