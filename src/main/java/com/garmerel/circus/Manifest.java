/*
 * Holds the cloud messaging permission string as a constant.
 */
package com.garmerel.circus;

public final class Manifest {
  public static final class permission {
    //GCM
    public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
  }
}
