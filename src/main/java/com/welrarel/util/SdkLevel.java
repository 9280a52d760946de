package com.welrarel.util;

import android.os.Build;

/**
 * Identify specific SDK level
 */
public class SdkLevel {

  /**
   * {@link android.os.Build.VERSION_CODES#ECLAIR}
   */
  public final static boolean atLeastSdk5 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;

  /**
   * {@link android.os.Build.VERSION_CODES#FROYO}
   */
  public final static boolean atLeastSdk8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

  /**
   * {@link Build.VERSION_CODES#ICE_CREAM_SANDWICH}
   */
  public final static boolean atLeastSdk14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  
  /**
   * {@link Build.VERSION_CODES#JELLY_BEAN}
   */
  public final static boolean atLeastSdk16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  
  /**
   * {@link Build.VERSION_CODES#JELLY_BEAN_MR1}
   */
  public final static boolean atLeastSdk17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
}
