/*
 * Lazy singleton whose post-login hook getDataAfterLogin has an empty body.
 */
package com.solmerex.business.manager.webservice;

public class InitBusiness {
	
	public static InitBusiness instance;

	
	public static synchronized InitBusiness getInstance() {

		if (instance == null) {

			instance = new InitBusiness();

		}

		return instance;
	}
	
	public void getDataAfterLogin() {
	}

}
