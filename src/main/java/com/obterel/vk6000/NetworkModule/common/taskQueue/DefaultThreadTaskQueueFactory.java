/*
 * Default factory; each create() returns a new, not yet started SingleThreadTaskQueue.
 */
package com.obterel.vk6000.NetworkModule.common.taskQueue;

public class DefaultThreadTaskQueueFactory implements TaskQueueFactory {
    @Override
    public TaskQueue create() {
        return new SingleThreadTaskQueue();
    }
}
