/*
 * A plain mutable holder for an account's id, password and name, all public fields.
 */
package com.solmerex.app.model;

public class XLAccountInfo {

	// 账号
	public String id;
	// 密码
	public String password;
	public String name;


}
