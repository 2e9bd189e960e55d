/*
 * Converts org.json containers into plain Java collections one level deep; nested JSON values stay
 * as their JSON objects.
 */
package com.drasator.license.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONMethods {
    public static List<Object> toList(JSONArray theArray) {
        List<Object> aList = Lists.newArrayList();
        try {
            for (int i = 0; i < theArray.length(); i++) {
                aList.add(theArray.get(i));
            }
            return aList;
        } catch (JSONException e) {
            return Lists.newArrayList();
        }
    }

    public static Map<String, Object> toMap(JSONObject theObject) {
        Map<String, Object> aMap = Maps.newHashMap();
        try {
            Iterator aIterator = theObject.keys();
            while (aIterator.hasNext()) {
                Object aKey = aIterator.next();
                // Keys are turned into strings, and each value is fetched by that string key.
                aMap.put(aKey.toString(), theObject.get(aKey.toString()));
            }
            return aMap;
        } catch (JSONException e) {
            // As in toList, any failure yields an empty map.
            return Maps.newHashMap();
        }
    }

}
