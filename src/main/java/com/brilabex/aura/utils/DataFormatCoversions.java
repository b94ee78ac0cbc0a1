package com.brilabex.aura.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class DataFormatCoversions {

    /**
     * {"a":1,"Sec":{"b":"x"}} gives "a=1\n[Sec]\nb=x\n": plain values first, then one section per
     * object. Invalid JSON gives "".
     */
    public static String jsonToIniFile(String json) {
        StringBuilder plain = new StringBuilder();
        StringBuilder sections = new StringBuilder();
        try {
            JSONObject root = new JSONObject(json);
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = root.get(key);
                if (value instanceof JSONObject) {
                    JSONObject section = (JSONObject) value;
                    sections.append('[').append(key).append("]\n");
                    for (Iterator<String> names = section.keys(); names.hasNext(); ) {
                        String name = names.next();
                        sections.append(name).append('=').append(section.get(name)).append('\n');
                    }
                } else {
                    plain.append(key).append('=').append(value).append('\n');
                }
            }
        } catch (JSONException e) {
            return "";
        }
        return plain.append(sections).toString();
    }
}
