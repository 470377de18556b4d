/*
 * Declares a serializable service contract that takes a form map and returns a result map.
 */
package com.solmerex.app.xldzxr.service;

import java.io.Serializable;
import java.util.Map;

public interface UserLogAPI extends Serializable  {
	public Map<String,Object> invokeService(Map<String,Object> form) ;
}
