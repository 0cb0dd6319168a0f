/*
 * Serves an observable CoAP resource whose GET reply is a one-line JSON info model built from the
 * stored identity. It answers only sources whose IPv4 address matches an entry in the server's CMS
 * list. A Timer started in the constructor calls changed() every 10 seconds, and Californium then
 * re-runs handleGET for each registered observer and pushes the result as a confirmable
 * notification. addObserveRelation applies the same address check before registering. stop() must
 * be called to end the timer thread.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.observe.ObserveRelation;
import org.eclipse.californium.core.server.resources.CoapExchange;

public class InfoChangeCoapObserve extends CoapResource {

    CmsList cmsList;
    Context mContext;
    private String m_identity;

    public String getIdentity() {
        return m_identity;
    }
    public void setIdentity(String m_identity) {
        this.m_identity = m_identity;
    }

    /**
     * Created and started in the constructor; its thread keeps firing until stop() cancels it.
     */
    Timer timer;

    private AtenDeviceCoAPServer server;

    public static final String CMS_KEY = "cms";

    /**
     * The first changed() fires at once (delay 0), then every 10*1000 = 10000 ms.
     */
    public InfoChangeCoapObserve(String name, String identity, Context context, AtenDeviceCoAPServer server) {
        super(name);
        this.setObservable(true); // enable observing
        this.setObserveType(CoAP.Type.CON); // configure the notification type to CONs
        this.getAttributes().setObservable(); // mark observable in the Link-Format
        m_identity = identity;
        this.server = server;
        mContext = context;

        timer = new Timer();
        timer.schedule(new UpdateTask(), 0, 10*1000);
    }

    /**
     * Passes the relation to the superclass only when the CMS list exists, the source address
     * matches a CMS entry ignoring case, and the duplicate check against the server's observer
     * list finds nothing. Otherwise the relation is dropped without a reply. Only the status
     * resource adds entries to that observer list.
     */
    @Override
    public void addObserveRelation(ObserveRelation relation) {

        CmsList cmsList = server.getCmsList();
        // A null list means no CMS is configured, so nobody may observe.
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
            if (observerInfo.getPort() == relation.getSource().getPort() && observerInfo.getIp4Addr() == relation.getSource().getAddress().getHostAddress()) {
                alreadyObserver = true;
                break;
            }
        }
        if (alreadyObserver) return;

        super.addObserveRelation(relation);
    }

    @Override
    public void handleGET(CoapExchange exchange) {
        // A missing CMS list or an unlisted source gets a reject. Any observe relation that came
        // with the request is cancelled, so that peer stops getting notifications.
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

        // accept() sends the empty ACK before the response is built; the max-age of 10 seconds
        // matches the 10-second notify period.
        exchange.accept();
        exchange.setMaxAge(10);
        Log.d("Info",exchange.getSourceAddress().getHostAddress()+":"+exchange.getSourcePort());


        for (ObserverInfo item:server.getObserverList()) {
            if (item.getIp4Addr().equalsIgnoreCase(item.getIp4Addr())) {
                if (item.getPort() == exchange.getSourcePort()) {
                    break;
                }
            }
        }


        // The model's toString text has every CR and LF removed, so the payload is a single line;
        // for example "{\n  \"a\":1\n}" becomes "{  \"a\":1}".
        CoapResponseInfoModel coapResponse = new CoapResponseInfoModel(getIdentity(),null);
        Log.d("Info", coapResponse.toString());
        String szJson = coapResponse.toString();
        szJson = szJson.replaceAll("(\\r|\\n)", "");
        exchange.respond(CoAP.ResponseCode.CONTENT, szJson, MediaTypeRegistry.APPLICATION_JSON);
    }

    /**
     * Runs on the Timer thread; each run triggers a notification to every current observer of this
     * resource.
     */
    private class UpdateTask extends TimerTask {

        @Override
        public void run() {
            changed();
        }
    }

    /**
     * cancel() stops the timer after any task that is running, and purge() drops cancelled tasks
     * from its queue. The timer is not recreated, so this resource sends no more timed
     * notifications after this call.
     */
    public void stop() {
        if (timer!=null) {
            timer.cancel();
            timer.purge();
        }
    }
}
