/*
 * Callbacks for a session's open, close and error events, plus object-state and image updates.
 */
package com.obterel.vk6000.NetworkModule.common;

import android.graphics.Bitmap;

import java.util.List;

public interface SessionListener {
    void onSessionOpen();
    void onSessionClosed();
    void onSessionError();
    void onViewerObjectStateChanged(String apiName, AppObjectState state);
    void onImage(List<String> smallImgUrls, Bitmap bitmap);
}
