/*
 * Abstracts queue creation so RestartController can be given another TaskQueue implementation.
 */
package com.obterel.vk6000.NetworkModule.common.taskQueue;

public interface TaskQueueFactory {
    TaskQueue create();
}
