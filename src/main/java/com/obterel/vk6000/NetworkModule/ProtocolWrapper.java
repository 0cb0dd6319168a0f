/*
 * Bridges protocol handling to the native JniLib library. Native methods build outgoing HTTP
 * packages and parse responses against a ProtocolInfo, and one Java method copies a ProtocolInfo
 * into a new ControlBox. The packaging and parsing methods are synchronized on the instance, so
 * calls on one wrapper run one at a time.
 */
package com.obterel.vk6000.NetworkModule;

import com.obterel.vk6000.Model.ControlBox;
import com.obterel.vk6000.Model.JSendHttpPkg;
import com.obterel.vk6000.Model.ProtocolInfo;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ProtocolWrapper
{
  static
  {
    System.loadLibrary("JniLib");
  }

  public ControlBox extractControlBoxInfo(ProtocolInfo protocolInfo)
  {
    ControlBox controlBox = new ControlBox();
    controlBox.setIp(protocolInfo.getIp());
    controlBox.setCgiVersion(protocolInfo.getCgiVersion());
    controlBox.setDeviceId(protocolInfo.getDeviceId());
    controlBox.setEnAccKeyType(protocolInfo.getEnAccKeyType());
    controlBox.setFwVersion(protocolInfo.getFwVersion());
    controlBox.setMac(protocolInfo.getMac());
    controlBox.setModelName(protocolInfo.getModelName());
    controlBox.setResult(protocolInfo.getResult());
    // Comma-separated names become a list, so "a,b" gives two entries; consecutive commas yield no
    // empty entries, and an empty string gives an empty list.
    StringTokenizer viewerTokenizer = new StringTokenizer(protocolInfo.getvList(), ",");
    ArrayList<String> viewerList = new ArrayList<>();
    while (viewerTokenizer.hasMoreTokens())
    {
      String viewerName = viewerTokenizer.nextToken();
      viewerList.add(viewerName);
    }
    controlBox.setvList(viewerList);
    StringTokenizer roomTokenizer = new StringTokenizer(protocolInfo.getrList(), ",");
    ArrayList<String> roomList = new ArrayList<>();
    while (roomTokenizer.hasMoreTokens())
    {
      String roomName = roomTokenizer.nextToken();
      roomList.add(roomName);
    }
    controlBox.setrList(roomList);
    // license is given as "current/max"
    StringTokenizer licenseTokenizer = new StringTokenizer(protocolInfo.getLicense(), "/");
    // For "3/10", current usage becomes 3 and the limit 10; an empty license string leaves both
    // unset.
    if (licenseTokenizer.hasMoreTokens())
    {
      String currentUsage = licenseTokenizer.nextToken();
      controlBox.setLicenseCurrentUsage(Integer.parseInt(currentUsage));
      int maxUsage = Integer.parseInt(licenseTokenizer.nextToken());
      controlBox.setLicenseLimitNumber(maxUsage);
    }
    return controlBox;
  }

  public native String getJniErrorMsg(int errorCode);

  public synchronized native int packageHttpData(String host, String command, String parameter, String data, int type, JSendHttpPkg sendPackage);

  public synchronized native int parseHttpData(ProtocolInfo protocolInfo, String response);
}
