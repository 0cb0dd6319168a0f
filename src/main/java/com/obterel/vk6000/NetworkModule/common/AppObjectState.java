package com.obterel.vk6000.NetworkModule.common;

/**
 * The state of an object on APP view.
 */
public enum AppObjectState {
    /**
     * State values are reported per API name through SessionListener.onViewerObjectStateChanged.
     */
    On,
    Off,  // this APP object is not on viewer session object list
    NoImage  // this APP object does not have small image
}
