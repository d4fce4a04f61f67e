/*
 * Converts maps for request building: toStringMap turns object values into strings, and
 * urlEncodeMap percent-encodes entries as UTF-8.
 */
package com.alibaba.analytics.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapUtil {

    public static Map<String, String> toStringMap(Map<String, Object> paramMap) {
        // Both a null and an empty map return null rather than an empty map.
        if (paramMap == null) {
            return null;
        }

        Map<String, String> retMap = new HashMap<String, String>();
        if (paramMap != null && paramMap.size() > 0) {
            Set<String> keys = paramMap.keySet();
            Iterator<String> iterator = keys.iterator();
            if (iterator == null) {
                return null;
            }
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Null keys are dropped; values are converted by
                // StringUtils.convertObjectToString.
                String value = StringUtils.convertObjectToString(paramMap.get(key));
                if (key != null) {
                    retMap.put(key, value);
                }
            }
        } else {
            return null;
        }
        return retMap;
    }

    public static Map<String, String> urlEncodeMap(Map<String, String> oldMap) {
        if (oldMap == null) {
            return oldMap;
        }
        Map<String, String> newMap = new HashMap<String, String>();
        Set<String> keySetold = oldMap.keySet();
        Iterator<String> ito = keySetold.iterator();
        while (ito.hasNext()) {
            String key = ito.next();
            // instanceof is false for null, so this skips null keys.
            if (!(key instanceof String)) {
                continue;
            }
            String value = oldMap.get(key);
            // Entries with an empty key or value are dropped instead of encoded.
            if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
                continue;
            }
            try {
                // URLEncoder uses form encoding, so {"a b": "x&y"} becomes {"a+b": "x%26y"}.
                key = URLEncoder.encode(key, "UTF-8");
                value = URLEncoder.encode(value, "UTF-8");
                newMap.put(key, value);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        return newMap;
    }
}
