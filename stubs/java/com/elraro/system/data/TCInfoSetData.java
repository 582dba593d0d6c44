/* Stand-in for the TV's system service: a setting that holds a text. */
package com.elraro.system.data;

public class TCInfoSetData extends TCSetData {
	private final String current;

	public TCInfoSetData(String current) {
		this.current = current;
	}

	public String getCurrent() {
		return current;
	}
}
