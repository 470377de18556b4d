/*
 * Models a viewed device. The nested enum maps integer codes 0 to 4 to device kinds, and the int
 * constants name event levels and transport types. The class is Serializable and the four
 * per-control parameter maps hold only Serializable values, so every value stored in them must
 * itself be serializable for an instance to serialize.
 */
package com.solmerex.app.model;

import java.io.Serializable;
import java.util.HashMap;

public class XLViewDataDevice implements Serializable {

	public static enum DeviceType {
		DeviceUndefined(0), DeviceFMR(1), DeviceTypeJP(2), DeviceSwitch(3), DeviceCollecter(
				4);
		private int mCode = 0;

		DeviceType(int code) {
			mCode = code;
		}

		public int value() {
			return mCode;
		}

		/**
		 * Maps a raw code back to its constant. Any value outside 0 to 4, such as 7 or -1, falls
		 * to DeviceUndefined, so the result is never null.
		 */
		public static DeviceType getEnumByValue(int value) {
			DeviceType deviceType = DeviceType.DeviceUndefined;

			switch (value) {
			case 0:
				deviceType = DeviceType.DeviceUndefined;
				break;
			case 1:
				deviceType = DeviceType.DeviceFMR;
				break;
			case 2:
				deviceType = DeviceType.DeviceTypeJP;
				break;
			case 3:
				deviceType = DeviceType.DeviceSwitch;
				break;
			case 4:
				deviceType = DeviceType.DeviceCollecter;
				break;
			default:
				deviceType = DeviceType.DeviceUndefined;
				break;
			}
			return deviceType;
		}
	}

	public static final int EVENT_LEVEL_IMPORTANT = 1;
	public static final int EVENT_LEVEL_NORMAL = 0;
	public static final int TRANSPORT_TYPE_GPRS = 3;
	public static final int TRANSPORT_TYPE_LAN = 1;
	public static final int TRANSPORT_TYPE_LAN2 = 2;
	public static final int TRANSPORT_TYPE_NONE = 4;
	public static final int TRANSPORT_TYPE_WIFI = 0;
	HashMap<String, Serializable> control1Params;
	HashMap<String, Serializable> control2Params;
	HashMap<String, Serializable> control3Params;
	HashMap<String, Serializable> control4Params;

}
