/*
 * Turns a JSON response string into BlockInfo. First the top-level object is tried; if that fails,
 * a depth-first search looks for a nested "pxResponse" object. A BlockInfo counts only when its
 * constructor succeeds and getAction is non-null. Invalid JSON returns null, and so does a
 * response where neither attempt yields an action.
 */
package com.dalvitro.mobile_sdk.business_logic;

import com.dalvitro.mobile_sdk.block.BlockInfo;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BlockResponseParser {
    // Searches nested objects and arrays for a "pxResponse" object, at most 10 levels deep.
    public static JSONObject findPxResponse(JSONObject json, int depth) {
        // Called with depth 0 from parseBlockResponse, so objects nested 10 levels down are never
        // examined.
        if (depth >= 10) {
            return null;
        }
        // A "pxResponse" key whose value is not an object is passed over, and the search goes on
        // into the children.
        if (json.has("pxResponse")) {
            JSONObject pxResponse = json.optJSONObject("pxResponse");
            if (pxResponse != null) {
                return pxResponse;
            }
        }
        // The first match in key iteration order wins; later matches are never seen.
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            Object instance = json.opt(iterator.next());
            if (instance instanceof JSONObject) {
                JSONObject found = findPxResponse((JSONObject) instance, depth + 1);
                if (found != null) {
                    return found;
                }
                continue;
            }
            if (instance instanceof JSONArray) {
                JSONArray array = (JSONArray) instance;
                int length = array.length();
                // Only object elements are searched, so an array nested directly inside an array
                // is skipped.
                for (int index = 0; index < length; index++) {
                    Object element = array.opt(index);
                    if (element instanceof JSONObject) {
                        JSONObject found = findPxResponse((JSONObject) element, depth + 1);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static BlockInfo parseBlockResponse(String response) {
        Objects.requireNonNull(response);
        JSONObject json;
        try {
            // Malformed JSON returns null rather than throwing.
            json = new JSONObject(response);
        } catch (Exception e) {
            return null;
        }
        BlockInfo blockInfo;
        try {
            blockInfo = new BlockInfo(json);
            if (blockInfo.getAction() == null) {
                blockInfo = null;
            }
        } catch (Exception e) {
            blockInfo = null;
        }
        if (blockInfo != null) {
            return blockInfo;
        }
        // The search starts at the root, so a top-level "pxResponse" object is found first.
        JSONObject pxResponse = findPxResponse(json, 0);
        if (pxResponse != null) {
            BlockInfo nestedBlockInfo;
            try {
                nestedBlockInfo = new BlockInfo(pxResponse);
                if (nestedBlockInfo.getAction() == null) {
                    nestedBlockInfo = null;
                }
            } catch (Exception e) {
                nestedBlockInfo = null;
            }
            if (nestedBlockInfo != null) {
                return nestedBlockInfo;
            }
        }
        return null;
    }
}
