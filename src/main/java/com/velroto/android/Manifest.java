/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.velroto.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.velroto.android.permission.C2D_MESSAGE";
  }
}
