/*
 * Tracks CMS entries loaded from stored preferences in two lists: cmsList holds known entries, and
 * retryCmsList holds entries to reconnect to. The constructor starts a one-thread scheduler that
 * runs startRetryCms once after 10 seconds. The scheduler also checks every 30 seconds, starting
 * immediately, and calls startRetryCms whenever the retry list is not empty. Each run submits a
 * RetryTCPClient to a five-thread pool for every retry entry whose IPv4 address no current CoAP
 * observer has. start, stop and destroy pass through to the application's CoapModule, and destroy
 * also stops the retry work.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Module.VKPreferenceManager;
import com.obterel.vk6000.Utils.EthernetSettings;
import com.obterel.vk6000.Utils.Unizon.TCP.RetryTCPClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CoapHandler {
    public EthernetSettings ethernetSettings;
    private Timer cmsTimer;
    private CmsList cmsList = new CmsList();
    private CmsList retryCmsList = new CmsList();
    private static final String TAG = CoapHandler.class.getSimpleName();
    private List<String> observerList;

    private final ExecutorService retryService = Executors.newFixedThreadPool(5);

    /**
     * Static, so it is shared by all instances and each constructor that gets past the preference
     * read replaces it. stopRetryTask shuts down whichever scheduler was stored last.
     */
    private static ScheduledExecutorService scheduler;

    private boolean cmsConnected = false;
    private ScheduledFuture<?> scheduledFuture;

    public CoapHandler() {
        VKPreferenceManager pmgr = VKPreferenceManager.getInstance();

        // If reading the preference throws, the constructor returns before any scheduling. In that
        // case no retry runs for this instance, and scheduledFuture stays null. Both lists are
        // parsed from the same string, so they start with equal but separate CmsData objects.
        try {
            // preference 27 holds the stored CMS list
            String cmslist = pmgr.getPreference(VKPreferenceManager.CMS_IDX);
            Log.e("current cms:", cmslist);
            if (!cmslist.equals("")) {
                cmsList.parse(cmslist);
                retryCmsList.parse(cmslist);
            }
        } catch (Exception e) {
            return;
        }

        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(() -> {
            startRetryCms();
            System.out.println("Delay on informing unizon");
        }, 10, TimeUnit.SECONDS);
        // With an initial delay of 0, a non-empty retry list can trigger runs at 0 s, at 10 s from
        // the one-off task, and then at 30 s, 60 s and so on.
        scheduledFuture = scheduler.scheduleAtFixedRate(() ->
        {
            List<CmsData> list = null;

            if (retryCmsList != null)
                list = retryCmsList.getCmsList();

            if (list != null && !list.isEmpty())
                startRetryCms();
        }, 0, 30, TimeUnit.SECONDS);

    }

    public void start() {
        Log.e(TAG, "start");
        MainApplication.m_coapModule.init();
    }

    public void stop() {
        Log.e(TAG, "stop");
        MainApplication.m_coapModule.stop();
    }

    public void notifyCmsOnline(CmsData data)
    {
    }
    /**
     * Keeps every entry whose id differs, then refills the existing list in place, so holders of
     * that list see the removal.
     */
    public void removeCms(CmsData data) {
        List<CmsData> tmp = new ArrayList<>();
        for (CmsData item : cmsList.getCmsList()) {
            if (!item.getId().equals(data.getId())) {
                tmp.add(item);
            }
        }
        List<CmsData> current = cmsList.getCmsList();
        current.clear();
        current.addAll(tmp);
    }

    /**
     * Only the known list is replaced; retryCmsList is left as it is.
     */
    public void updateCms(CmsList list) {
        cmsList = list;
        Log.d("CoapHandler", "Update CMS list:" + cmsList.toString());
    }

    public void destroy() {
        Log.e(TAG, "destroy");
        MainApplication.m_coapModule.destroy();
        stopRetryTask();
    }

    /**
     * cancel(true) interrupts the periodic task if it is running. shutdown lets retry clients
     * already submitted finish but accepts no new ones.
     */
    public void stopRetryTask() {

        if (scheduledFuture != null)
            scheduledFuture.cancel(true);

        if (scheduler != null)
            scheduler.shutdown();

        retryService.shutdown();
    }

    /**
     * Removes every retry entry with this IPv4 address.
     */
    public void removeRetryCmsByIp(String ip) {
        retryCmsList.removeRetryCms(ip);
        Log.d("CoapHandler", "Remove retry item:" + ip.toString());
    }

    /**
     * The argument is parsed as a CmsData JSON object, and only its ip4Addr is used. When the
     * retry list lacks that address, the first cmsList entry with the same IPv4 address is added
     * as the same object, not a copy. When no known entry matches, copyData stays null and
     * addRetryCms ignores it.
     */
    public void addRetryCms(String ip) {
        Log.d("CoapHandler", "addRetryCms:" + ip);
        CmsData rtry = new CmsData();
        rtry.parse(ip);
        CmsData copyData;
        Log.e("addRetryCms retry", retryCmsList.toString());
        Log.e("addRetryCms data", rtry.toString());
        if (!retryCmsList.contain(rtry)) {
            Log.e("addRetryCms cmsList", cmsList.toString());
            copyData = null;
            for (CmsData c : cmsList.getCmsList()) {
                if (c.getIp4Addr().equals(rtry.getIp4Addr())) {
                    copyData = c;
                    Log.e("addRetryCms assign", "equal");
                    break;
                }
            }
            retryCmsList.addRetryCms(copyData);
        }
    }

    /**
     * cmsConnected becomes true when any observer exists. The preference value is read only to be
     * logged, and if that read throws, no retry is attempted. Any other exception is printed.
     */
    public void startRetryCms() {

        try {
            Log.e("VK", "startRetryCms");
            List<ObserverInfo> connectedCms = MainApplication.m_coapModule.getObserverList();
            cmsConnected = connectedCms.size() > 0;
            VKPreferenceManager pmgr = VKPreferenceManager.getInstance();
            String cmslist;
            try {
                cmslist = pmgr.getPreference(VKPreferenceManager.CMS_IDX);
            } catch (Exception e) {
                return;
            }
            Log.e("startRetryCms", "current cms:" + cmslist);
            Log.e("startRetryCms", "retry cms:" + retryCmsList);
            for (CmsData data : retryCmsList.getCmsList()) {
                // a CMS observing from its address is connected and needs no retry
                boolean connected = false;
                for (ObserverInfo observer : connectedCms)
                    connected |= observer.getIp4Addr().equals(data.getIp4Addr());
                if (!connected) {
                    Log.e("VK", "!! retry:" + data.toString());
                    retryService.submit(new RetryTCPClient(data));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
