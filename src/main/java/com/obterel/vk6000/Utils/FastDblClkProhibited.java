/*
 * Rejects a click that comes within 500 ms of the last accepted one, with one static timestamp
 * shared by all callers.
 */
package com.obterel.vk6000.Utils;

public class FastDblClkProhibited {

    //防止快速按钮 自定义里面去参考 而不是根据时间可以连续点击
    //判断是否为快速点击 时间间隔为500毫秒
    //true则不会执行onClick
    //false则会执行onClick

    private static long lastClickTime;
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        // A rejected click leaves lastClickTime alone, so the 500 ms window counts from the last
        // accepted click.
        if ( time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

}
