/*
 * Holds integer version constants, all 1 except the CGI pair, which sets a minimum of 1 and a
 * maximum of 2.
 */
package com.obterel.vk6000.Utils;

public class CompatibilityDefine
{
  public static final int CONTROLLER_INFO_VERSION = 1;
  public static final int DOWNLOAD_BOX_INFO_VERSION = 1;
  public static final int IP_MAPPING_RECORD_VERSION = 1;
  public static final int MAPPING_DATA_VERSION = 1;
  public static final int MAX_VERSION_CGI_VERSION = 2;
  public static final int MIN_VERSION_CGI_VERSION = 1;
  public static final int PREFERENCE_VERSION = 1;
  public static final int VERSION_INFO_VERSION = 1;
}
