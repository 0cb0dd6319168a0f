/*
 * Stand-in for libaums (USB mass storage; not served by the registries this build reaches), with
 * only the members AdvanceSettingFragment calls. A "device" is a removable storage volume that the
 * system has mounted (how Android itself presents a USB stick); its one partition is that
 * volume, and files are read and written through java.io.
 */
package me.jahnen.libaums.core.fs;

import java.io.File;
import java.io.IOException;

public class UsbFile {
    final File mFile;

    UsbFile(File file) {
        mFile = file;
    }

    public String getName() {
        return mFile.getName();
    }

    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    public long getLength() {
        return mFile.length();
    }

    public UsbFile[] listFiles() throws IOException {
        File[] files = mFile.listFiles();
        // A plain file gives IOException here; libaums throws UnsupportedOperationException for
        // it.
        if (files == null)
            throw new IOException("cannot list " + mFile);
        UsbFile[] result = new UsbFile[files.length];
        for (int i = 0; i < files.length; i++)
            result[i] = new UsbFile(files[i]);
        return result;
    }

    public UsbFile createFile(String name) throws IOException {
        File file = new File(mFile, name);
        if (!file.createNewFile())
            throw new IOException("cannot create " + file);
        return new UsbFile(file);
    }

    public void delete() throws IOException {
        if (!mFile.delete())
            throw new IOException("cannot delete " + mFile);
    }
}
