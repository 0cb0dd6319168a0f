/*
 * Keeps every box's downloaded viewer list in a shared static list and saves it to a file named
 * VIEWER_MAP in the app's files directory. saveViewerListToFile writes a count and then each box
 * object; loadViewerListFromFile clears the list and reads that same layout back, so the two must
 * stay in step. deleteViewer removes viewer entries and their files, drops boxes left with no
 * viewers, then saves.
 */
package com.obterel.vk6000.Model;

import com.obterel.vk6000.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Keeps the downloaded viewer list of each box and saves it to local storage.
 */
public class DownloadViewerBook {
    private static DownloadViewerBook ourInstance = new DownloadViewerBook();
    private static final String VIEWER_MAP = "VIEWER_MAP";
    /**
     * The list is public and static, so the instance methods and the static loader all share one
     * list.
     */
    public static ArrayList<DownloadBoxInfo> boxList = new ArrayList<DownloadBoxInfo>();

    public static synchronized DownloadViewerBook getInstance() {
        if (ourInstance == null)
            ourInstance = new DownloadViewerBook();
        return ourInstance;
    }

    private DownloadViewerBook() {
    }

    /**
     * Scans every box without stopping, so with duplicate keys the last matching box decides, even
     * when that box returns null.
     */
    public ViewerInfo getViewerInfo(String boxKey, String viewPath) {
        ViewerInfo viewerInfo = null;
        for (DownloadBoxInfo box : boxList) {
            if (boxKey.equals(box.getBoxKey())) {
                viewerInfo = box.getViewerinfo(viewPath);
            }
        }
        return viewerInfo;
    }

    public DownloadBoxInfo getBoxInfo(String boxKey) {
        for (DownloadBoxInfo box : boxList) {
            if (box.getBoxKey().equals(boxKey))
                return box;
        }
        return null;
    }

    /**
     * Remove the viewer info in boxes and delete the viewer files in local.
     *
     * @param viewerInfos
     * @throws IOException
     */
    public void deleteViewer(ArrayList<ViewerInfo> viewerInfos) throws IOException {
        //Update viewer info
        ArrayList<Integer> removeBox = new ArrayList<Integer>();
        // For each box, each requested viewer found in that box has its file deleted and its entry
        // removed; if that empties the box, the folder containing the file is deleted too.
        for (int iBI = 0; iBI < boxList.size(); iBI++) {
            ArrayList<ViewerInfo> list = boxList.get(iBI).getViewerInfos();
            for (ViewerInfo viewerInfo : viewerInfos) {
                // Entries with a null path are skipped and stay in the box.
                if (viewerInfo.getViewerPath() != null) {
                    File deleteFile = new File(viewerInfo.getViewerPath());
                    if (list.contains(viewerInfo)) {
                        deleteViewerFile(deleteFile);
                        list.remove(viewerInfo);
                        if (list.isEmpty()) {
                            File parentDirectory = deleteFile.getParentFile();
                            if (parentDirectory.isDirectory())
                                deleteViewerFile(parentDirectory);
                        }
                    }
                }
            }
            // Boxes that are empty after the loop are recorded as well, including boxes that were
            // empty to begin with; indexes are collected in ascending order.
            if (list.isEmpty())
                removeBox.add(iBI);
        }
        //Delete the no viewer box, highest index first so the other indexes stay valid
        while (!removeBox.isEmpty()) {
            // The int cast selects remove by index rather than remove by object. With indexes [0,
            // 2], index 2 is removed first and then 0.
            boxList.remove((int) removeBox.get(removeBox.size() - 1));
            removeBox.remove(removeBox.size() - 1);
        }
        saveViewerListToFile();
    }

    /**
     * Deletes children before the folder, since File.delete does not remove a non-empty folder;
     * the results of delete are ignored.
     */
    public void deleteViewerFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteViewerFile(child);
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    public void saveViewerListToFile() throws IOException {
        DownloadViewerBook.getInstance();

        // Any existing file is deleted and then rewritten from the whole current list.
        File boxListFile = new File(MainApplication.getContext().getFilesDir(), VIEWER_MAP);
        if (boxListFile.exists())
            boxListFile.delete();
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(boxListFile));
            // The count comes first so the loader knows how many box objects to read.
            output.writeInt(boxList.size());
            for (DownloadBoxInfo box : boxList) {
                output.writeObject(box);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // An IOException while writing is only printed; if the stream was opened it is still
            // flushed and closed, and then the device sync runs.
            if (output != null) {
                output.flush();
                output.close();
                MainApplication.runSyncForVKDevice();
            }
        }
    }

    public static void loadViewerListFromFile() throws IOException {
        DownloadViewerBook book = DownloadViewerBook.getInstance();
        // Clearing before the read means a missing or unreadable file leaves the list empty,
        // because the IOException from opening it is caught and printed.
        book.boxList.clear();
        File boxListFile = new File(MainApplication.getContext().getFilesDir(), VIEWER_MAP);
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(boxListFile));
            int count = input.readInt();
            for (int iBox = 0; iBox < count; iBox++) {
                DownloadBoxInfo box = (DownloadBoxInfo) input.readObject();
                book.boxList.add(box);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (input != null)
                input.close();
        }
    }
}
