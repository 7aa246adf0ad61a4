package com.solvorio.blesizhou2;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
