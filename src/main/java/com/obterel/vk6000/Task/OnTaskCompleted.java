/*
 * Callback that receives a task's string result once it finishes.
 */
package com.obterel.vk6000.Task;

public interface OnTaskCompleted
{
         void onTaskCompleted(String result);
}
