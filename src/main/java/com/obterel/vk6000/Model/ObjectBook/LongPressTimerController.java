/*
 * Declares the timer hooks an implementer supplies for long presses: send a command with a press
 * time, create, kill and clear state.
 */
package com.obterel.vk6000.Model.ObjectBook;

public interface LongPressTimerController {
    void sendCommand(int pressTime);
    void createTimer();
    void killTimer();
    void clearState();
}
