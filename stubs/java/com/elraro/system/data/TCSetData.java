/* Stand-in for the TV's system service: a setting. */
package com.elraro.system.data;

public class TCSetData {
}
