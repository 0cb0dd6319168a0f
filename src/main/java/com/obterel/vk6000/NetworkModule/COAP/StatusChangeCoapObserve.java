/*
 * Serves the observable status resource. Only sources whose IPv4 address is in the server's CMS
 * list may register or read, and each accepted observer is tracked as an ObserverInfo in the
 * server's shared observer list. Registering removes that IP from the app handler's retry list,
 * and removing a relation puts the observer's JSON back on it. A Timer calls changed() every 10
 * seconds after a 10-second delay, so each observer's GET is re-run. The reply carries the
 * identity, and it carries the current viewer info once after that observer's viewerChanged flag
 * is set.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import android.content.Context;
import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Utils.EthernetSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.observe.ObserveRelation;
import org.eclipse.californium.core.server.resources.CoapExchange;

public class StatusChangeCoapObserve extends CoapResource {

    Timer timer;
    private Context mContext;

    public CoapViewerInfoModel getCoapViewerInfo() {
        return coapViewerInfo;
    }

    public void setCoapViewerInfo(CoapViewerInfoModel coapViewerInfo) {
        this.coapViewerInfo = coapViewerInfo;
    }

    /**
     * When this is null, replies carry no device list even if viewerChanged is set.
     */
    private CoapViewerInfoModel coapViewerInfo;

    private String m_Identity;
    private AtenDeviceCoAPServer server;

    /**
     * Unlike the info resource, the first timed notification waits 10000 ms.
     */
    public StatusChangeCoapObserve(String name, String identity, Context context, AtenDeviceCoAPServer server) {
        super(name);
		this.setObservable(true); // enable observing
		this.setObserveType(CoAP.Type.CON); // configure the notification type to CONs
		this.getAttributes().setObservable(); // mark observable in the Link-Format
		mContext = context;
		m_Identity = identity;
		this.server = server;

		timer = new Timer();
		timer.schedule(new UpdateTask(), 10*1000, 10*1000);
	}
	public String getIdentity() {
    	return  m_Identity;
	}

	public void setIdentity(String identity) {
        this.m_Identity = identity;
    }

    /**
     * Applies the same CMS address check as handleGET. A duplicate is one with the same port and
     * an exactly equal address string. A new observer is appended to the server's list before the
     * superclass registers it, so handleGET can find its entry.
     */
    @Override
    public void addObserveRelation(ObserveRelation relation) {
		CmsList cmsList = server.getCmsList();
		if (cmsList==null) return;

		boolean sameIp = false;
		for (CmsData cms:cmsList.getCmsList()) {
			if (cms.getIp4Addr().equalsIgnoreCase(relation.getSource().getAddress().getHostAddress())) {
				sameIp = true;
				break;
			}
		}

		if (!sameIp) return;

		boolean alreadyObserver = false;
		for (ObserverInfo observerInfo:server.getObserverList()) {
			if (observerInfo.getPort() == relation.getSource().getPort() && observerInfo.getIp4Addr().equals(relation.getSource().getAddress().getHostAddress())) {
				alreadyObserver = true;
				break;
			}
		}

		if (alreadyObserver) return;

		ObserverInfo info = new ObserverInfo(relation.getSource().getAddress().getHostAddress(), relation.getSource().getPort());
		server.getObserverList().add(info);

		// to check retry cms. if there is in retry list. remove it.
		MainApplication.m_coapHandler.removeRetryCmsByIp(info.getIp4Addr());

		super.addObserveRelation(relation);
    }

    /**
     * Deregisters first, then collects every entry matching the source address (ignoring case) and
     * port, and queues each one as a retry CMS. The entries are removed together after the loop,
     * because removing inside the for-each would throw ConcurrentModificationException.
     */
    @Override
    public void removeObserveRelation(ObserveRelation relation) {
        Log.e("VK","removeObserveRelation first");
        super.removeObserveRelation(relation);

        List<ObserverInfo> infoList = new ArrayList<>();
        for (ObserverInfo observerInfo:server.getObserverList()) {
        	Log.e("VK","removeObserveRelation:"+observerInfo.toJsonString());
        	if (observerInfo.getIp4Addr().equalsIgnoreCase(relation.getSource().getAddress().getHostAddress()) && observerInfo.getPort() == relation.getSource().getPort()) {
				// to add retry cms ip.
				MainApplication.m_coapHandler.addRetryCms(observerInfo.toJsonString());
				infoList.add(observerInfo);
			}
		}

		server.getObserverList().removeAll(infoList);
    }

    @Override
    public void handleGET(CoapExchange exchange) {

		CmsList cmsList = server.getCmsList();
		if (cmsList==null) {
			exchange.reject();
			if (exchange.advanced().getRelation() != null) exchange.advanced().getRelation().cancel();
			return;
		}

		boolean sameIp = false;
		for (CmsData cms:cmsList.getCmsList()) {
			if (cms.getIp4Addr().equalsIgnoreCase(exchange.getSourceAddress().getHostAddress())) {
				sameIp = true;
				break;
			}
		}

		if (!sameIp) {
			exchange.reject();
			if (exchange.advanced().getRelation() != null) exchange.advanced().getRelation().cancel();
			return;
		}

		Log.d("Status",exchange.getSourceAddress().getHostAddress()+":"+exchange.getSourcePort());
		exchange.accept();
		exchange.setMaxAge(10);

        // Finds this source's ObserverInfo by address and port. A GET from a source that is not
        // registered leaves info null and gets the reply without viewer data.
        ObserverInfo info=null;
        for (ObserverInfo item:server.getObserverList()) {
            if (item.getIp4Addr().equalsIgnoreCase(exchange.getSourceAddress().getHostAddress())) {
                if (item.getPort() == exchange.getSourcePort()) {
                    info = item;
                    break;
                }
            }
        }

        // The flag is cleared while this reply is built, so the viewer info goes out once per
        // change. For example, with the flag true this reply includes coapViewerInfo, and the next
        // 10-second notification sends a null device list.
        if (info!=null && info.isViewerChanged()) {
			Log.d("Status", "viewerNameChanged:" + info.getPort());

			List<CoapItemBaseModel> coapDevices = coapViewerInfo!=null ? new ArrayList<CoapItemBaseModel>() : null;
			if (coapViewerInfo!=null)
				coapDevices.add(coapViewerInfo);

			info.setViewerChanged(false);
            // A null or empty identity is replaced by the Ethernet MAC address, and that value is
            // kept for later replies.
            if (getIdentity()==null || getIdentity().isEmpty()) {
				setIdentity(EthernetSettings.getMacAddress());
			}

			CoapResponseModel coapResponse = new CoapResponseModel(getIdentity(),coapDevices);
			Log.d("Status", coapResponse.toString());
			String szJson = coapResponse.toString();
			// CR and LF are removed so the JSON payload is a single line.
			szJson = szJson.replaceAll("(\\r|\\n)", "");
			exchange.respond(CoAP.ResponseCode.CONTENT, szJson, MediaTypeRegistry.APPLICATION_JSON);
        } else {
			if (getIdentity()==null || getIdentity().isEmpty()) {
				setIdentity(EthernetSettings.getMacAddress());
			}

			CoapResponseModel coapResponse = new CoapResponseModel(getIdentity(),null);
			Log.d("Status", coapResponse.toString());
			String szJson = coapResponse.toString();
			szJson = szJson.replaceAll("(\\r|\\n)", "");
			exchange.respond(CoAP.ResponseCode.CONTENT, szJson, MediaTypeRegistry.APPLICATION_JSON);
		}



    }

    /**
     * Runs on the Timer thread; each run triggers a notification to every current observer of this
     * resource.
     */
    private class UpdateTask extends TimerTask {

        @Override
        public void run() {
            for (ObserverInfo info:server.getObserverList()) {
            }
            changed();
        }
    }

    /**
     * Stops timed notifications for good, because the timer is never recreated; registered
     * relations are left in place.
     */
    public void stop() {

	    if (timer!=null) {
	    	timer.cancel();
	    	timer.purge();
		}
    }

    public static final String ADD_RETRY_CMS_MSG = "AddRetryCms";
    public static final String REMOVE_RETRY_CMS_MSG = "RemoveRetryCms";
}
