/*
 * Collects org search options through chained calls, each returning this, and serializes them with
 * toJson. The defaults ask for names and leaves, filter out no type, start at index 0 and set no
 * result limit.
 */
package com.lanvilio.common.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of an org tree search, handed to the engine as JSON by toJson().
 */
public class SearchExtParams {
    private boolean getName = true;
    private boolean getLeaves = true;
    /**
     * Final, so only its contents change. addFilterOutType does not check for duplicates, so
     * adding "staff" twice sends it twice.
     */
    private final List<String> filterOutTypes = new ArrayList<>();
    private int searchIndex;
    private int searchResultCount;

    public SearchExtParams disableGetName() {
        getName = false;
        return this;
    }

    public SearchExtParams disableGetLeaves() {
        getLeaves = false;
        return this;
    }

    /** A node type left out of the results: "staff", "device", "vmr", "thirdparty". */
    public SearchExtParams addFilterOutType(String type) {
        filterOutTypes.add(type);
        return this;
    }

    public SearchExtParams setSearchIndex(int index) {
        searchIndex = index;
        return this;
    }

    /** 0: no limit. */
    public SearchExtParams setSearchResultCount(int count) {
        searchResultCount = count;
        return this;
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("getName", getName);
            json.put("getLeaves", getLeaves);
            // A list holding "staff" and "vmr" becomes ["staff","vmr"]; an empty list becomes [].
            json.put("filterOutType", new JSONArray(filterOutTypes));
            json.put("searchIndex", searchIndex);
            json.put("searchResultCount", searchResultCount);
            // With the defaults, the output carries getName true, getLeaves true, an empty
            // filterOutType, and 0 for both searchIndex and searchResultCount. Key order may vary.
            return json.toString();
        } catch (JSONException e) {
            // The caller gets an object with no options instead of an exception.
            return "{}";
        }
    }
}
