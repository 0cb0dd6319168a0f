package com.obterel.vk6000.Utils.Compatibility;

/**
 * Inclusive range of compatibility table entries the device fails, filled by the native check. A
 * negative begin means no entry fails.
 */
public class CMPT_Info_Fail_Range {
    private int begin = -1;
    private int end = -1;

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
