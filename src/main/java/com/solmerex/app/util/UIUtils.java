/*
 * Declares an empty utility class that holds no members.
 */
package com.solmerex.app.util;

public class UIUtils {
}
