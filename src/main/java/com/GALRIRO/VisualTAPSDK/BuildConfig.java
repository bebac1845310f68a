package com.GALRIRO.VisualTAPSDK;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
