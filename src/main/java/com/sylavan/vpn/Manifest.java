/*
 * Holds the app's custom permission name as a string constant.
 */
package com.sylavan.vpn;

public final class Manifest {
  public static final class permission {
    public static final String REMOTE_API="com.sylavan.vpn.REMOTE_API";
  }
}
