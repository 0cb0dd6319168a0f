/*
 * Runs a Californium CoAP server with two observable resources, registered under "status" and
 * "info". Each resource is built with the Ethernet MAC address, the application context and a
 * reference back to this server. To run it, construct it, call addEndpoints to bind to the first
 * non-loopback IPv4 address on the configured CoAP port, then call start. The server owns a list
 * of ObserverInfo entries that other code reads and changes. notifyViewerChange flags every entry
 * before it pushes new viewer data to the status resource.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import android.content.Context;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Utils.EthernetSettings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.config.NetworkConfig;

public class AtenDeviceCoAPServer extends CoapServer {
    public static final String CMS_KEY = "cms";
    public static final String INFOCHANGEOBSERVE = "info";
    public static final String STATUSCHANGEOBSERVE = "status";

    private static NetworkConfig CONFIG;
    public final static int KEEP_ALIVE_TIMEOUT = 10;
    public static final String TAG = "AtenDeviceCoAPServer";
    /**
     * Read once, when the class loads, from a fresh standard configuration built without a file.
     * Changing the standard configuration later does not move the port.
     */
    private static final int COAP_PORT = NetworkConfig.createStandardWithoutFile().getInt("COAP_PORT");
    private Context mContext;
    /**
     * getObserverList hands out this same list, so callers share it and can change it. It starts
     * empty, and nothing in this class adds to it.
     */
    private ArrayList<ObserverInfo> observerList = new ArrayList<>();
    private StatusChangeCoapObserve    m_StatusChangeCoapObserve = null;
    private InfoChangeCoapObserve m_InfoChangeCoapObserve = null;

    public AtenDeviceCoAPServer() {

        EthernetSettings ethernetSettings = new EthernetSettings();
        String macAddr = ethernetSettings.getMacAddress();
        add(m_StatusChangeCoapObserve = new StatusChangeCoapObserve(STATUSCHANGEOBSERVE,macAddr,MainApplication.getContext(),this));
        add(m_InfoChangeCoapObserve = new InfoChangeCoapObserve(INFOCHANGEOBSERVE,macAddr,MainApplication.getContext(),this));
        // These values are written to the process-wide standard NetworkConfig, so every endpoint
        // created from it afterwards sees them. The ACK timeout is 10 * 1000 = 10000 ms, and the
        // preferred block size is 2048 bytes.
        NetworkConfig.getStandard().setInt(NetworkConfig.Keys.ACK_TIMEOUT, 10 * 1000);
        NetworkConfig.getStandard().setInt(NetworkConfig.Keys.PREFERRED_BLOCK_SIZE, 2048);
    }

    public ArrayList<ObserverInfo> getObserverList(){
        return observerList;
    }

    public static void main(String [] args) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException
    {
        AtenDeviceCoAPServer coappServer = new AtenDeviceCoAPServer();

        coappServer.addEndpoints();
        coappServer.start();
    }

    /**
     * When getLocalIpAddress finds no usable address, this method adds no endpoint.
     */
    public void addEndpoints() {
        InetAddress localhost = getLocalIpAddress();
        if (localhost != null) {
            InetSocketAddress bindToAddress = new InetSocketAddress(localhost, COAP_PORT);
            addEndpoint(new CoapEndpoint(bindToAddress));
        }
    }
    /**
     * Returns the first IPv4 address that is not loopback, in the order interfaces and their
     * addresses are listed. IPv6 addresses are skipped. It returns null when no such address
     * exists, or when listing the interfaces throws SocketException.
     */
    private InetAddress getLocalIpAddress() {
        InetAddress result = null;

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        result = inetAddress;
                        return result;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a new CmsList on every call. If reading the preference throws, the error is printed
     * and the list comes back empty.
     */
    public CmsList getCmsList()
    {
        CmsList cms = new CmsList();
        VKPreferenceManager pmgr = VKPreferenceManager.getInstance();
        try {
            // preference 27 holds the stored CMS list
            String cmslist = pmgr.getPreference(VKPreferenceManager.CMS_IDX);
            // An empty string means nothing is stored, so parsing is skipped and the list stays
            // empty.
            if(!cmslist.equals("")) {
                cms.parse(cmslist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cms;
    }

    /**
     * A null viewer is ignored. If the JSON fails to map to ViewerDataInfo, the IOException is
     * printed before any observer is flagged, so nothing changes.
     */
    public void notifyViewerChange(String viewer)
    {
        if(viewer != null)
        {
            ObjectMapper oMapper = new ObjectMapper();
            try
            {
                StatusChangeCoapObserve statusChangeCoapObserve = m_StatusChangeCoapObserve;
                ViewerDataInfo viewerDataInfo = oMapper.readValue(viewer, ViewerDataInfo.class);
                CoapViewerInfoModel coap_viewerInfo = new CoapViewerInfoModel(viewerDataInfo);

                // The flags are set before changed() is called, so every observer is already
                // marked when the status resource handles the change.
                ArrayList<ObserverInfo> notTriggerCMS = getObserverList();
                for (ObserverInfo info : notTriggerCMS)
                    info.setViewerChanged(true);

                statusChangeCoapObserve.setCoapViewerInfo(coap_viewerInfo);
                statusChangeCoapObserve.changed();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The server itself stops first, then each resource's own stop runs.
     */
    @Override
    public void stop()
    {
        super.stop();
        m_StatusChangeCoapObserve.stop();
        m_InfoChangeCoapObserve.stop();
    }
}
