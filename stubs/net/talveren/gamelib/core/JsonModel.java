// Replacement of the maker's game library SDK (core), which cannot be had: the base of the
// models that keep the JSON the server would send and give it back from toString().
package net.talveren.gamelib.core;

import java.util.Map;

import org.json.JSONObject;

public class JsonModel {

    protected final JSONObject mJson;

    public JsonModel(JSONObject json) {
        mJson = json;
    }

    public JsonModel(Map<String, ?> fields) {
        this(new JSONObject(fields));
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
