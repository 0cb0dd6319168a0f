/*
 * Stand-in for libaums (USB mass storage; not served by the registries this build reaches), with
 * only the members AdvanceSettingFragment calls. A "device" is a removable storage volume that the
 * system has mounted (how Android itself presents a USB stick); its one partition is that
 * volume, and files are read and written through java.io.
 */
package me.jahnen.libaums.core.partition;

import me.jahnen.libaums.core.fs.FileSystem;

public class Partition {
    private final FileSystem mFileSystem;

    public Partition(FileSystem fileSystem) {
        mFileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return mFileSystem;
    }
}
