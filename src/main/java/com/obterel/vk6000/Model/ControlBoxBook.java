package com.obterel.vk6000.Model;

import android.util.Log;

import com.obterel.vk6000.Utils.EthernetSettings;
import com.obterel.vk6000.Utils.PunycodeConverterWrapper;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
The ControlBoxBook is used to store the control boxes info.
*/
public class ControlBoxBook {
    public static final int GETINFO_Q_IDX = 1;
    public static final int DOWNLOAD_Q_IDX = 2;
    public static final int UPLOAD_Q_IDX = 3;

    /**
     * The queues are static and shared by every caller, and getBoxList hands out these live lists
     * without locking.
     */
    public static ArrayList<ControlBox> getInfoQ = new ArrayList<ControlBox>();
    public static ArrayList<ControlBox> downloadQ = new ArrayList<ControlBox>();
    public static ArrayList<ControlBox> uploadQ = new ArrayList<ControlBox>();
    private ReadWriteLock getInfoQLock = new ReentrantReadWriteLock();
    private ReadWriteLock downloadQLock = new ReentrantReadWriteLock();
    private ReadWriteLock uploadQLock = new ReentrantReadWriteLock();

    private static ControlBoxBook ourInstance = new ControlBoxBook();

    /**
     * ourInstance is created eagerly, so the null branch only runs if something resets it.
     */
    public static synchronized ControlBoxBook getInstance() {
        if (ourInstance == null)
            ourInstance = new ControlBoxBook();
        return ourInstance;
    }

    private ControlBoxBook() {

    }

    /**
     * @param type  可以選擇要對存放在哪一個Box Queue
     * @param value 可以填入要儲存的ControlBox
     *              Add Item to box Queue (無重複)
     */
    public synchronized void addItem(int type, ControlBox value) {
        switch (type) {
            case GETINFO_Q_IDX:
                getInfoQLock.writeLock().lock();
                try {
                    if (!getInfoQ.contains(value)) {
                        getInfoQ.add(value);
                    }
                } finally {
                    getInfoQLock.writeLock().unlock();
                }
                break;
            case DOWNLOAD_Q_IDX:
                downloadQLock.writeLock().lock();
                try {
                    if (!downloadQ.contains(value)) {
                        downloadQ.add(value);
                    }
                } finally {
                    downloadQLock.writeLock().unlock();
                }
                break;
            case UPLOAD_Q_IDX:
                uploadQLock.writeLock().lock();
                try {
                    if (!uploadQ.contains(value)) {
                        uploadQ.add(value);
                    }
                } finally {
                    uploadQLock.writeLock().unlock();
                }
                break;
        }
    }

    /**
     * @param type 用以決定刪除哪一個box Queue內的ControlBox
     *             Clear the boxes in controlbox queue
     */
    public void clearAllItem(int type) {
        // Lock and unlock are not in try/finally; clear() does not throw on an ArrayList, so the
        // lock is always released.
        switch (type) {
            case GETINFO_Q_IDX:
                getInfoQLock.writeLock().lock();
                getInfoQ.clear();
                getInfoQLock.writeLock().unlock();
                break;
            case DOWNLOAD_Q_IDX:
                downloadQLock.writeLock().lock();
                downloadQ.clear();
                downloadQLock.writeLock().unlock();
                break;
            case UPLOAD_Q_IDX:
                uploadQLock.writeLock().lock();
                uploadQ.clear();
                uploadQLock.writeLock().unlock();
                break;
        }
    }

    /**
     * @param type 根據取得需取得哪一個box Queue
     * @return 選擇的box Queue
     */
    public ArrayList<ControlBox> getBoxList(int type) {
        switch (type) {
            case GETINFO_Q_IDX:
                return getInfoQ;
            case DOWNLOAD_Q_IDX:
                return downloadQ;
            case UPLOAD_Q_IDX:
                return uploadQ;
        }
        return null;
    }

    /** The lock that guards the box queue of this type, as getBoxList gives the queue. */
    private ReadWriteLock getBoxLock(int type) {
        switch (type) {
            case GETINFO_Q_IDX:
                return getInfoQLock;
            case DOWNLOAD_Q_IDX:
                return downloadQLock;
            case UPLOAD_Q_IDX:
                return uploadQLock;
        }
        return null;
    }

    /**
     * @param index 用以決定取得第幾項ControlBox
     * @param type  根據取得需取得哪一個box Queue
     * @return 相對應項目的ControlBox
     * Get box queue by index for a specific queue
     */
    public ControlBox getBoxByIdx(int index, int type) {
        // The read lock only guards fetching the reference; the size check and get below run
        // unlocked, so a concurrent clear can make the index stale.
        ArrayList<ControlBox> box = new ArrayList<ControlBox>();
        switch (type) {
            case GETINFO_Q_IDX:
                getInfoQLock.readLock().lock();
                box = getInfoQ;
                getInfoQLock.readLock().unlock();
                break;
            case DOWNLOAD_Q_IDX:
                downloadQLock.readLock().lock();
                box = downloadQ;
                downloadQLock.readLock().unlock();
                break;
            case UPLOAD_Q_IDX:
                uploadQLock.readLock().lock();
                box = uploadQ;
                uploadQLock.readLock().unlock();
                break;
            default:
                // An unknown type leaves box null and the size check below throws
                // NullPointerException.
                box = null;
                break;
        }
        // Get item in box queue by specific index
        if (index < box.size()) {
            return box.get(index);
        } else {
            return null;
        }
    }

    /**
     * @param ip   用於比對ControlBox的ip
     * @param type 用以選擇哪個controlbox要被取出
     * @return 符合ip的Controlbox
     * Get box queue by specific ip for a specific queue
     */
    public ArrayList<ControlBox> getBoxByIp(String ip, int type) {
        ArrayList<ControlBox> controlBoxes = new ArrayList<ControlBox>();
        ArrayList<ControlBox> box = getBoxList(type);
        ReadWriteLock lock = getBoxLock(type);
        lock.readLock().lock();
        try {
            // Get item in box queue by specific ip
            for (ControlBox controlBox : box) {
                // Exact match first; otherwise each non-IP hostname is Punycode-converted so a Unicode
                // and an ASCII form of the same name still match. This comparison is case-sensitive.
                if (controlBox.getIp().equals(ip)) {
                    controlBoxes.add(controlBox);
                } else {
                    String url = controlBox.getIp();
                    if (!EthernetSettings.isIPAddress(controlBox.getIp())) {
                        PunycodeConverterWrapper wapper = new PunycodeConverterWrapper();
                        url = wapper.Convert(url);
                    }
                    String target = ip;
                    if (!EthernetSettings.isIPAddress(ip)) {
                        PunycodeConverterWrapper wapper = new PunycodeConverterWrapper();
                        target = wapper.Convert(ip);
                    }
                    if (url.equals(target)) {
                        controlBoxes.add(controlBox);
                    }
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return controlBoxes;
    }

    /**
     * @param did  用於決定相同did的ControlBox
     * @param type 決定是哪個box list
     * @return 相同did的ControlBox列表
     * Get box queue by specific did for a specfic queue
     */
    public ArrayList<ControlBox> getBoxByDid(int did, int type) {
        ArrayList<ControlBox> controlBoxes = new ArrayList<ControlBox>();
        ArrayList<ControlBox> box = getBoxList(type);
        ReadWriteLock lock = getBoxLock(type);
        // Unlike getBoxByIdx, the read lock is held here for the whole scan.
        lock.readLock().lock();
        try {
            Log.e("VK", box.toString());
            for (ControlBox controlBox : box) {
                if (controlBox.getDeviceId() == did) {
                    controlBoxes.add(controlBox);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return controlBoxes;

    }

    /**
     * @param did  device id
     * @param ip   iP address
     * @param type box list type
     * @return Controlbox Object by special did and ip or else return null
     */
    public ControlBox getBoxByDidIp(int did, String ip, int type) {
        ControlBox controlBox = null;
        ArrayList<ControlBox> box = getBoxList(type);
        ReadWriteLock lock = getBoxLock(type);
        lock.readLock().lock();
        try {
            // Get item in box queue by specific ip
            for (ControlBox controlBoxIndex : box) {
                // Matches case-insensitively on either the raw address or its Punycode form; only the
                // stored side is converted, so the ip argument must already be in the form being
                // compared.
                boolean isIpExist = (controlBoxIndex.getIp().equalsIgnoreCase(ip) || (new PunycodeConverterWrapper().Convert(controlBoxIndex.getIp())).equalsIgnoreCase(ip)) ? true : false;
                if ((controlBoxIndex.getDeviceId() == did) && isIpExist) {
                    controlBox = controlBoxIndex;
                    // Returns the first match only; later boxes with the same did and address are
                    // ignored.
                    break;
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return controlBox;
    }


}
