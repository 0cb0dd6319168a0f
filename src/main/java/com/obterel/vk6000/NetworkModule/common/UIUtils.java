/*
 * Looks up video buttons on the application's current page whose object id matches one of the
 * given addresses.
 */
package com.obterel.vk6000.NetworkModule.common;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Model.ObjectBook.UIButtonVideo;

import java.util.ArrayList;
import java.util.List;

public class UIUtils {
    public static List<UIButtonVideo> findMainPageVideoButtons(List<String> videoAddresses) {
        List<UIButtonVideo> dict = getMainPageVideoButtons();
        return findVideoButtons(dict, videoAddresses);
    }

    /**
     * Keeps the order of videoButtons; a button is added once per matching address, so duplicate
     * addresses give duplicate entries. Example: addresses [a, a] and one button with id a yields
     * two entries.
     */
    public static List<UIButtonVideo> findVideoButtons(List<UIButtonVideo> videoButtons, List<String> addresses) {
        List<UIButtonVideo> ret = new ArrayList<>();
        for (UIButtonVideo btn: videoButtons) {
            for (String addr: addresses) {
                if (addr.equals(btn.getObjId())) ret.add(btn);
            }
        }
        return ret;
    }

    /**
     * return current page's ObjectBook::btnVideoObjects, or an empty list
     */
    public static List<UIButtonVideo> getMainPageVideoButtons() {
        // No copy is made here; when there is no current page or the page has no list, a new empty
        // list is returned instead of null.
        List<UIButtonVideo> ret = new ArrayList<>();
        if (MainApplication.getCurrentPage() == null) {
            return ret;
        }

        List<UIButtonVideo> uiButtonVideos = MainApplication.getCurrentPage().getObjectBook().getBtnVideoObjects();
        if (uiButtonVideos != null) ret = uiButtonVideos;
        return ret;
    }
}
