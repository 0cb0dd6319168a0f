/*
 * Groups ControlBox objects by their model name. Boxes that share a name are kept in one list in
 * insertion order, and duplicates are kept.
 */
package com.obterel.vk6000.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ModelBook {
    private Map<String,ArrayList<ControlBox> > modelMap;

    public ModelBook()
    {
        modelMap = new HashMap<String,ArrayList<ControlBox> >();
    }

    public void addModel(ControlBox box)
    {
        if(modelMap.containsKey(box.getModelName()) )
        {
            // getModelName is the grouping key, so a box whose name changes after it is added
            // stays filed under the old name.
            modelMap.get(box.getModelName()).add(box);
        }
        else
        {
            ArrayList<ControlBox> list = new ArrayList<ControlBox>();
            list.add(box);
            modelMap.put(box.getModelName(),list);
        }
    }

    public ArrayList<ControlBox> getControlBoxList(String key)
    {
        // Returns the stored list itself, so changes the caller makes show up in the book; an
        // unknown model name returns null.
        return modelMap.get(key);
    }

    public ArrayList<String> getModeList()
    {
        ArrayList<String> list = new ArrayList<String>();
        // The names come back in HashMap iteration order, which is not insertion order and not
        // sorted.
        list.addAll(modelMap.keySet());

        return list;
    }
}
