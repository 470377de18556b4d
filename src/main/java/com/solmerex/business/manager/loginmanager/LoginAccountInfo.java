/*
 * Holds the session state for the logged-in user in one lazily created shared object: account,
 * main account, connected device, device password, system number and A1–A3 permission strings. Two
 * clear methods reset this state at different scopes, one for logout and one for device
 * disconnect. The password helpers turn a password string into a fixed 16-byte buffer. The static
 * sync-switch helpers store per-main-account booleans in PublicDefine, keyed by currentMainAccount
 * plus a suffix.
 */
package com.solmerex.business.manager.loginmanager;

import com.solmerex.business.publicdefine.PublicDefine;

import java.io.UnsupportedEncodingException;

public class LoginAccountInfo {

	/**
	 * initData runs only when the instance is first created, so the default system number is not
	 * restored after clearContentAfterLogout sets it to null.
	 */
	public static synchronized LoginAccountInfo getInstance() {
		if (instance == null) {
			instance = new LoginAccountInfo();
			instance.initData();
		}
		return instance;
	}
	
	 public void initData() {
			
			currentSystemNo = "3240110";
	 }
	
	private static LoginAccountInfo instance = null;
	
	/**
	 * Clears everything, including currentSystemNo, and sets the three permission strings back to
	 * "0" rather than null.
	 */
	public void clearContentAfterLogout() {

		currentDevice = null;
		currentAccount = null;
		currentMainAccount = null;
		currentMainAccountName = null;
		currentDevicePassword = null;
		currentSystemName = null;
		currentSystemNo = null;
		currentA1 = currentA2 = currentA3 = "0";
	}

	/**
	 * Drops only the device-level fields and permissions; account and main-account fields survive,
	 * so the user stays logged in.
	 */
	public void clearContentAfterDisconnectToDevice() {

		currentDevice = null;
		currentDevicePassword = null;
		currentA1 = currentA2 = currentA3 = "0";
	}

	/**
	 * Copies the ISO-8859-1 bytes of currentDevicePassword into the first 16 slots of the caller's
	 * array and zero-pads the rest, so the array must hold at least 16 bytes. For example, "abc"
	 * gives 'a','b','c' followed by 13 zeros, and anything past 16 characters is cut off.
	 */
	public byte[] getPasswordBytes(byte[] password) {
		
		byte [] pwdb;
		
		try {
			if (currentDevicePassword == null || currentDevicePassword.length() == 0)
				pwdb = new byte[16];
			else
				pwdb = currentDevicePassword.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			pwdb = new byte [16];
		}
		
		for (int i = 0; i < 16; i++) {
			if (currentDevicePassword != null && i < currentDevicePassword.length())
				password[i] = pwdb[i];
			else
				password[i] = 0;
		}
		
		return password;
	}
	
	/**
	 * Works like the other overload but takes its source from paramPwd, which must be non-null
	 * because its length is read in the loop.
	 */
	public byte[] getPasswordBytes(byte[] password, String paramPwd) {
		
		byte [] pwdb;
		
		try {
			pwdb = paramPwd.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			pwdb = new byte [16];
		}
		
		for (int i = 0; i < 16; i++) {
			if (i < paramPwd.length())
				password[i] = pwdb[i];
			else
				password[i] = 0;
		}
		
		return password;
	}
	
	//current sysno
	public String currentSystemNo = "3240110";
	//current systemName
	public String currentSystemName = null;
	// 当前登录账号
	public String currentAccount = null;
	// 当前的主站
	public String currentMainAccount = null;
	// mainAccount的name
	public String currentMainAccountName;
	// 当前登录用户连接到的设备
	public String currentDevice = null;
	// 连接设备使用的密码
	public String currentDevicePassword = null;
	// A1.A2,A3权限
	public String currentA1 = "0";
	public String currentA2 = "0";
	public String currentA3 = "0";
	
	/**
	 * Only "1" turns the switch on; any other non-empty value turns it off, and a null or empty
	 * value leaves the stored value unchanged. The static methods read the shared instance
	 * directly, so getInstance must have run first.
	 */
	public static void setSyncCurrentDataSwitch(String isCurrent) {
		
		if (!PublicDefine.isStringLengthMoreThanZero(isCurrent))
			return;
			
		boolean isSwitchOpen = isCurrent.equals("1") ? true : false;
		PublicDefine.setBoolean(null, instance.currentMainAccount + "current", isSwitchOpen);
	}
	
	/**
	 * Returns true when nothing has been stored yet for the current main account.
	 */
	public static boolean getSyncCurrentDataSwitch() {
		
		return PublicDefine.getBoolean(null, instance.currentMainAccount + "current", true);
	}
	
	public static void setSyncHistoryDataSwitch(String isHistory) {
		
		if (!PublicDefine.isStringLengthMoreThanZero(isHistory))
			return;
			
		boolean isSwitchOpen = isHistory.equals("1") ? true : false;
		PublicDefine.setBoolean(null, instance.currentMainAccount + "history", isSwitchOpen);
	}
	
	public static boolean getSyncHistoryDataSwitch() {
		
		return PublicDefine.getBoolean(null, instance.currentMainAccount + "history", true);
	}

}
