/*
 * Pairs an app's label and package name with a flag that says whether that app is shown.
 */
package com.obterel.vk6000.Activities.AppSwitcher;

public class AppInfoView {
    public String appName;
    public String packageName;
    public boolean bVisible;

    public AppInfoView(String name, String pName, boolean _bVisible){
        appName = name;
        packageName = pName;
        bVisible = _bVisible;
    }
}
