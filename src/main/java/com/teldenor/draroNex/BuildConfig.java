package com.teldenor.draroNex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
