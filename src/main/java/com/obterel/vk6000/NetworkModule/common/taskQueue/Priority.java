package com.obterel.vk6000.NetworkModule.common.taskQueue;

// Priority::High is more urgent comparing to other
enum Priority {
    /**
     * Declaration order is not used for ordering, because PriorityRunnable checks for High
     * explicitly.
     */
    Normal,
    High
}
