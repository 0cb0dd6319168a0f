/*
 * Reads the device's wired network settings: IPv4 address, subnet mask, gateway, DNS servers, MAC
 * address, and DHCP or static mode. On Android R (API 30) and later most values come from the
 * ConnectivityManager link properties of ethernet networks, while older versions ask
 * EthernetManager through the "ethernet" service or read the eth0 interface directly. Most lookups
 * fall back to an empty string or empty list when no matching network or address is found. Helpers
 * also check IPv4 shape, resolve domain names and map IPs back to names, while the per-instance ip
 * and macAddr fields sit beside these static lookups.
 */
package com.obterel.vk6000.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.obterel.vk6000.MainApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class EthernetSettings {

    private static final String TAG = "EthernetSettings";
    //EthernetManager
    private static final String ETHERNET_SERVICE = "ethernet";

    /**
     * Set only through setIp; no lookup in this class fills it.
     */
    private String ip = "";
    /**
     * Stays empty until getMacAddr first reads the hardware address.
     */
    private String macAddr = "";

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMacAddr() {
        // An empty cache triggers a fresh read, so a device with no readable MAC repeats the
        // lookup on every call.
        if(macAddr.equals(""))
            macAddr = getMacAddress();
        return macAddr;
    }

    public static String getIpMode() {
        // Any value other than "static", ignoring case, and also a missing setting, is reported as
        // DHCP.
        String ipMode = Settings.Global.getString(MainApplication.getContext().getContentResolver(), "ethernet_mode");
        if ("static".equalsIgnoreCase(ipMode)) {
            return "STATIC";
        } else {
            return "DHCP";
        }
    }

    /**
     * Returns the first IPv4 address of the first ethernet network that has one, scanning networks
     * in the order getAllNetworks gives; IPv6 addresses are passed over.
     */
    public static String getIpAddress() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    if (linkProperties != null) {
                        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                            InetAddress address = linkAddress.getAddress();
                            if (address instanceof Inet4Address) { // 只取 IPv4 地址
                                return address.getHostAddress();
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Unlike getIpAddress, this looks at every interface, not only ethernet, and returns the first
     * non-loopback address whose text has no colon, so another interface may supply the result;
     * AppLifecycleHandler compares successive results of this method.
     */
    static String getDeviceIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface networkinterface = (NetworkInterface)en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkinterface.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetaddress = (InetAddress)enumIpAddr.nextElement();

                    if (!inetaddress.isLoopbackAddress())
                    {
                        String s1 = inetaddress.getHostAddress();
                        // IPv6 text always contains ':' and dotted IPv4 text never does.
                        boolean isIPv4 = s1.indexOf(':') < 0;

                        if (isIPv4)
                            return s1;
                    }
                }

            }
        }
        catch (Exception exception)
        {
            // Enumeration errors are printed and end in the empty-string result.
            exception.printStackTrace();
        }
        return "";
    }

    public static String getSubnetMask() {
        // From API 30 the mask is derived from the prefix length of the first IPv4 link address on
        // an ethernet network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties != null) {
                            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                                if (linkAddress.getAddress() instanceof Inet4Address) {
                                    int prefixLen = linkAddress.getPrefixLength();
                                    String submask = convertSubnetLengthToMask(prefixLen);
                                    return submask; // 僅返回 IPv4 地址的子網路遮罩
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // 在 Android 11 以下，使用 EthernetManager 直接獲取子網路遮罩
            EthernetManager ethernetManager = (EthernetManager) MainApplication.getContext().getSystemService(ETHERNET_SERVICE);
            // Before API 30 the result is whatever EthernetManager reports, with no conversion.
            String submask = ethernetManager.getNetmask();
            return submask;
        }
        return "";
    }

    private static String convertSubnetLengthToMask(int prefixLen) {
        int subnet = 0xffffffff << (32 - prefixLen);
        try {
            // Each & 0xFF drops the sign bits that >> copies in from the negative int, so the top
            // octet prints as 255 rather than -1.
            return String.format("%d.%d.%d.%d",
                    (subnet >> 24) & 0xFF,
                    (subnet >> 16) & 0xFF,
                    (subnet >> 8) & 0xFF,
                    (subnet) & 0xFF);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getGateway() {
        // From API 30 only networks whose interface is named eth0 are checked, and the first route
        // that has a gateway supplies the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null){
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    if(null != linkProperties && linkProperties.getInterfaceName().equals("eth0")){
                        for (RouteInfo route : linkProperties.getRoutes()) {
                            if (route.hasGateway()) {
                                Log.e("gateway",route.getGateway().getHostAddress());
                                return route.getGateway().getHostAddress();
                            }
                        }
                    }
                }
            }
        } else {
            // 在 Android 11 以下，使用 EthernetManager 直接獲取網關
            EthernetManager ethernetManager = (EthernetManager) MainApplication.getContext().getSystemService(ETHERNET_SERVICE);
            // Before API 30 EthernetManager supplies the gateway string directly.
            return ethernetManager.getGateway();
        }

        return "";
    }

    private static String convertGatewayHexToIp(String hexGateway) {
        try {
            // Reverse the hex string, because it's in little-endian format
            StringBuilder sb = new StringBuilder();
            for (int i = hexGateway.length() - 2; i >= 0; i -= 2) {
                sb.append(hexGateway.substring(i, i + 2));
            }
            // A long holds the full 32-bit value without a sign, so the shifts and masks print
            // each octet as 0 to 255.
            long gatewayInt = Long.parseLong(sb.toString(), 16);
            return String.format("%d.%d.%d.%d",
                    (gatewayInt >> 24) & 0xFF,
                    (gatewayInt >> 16) & 0xFF,
                    (gatewayInt >> 8) & 0xFF,
                    gatewayInt & 0xFF);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * From API 30 the first line of eth0's sysfs address file is returned as it stands; before
     * that, eth0's hardware address bytes are formatted as uppercase hex pairs joined by colons.
     * An exception on either path ends in "".
     */
    public static String getMacAddress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                BufferedReader reader;
                File file = new File("/sys/class/net/eth0/address");
                reader = new BufferedReader(new FileReader(file));
                String mac = reader.readLine();
                reader.close();
                return mac;
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface networkInterface : interfaces) {
                    if(networkInterface.getName().equalsIgnoreCase("eth0")){
                        byte[] macBytes = networkInterface.getHardwareAddress();
                        if (macBytes == null) {
                            return "";
                        }
                        StringBuilder result = new StringBuilder();
                        for (byte b : macBytes) {
                            // For a byte argument %02X prints the unsigned value, so byte -1
                            // becomes FF.
                            result.append(String.format("%02X:", b));
                        }
                        if (result.length() > 0) {
                            // Removes the trailing colon left after the last pair.
                            result.deleteCharAt(result.length() - 1);
                        }
                        return result.toString();
                    }
                }
            } catch (Exception e) {
            }

        }

        return "";
    }

    /**
     * Example: bytes {0x00, 0x1A, (byte)0xFF} give "00:1A:FF", and an empty array gives "".
     */
    private static String getMacAddress(byte[] macBytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : macBytes) {
            result.append(String.format("%02X:", b));
        }
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * Before API 30 this takes the DNS servers of the first connected network of any type; from
     * API 30 it gathers the DNS servers of every ethernet network, so entries from several
     * networks can appear together. With no match the list is empty.
     */
    public static ArrayList<String> getDnsServers() {
        ArrayList<String> dnsServers = new ArrayList<String>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo.isConnected()) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    List<InetAddress> dnsServersList = linkProperties.getDnsServers();
                    for (InetAddress address : dnsServersList) {
                        dnsServers.add(address.getHostAddress());
                    }
                    // The break ends the search after the first connected network, even if that
                    // network lists no DNS servers.
                    break;
                }
            }
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties != null) {
                            for (InetAddress dns : linkProperties.getDnsServers()) {
                                dnsServers.add(dns.getHostAddress());
                            }
                        }
                    }
                }
            }
        }
        return dnsServers;
    }

    public static boolean isIPAddress(String ipAddress) {
        String ipRegex = "\\d{1,3}(\\.\\d{1,3}){3}";
        return ipAddress.matches(ipRegex);
    }

    /**
     * IP-shaped input is returned unchanged; anything else goes through PunycodeConverterWrapper
     * and is then resolved with InetAddress.getByName, which can block on a DNS lookup, and a
     * failed lookup gives "".
     */
    public static String convertDomainNameToIp(String domainName){
        if (!isIPAddress(domainName)) {
            // 将 IDN 转换为 Punycode
            String punycodeHostname = new PunycodeConverterWrapper().Convert(domainName);
            try {
                InetAddress address = InetAddress.getByName(punycodeHostname);
                return address.getHostAddress();
            } catch (Exception e) {
            }
            return "";
        }
        return domainName;
    }

    /**
     * Same split as convertDomainNameToIp, but returns the converted name without resolving it.
     */
    public static String convertDomainNameToPunyCode(String domainName){
        if (!isIPAddress(domainName)) {
            // 将 IDN 转换为 Punycode
            return new PunycodeConverterWrapper().Convert(domainName);
        }
        return domainName;
    }

    /**
     * Reverse lookup in a map keyed by IP; when the IP has no entry, the IP itself is returned.
     */
    public static String convertDomainNameFromIP(Map<String, String> domainNameMap, String ip){
        String domainName = domainNameMap.get(ip);
        if(null != domainName)
            return domainName;

        return ip;
    }
}
