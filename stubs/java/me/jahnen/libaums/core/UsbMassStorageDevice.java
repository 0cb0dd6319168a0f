/*
 * Stand-in for libaums (USB mass storage; not served by the registries this build reaches), with
 * only the members AdvanceSettingFragment calls. A "device" is a removable storage volume that the
 * system has mounted (how Android itself presents a USB stick); its one partition is that
 * volume, and files are read and written through java.io.
 */
package me.jahnen.libaums.core;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.partition.Partition;

public class UsbMassStorageDevice {
    private final File mRoot;
    private List<Partition> mPartitions = Collections.emptyList();

    private UsbMassStorageDevice(File root) {
        mRoot = root;
    }

    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        List<UsbMassStorageDevice> devices = new ArrayList<>();
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        if (storageManager != null) {
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && dir != null)
                    devices.add(new UsbMassStorageDevice(dir));
            }
        }
        return devices.toArray(new UsbMassStorageDevice[0]);
    }

    public void init() throws IOException {
        if (!mRoot.isDirectory())
            throw new IOException("storage not mounted: " + mRoot);
        mPartitions = Collections.singletonList(new Partition(new FileSystem(mRoot)));
    }

    public List<Partition> getPartitions() {
        return mPartitions;
    }

    /**
     * Releases only the partition list; libaums also closes the USB connection here.
     */
    public void close() {
        mPartitions = Collections.emptyList();
    }
}
