package com.dalvitro.mobile_sdk.extensions;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class TextNormalizer {
    public static final Regex NON_PRINTABLE_PATTERN = new Regex("[^\\u0009\\u0020-\\u007E\\u0080-\\u00FF]");
    public static final Regex COMBINING_MARKS_PATTERN = new Regex("\\p{InCombiningDiacriticalMarks}+");

    public static HashMap<String, String> normalizeValues(LinkedHashMap<String, String> labeledItemsMap) {

        HashMap<String, String> updated = new HashMap();
        Iterator<Map.Entry<String, String>> iterator = labeledItemsMap.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, String> currentItem = iterator.next();
            String label = currentItem.getKey();
            String dataValue = currentItem.getValue();


            // Updating data value in 3 steps:
            // 1. Decomposing characters into base letters and combining marks (NFD)
            // 2. Removing the combining diacritical marks
            // 3. Replacing characters outside tab, printable ASCII and Latin-1 by space
            dataValue = Normalizer.normalize(dataValue, Normalizer.Form.NFD);
            dataValue = COMBINING_MARKS_PATTERN.replace(dataValue, "");
            dataValue = NON_PRINTABLE_PATTERN.replace(dataValue, " ");

            updated.put(label, StringsKt.trim(dataValue).toString());
        }
        return updated;
    }
}
