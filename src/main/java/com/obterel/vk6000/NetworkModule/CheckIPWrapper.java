/*
 * Exposes two native checks on an IP address string, implemented in JniLib.
 */
package com.obterel.vk6000.NetworkModule;

public class CheckIPWrapper
{
  static
  {
    System.loadLibrary("JniLib");
  }

  public native int checkIPAddress(String ipAddress);

  public native int checkIPType(String ipAddress);
}
