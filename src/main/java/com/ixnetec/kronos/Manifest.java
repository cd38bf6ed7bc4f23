/*
 * Holds the package's C2D_MESSAGE permission name as a constant string.
 */
package com.ixnetec.kronos;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.ixnetec.kronos.permission.C2D_MESSAGE";
  }
}
