/*
 * Four lifecycle states of a controller, two steady and two transitional.
 */
package com.obterel.vk6000.NetworkModule.common;

public enum ControllerState {
    Stopped,
    Stopping,
    Started,
    Starting
}
