/*
 * Exposes the manifest permission name as a compile-time constant, so code in this package can
 * refer to it without retyping the string.
 */
package com.solmerex.app;

public final class Manifest {

  /**
   * This class allows us to refer to permissions indicated in this
   * component's AndroidManifest.xml by name.
   */
  public static final class permission {

    public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";

  }

}
