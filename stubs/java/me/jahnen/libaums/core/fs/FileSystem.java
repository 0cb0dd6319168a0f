/*
 * Stand-in for libaums (USB mass storage; not served by the registries this build reaches), with
 * only the members AdvanceSettingFragment calls. A "device" is a removable storage volume that the
 * system has mounted (how Android itself presents a USB stick); its one partition is that
 * volume, and files are read and written through java.io.
 */
package me.jahnen.libaums.core.fs;

import android.os.StatFs;

import java.io.File;

public class FileSystem {
    private final File mRoot;

    public FileSystem(File root) {
        mRoot = root;
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(mRoot);
    }

    public long getCapacity() {
        return mRoot.getTotalSpace();
    }

    public long getOccupiedSpace() {
        return mRoot.getTotalSpace() - mRoot.getFreeSpace();
    }

    public long getFreeSpace() {
        return mRoot.getFreeSpace();
    }

    public int getChunkSize() {
        return (int) new StatFs(mRoot.getPath()).getBlockSizeLong();
    }
}
