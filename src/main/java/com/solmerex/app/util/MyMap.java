/*
 * A HashMap whose put wraps every key in double quotes. It also wraps String, Date and boxed
 * primitive values in quotes, and turns newlines in strings into <br/>. Other values are stored
 * unchanged. Because get is not overridden, lookups must use the quoted key form, e.g.
 * get("\"id\"").
 */
package com.solmerex.app.util;

import java.util.Date;
import java.util.HashMap;

/**
 * 键和简单类型的值加上双引号后存储
 */
public class MyMap extends HashMap {
	/**
	 * Scratch fields holding the most recently wrapped key and value; every call to put overwrites
	 * them.
	 */
	private Object key;
	private Object value;

	@Override
	public Object put(Object key, Object value) {
		this.key = "\"" + key + "\"";
		if (value instanceof String) {
			String tmp = (String) value;
			// Example: the string "a\nb" is stored as "\"a<br/>b\"".
			tmp = tmp.replace("\n", "<br/>");
			this.value = "\"" + tmp + "\"";
		} else if (value instanceof Integer) {
			this.value = "\"" + value + "\"";
		} else if (value instanceof Long) {
			this.value = "\"" + value + "\"";
		} else if (value instanceof Date) {
			this.value = "\"" + value + "\"";
		} else if (value instanceof Double) {
			this.value = "\"" + value + "\"";
		} else if (value instanceof Float) {
			this.value = "\"" + value + "\"";
		} else if (value instanceof Boolean) {
			this.value = "\"" + value + "\"";
		} else if (value instanceof Short) {
			this.value = "\"" + value + "\"";
		} else if (value instanceof Byte) {
			this.value = "\"" + value + "\"";
		} else if (value instanceof Character) {
			this.value = "\"" + value + "\"";
		} else {
			this.value = value;
		}
		return super.put(this.key, this.value);
	}
}
