/*
 * Resolves paths for the app's files; getDocPath delegates to PublicDefine with its root constant.
 */
package com.solmerex.business.publicdefine;

public class XLUtilities {

	/**
	 * The app's document folder: the storage root that PublicDefine keeps the app's files in.
	 */
	public static String getDocPath() {
		return PublicDefine.getPhoneCardStoragePath(PublicDefine.KROOTPATH);
	}
}
