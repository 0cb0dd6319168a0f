/*
 * Holds one app's display label and its package name as plain public fields.
 */
package com.obterel.vk6000.Activities.AppSwitcher;

public class AppInfo {
    public String appName;
    public String packageName;

    public AppInfo(String name, String pName){
        appName = name;
        packageName = pName;
    }
}
