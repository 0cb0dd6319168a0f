/*
 * Stand-in for libaums (USB mass storage; not served by the registries this build reaches), with
 * only the members AdvanceSettingFragment calls. A "device" is a removable storage volume that the
 * system has mounted (how Android itself presents a USB stick); its one partition is that
 * volume, and files are read and written through java.io.
 */
package me.jahnen.libaums.core.fs;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class UsbFileOutputStream extends FileOutputStream {
    public UsbFileOutputStream(UsbFile file) throws FileNotFoundException {
        super(file.mFile);
    }
}
