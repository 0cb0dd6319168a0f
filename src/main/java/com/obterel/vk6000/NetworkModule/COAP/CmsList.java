/*
 * Keeps an ordered, mutable list of CmsData and matches entries on different fields depending on
 * the method. Removal by id stops after the first match in one overload but removes every match in
 * the other. Removal and lookup by IPv4 address act on every match. addCms skips duplicates by MAC
 * address, while contain and addRetryCms compare IPv4 addresses. parse replaces the contents from
 * a JSON array, and toJsonString writes the same shape back.
 */
package com.obterel.vk6000.NetworkModule.COAP;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//List<CMS Seetting Data>

public class CmsList {
    private ArrayList<CmsData> cms = new ArrayList<>();

    /**
     * Returns the internal list itself, so callers' edits change this object.
     */
    public ArrayList<CmsData> getCmsList(){
        return cms;
    }

    public void setCmsList(ArrayList<CmsData> data)
    {
        cms = data;
    }

    /**
     * ArrayList.set throws IndexOutOfBoundsException unless index is from 0 to size - 1.
     */
    public void replaceCms(int index,CmsData data)
    {
        cms.set(index,data);
    }
    /**
     * Removes every entry with the same id. Removing through the iterator avoids
     * ConcurrentModificationException.
     */
    public void removeCms(CmsData data)
    {
        Iterator<CmsData> iter = cms.iterator();
        for ( ; iter.hasNext();) {
            CmsData item = iter.next();
            if (item.getId().equals(data.getId())) {
                iter.remove();
            }
        }
    }
    /**
     * Logs the whole list, then removes every entry whose IPv4 address matches.
     */
    public void removeRetryCms(String ip4)
    {
        Log.e("VK", cms+"");
        Iterator<CmsData> iter = cms.iterator();
        for ( ; iter.hasNext();) {
            CmsData item = iter.next();
            if (item.getIp4Addr().equals(ip4)) {
                iter.remove();
            }
        }
    }
    /**
     * Removes only the first entry with this id. Returns 0 when one was removed and -1 when none
     * matched.
     */
    public int removeCms(String id)
    {
        Iterator<CmsData> iter = cms.iterator();
        for ( ; iter.hasNext();) {
            CmsData item = iter.next();
            if (item.getId().equals(id)) {
                iter.remove();
                return 0;
            }
        }
        return -1;
    }

    public void removeCmsByIp(String ip4)
    {
        Iterator<CmsData> iter = cms.iterator();
        for ( ; iter.hasNext();) {
            CmsData item = iter.next();
            if (item.getIp4Addr().equals(ip4)) {
                iter.remove();
            }
        }
    }

    /**
     * Compares IPv4 addresses only; id and MAC address are not checked.
     */
    public boolean contain(CmsData data)
    {
        boolean exist = false;
        for ( CmsData cms_data:cms)
        {
            if(cms_data.getIp4Addr().equals(data.getIp4Addr())) {
                exist  = true;
                break;
            }
        }
        return exist;
    }

    /**
     * An entry whose MAC address is already present is dropped without notice, and the existing
     * entry is kept even if its IPv4 address differs.
     */
    public void addCms(CmsData data)
    {

        boolean exist  = false;

        for ( CmsData cms_data:cms)
        {
            if(cms_data.getMacAddr().equals(data.getMacAddr())) {
                exist  = true;
                break;
            }
        }
        if(exist == false)
            cms.add(data);
    }

    /**
     * Null is ignored. When the IPv4 address is already present, the first entry wins.
     */
    public void addRetryCms(CmsData data)
    {
        if (data == null)
            return;

        boolean exist  = false;

        for ( CmsData cms_data:cms)
        {
            if(cms_data.getIp4Addr().equals(data.getIp4Addr())) {
                exist  = true;
                break;
            }
        }
        if(exist == false) {
            cms.add(data);
            Log.d("CoapHandler","Add retry item:"+data.toString());
        }
    }

    /**
     * Returns the first entry with this id, or null when none matches.
     */
    public CmsData getCmsData(String id)
    {
        CmsData ptr = null;
        for ( CmsData cms_data:cms)
        {
            if(cms_data.getId().equals(id))
                return cms_data;
        }
        return ptr;
    }
    /**
     * Clears the list first, so malformed input leaves only the elements parsed before the
     * failure. Each element goes through CmsData.parse, so missing keys keep their defaults. For
     * example, [{"id":"a"},{"id":"b"}] gives two entries with empty addresses and port 0.
     */
    public void parse(String data)
    {
        cms.clear();
        try {
            JSONArray jsonarray = new JSONArray(data);
            for(int i =0 ;i<jsonarray.length();i++)
            {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                CmsData cmsdata = new CmsData();
                cmsdata.parse(jsonobject.toString());
                cms.add(cmsdata);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String toJsonString() throws JSONException
    {
        JSONArray jsonArray = new JSONArray();
        for(CmsData data:cms)
        {
            jsonArray.put(data.toJsonObject());
        }

        return jsonArray.toString();
    }

    /**
     * Entries are joined with no separator.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (CmsData cmsData : cms)
        {
            buffer.append(cmsData.toString());
        }
        return buffer.toString();
    }
}
