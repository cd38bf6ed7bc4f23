package com.ixnetec.kronos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
