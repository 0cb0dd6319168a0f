/*
 * Holds header values as public fields with matching getters and setters. The constructor gives
 * each Point field a fresh (0,0) instance and both strings an empty value, so these can be read
 * before any setter runs. checksum and structureVer stay null until set, and bChecksum starts
 * false. Setters store the reference they are given, so a caller that later changes a passed array
 * or Point also changes this header.
 */
package com.obterel.vk6000.Module;

import android.graphics.Point;

public class HeaderInfo {
    /**
     * Null until setChecksum is called; setbChecksum sets the flag below without touching these
     * bytes.
     */
    public byte[] checksum;
    public boolean bChecksum;
    public byte[] structureVer;
    public String apVersion;
    public String guiChecksum;
    /**
     * Each of these four Points holds two ints filled in by the code that reads the header, and
     * all four start at (0,0).
     */
    public Point sectorMap;
    public Point compatibilityMap;
    public Point scrambleKeyMap;
    public Point scrambleDataMap;

    public HeaderInfo(){
        sectorMap = new Point();
        compatibilityMap = new Point();
        scrambleKeyMap = new Point();
        scrambleDataMap = new Point();
        apVersion = "";
        guiChecksum = "";
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }

    public boolean isbChecksum() {
        return bChecksum;
    }

    public void setbChecksum(boolean bChecksum) {
        this.bChecksum = bChecksum;
    }

    public byte[] getStructureVer() {
        return structureVer;
    }

    public void setStructureVer(byte[] structureVer) {
        this.structureVer = structureVer;
    }

    public String getApVersion() {
        return apVersion;
    }

    public void setApVersion(String apVersion) {
        this.apVersion = apVersion;
    }

    public String getGuiChecksum() {
        return guiChecksum;
    }

    public void setGuiChecksum(String guiChecksum) {
        this.guiChecksum = guiChecksum;
    }

    public Point getSectorMap() {
        return sectorMap;
    }

    public void setSectorMap(Point sectorMap) {
        this.sectorMap = sectorMap;
    }

    public Point getCompatibilityMap() {
        return compatibilityMap;
    }

    public void setCompatibilityMap(Point compatibilityMap) {
        this.compatibilityMap = compatibilityMap;
    }

    public Point getScrambleKeyMap() {
        return scrambleKeyMap;
    }

    public void setScrambleKeyMap(Point scrambleKeyMap) {
        this.scrambleKeyMap = scrambleKeyMap;
    }

    public Point getScrambleDataMap() {
        return scrambleDataMap;
    }

    public void setScrambleDataMap(Point scrambleDataMap) {
        this.scrambleDataMap = scrambleDataMap;
    }
}
