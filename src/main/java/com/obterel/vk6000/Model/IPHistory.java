/*
 * Keeps one process-wide list of strings and saves it to a file named IP_HISTORY in the
 * application's files directory. getInstance loads the file the first time it finds no list. After
 * that, getHistory returns that same live list, which callers edit and writeHistory saves. The
 * file holds an int count followed by that many serialized strings, and loadHistory reads that
 * layout back.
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

public class IPHistory {
    /**
     * The instance is built eagerly, but the list is static, so setHistory replaces it for every
     * holder of the instance.
     */
    private static IPHistory instance = new IPHistory();
    private static ArrayList<String> history = null;
    private static final String IP_HISTORY = "IP_HISTORY";

    private IPHistory(){};

    public static IPHistory getInstance()
    {
        // A null list is the only thing that triggers a load, so after setHistory(null) the next
        // getInstance rereads the file.
        if(history == null)
        {
            instance.loadHistory();
        }

        return instance;
    }

    public ArrayList<String> getHistory() {
        return history;
    }

    public void setHistory(ArrayList<String> history) {
        IPHistory.history = history;
    }

    public void writeHistory()
    {
        String filename = IP_HISTORY;

        //删除文件
        File file = new File(MainApplication.getContext().getFilesDir(), filename);
        // Because the old file is removed first, a failure to open the new stream leaves no file
        // at all, and the next load then yields an empty list.
        if (file.exists())
            file.delete();

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            // The count goes first so loadHistory knows how many strings to read; for example,
            // ["a","b"] is written as 2, "a", "b".
            oos.writeInt(history.size());

            for (String info : history){
                oos.writeObject(info);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // oos is still null if opening the stream failed, so flush and close are skipped
                // then, while the device sync is still reached.
                if (oos != null) {
                    oos.flush();
                    oos.close();
                }
                // The sync also runs after a write error that happened once the stream was open,
                // because it sits in finally.
                MainApplication.runSyncForVKDevice();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void loadHistory()
    {
        // The list is replaced before reading, so a missing file gives an empty list, and a read
        // error keeps only the strings read before it.
        history = new ArrayList<>();

        String filename = IP_HISTORY;

        File file = new File(MainApplication.getContext().getFilesDir(), filename);

        if (file.exists()) {

            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                int size = ois.readInt();

                for (int i = 0; i < size; i++) {
                    String checkItem = (String) ois.readObject();
                    history.add(checkItem);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    // the stream stays null when the file cannot be opened or has no header
                    if (ois != null)
                        ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
