/*
 * Walks a JSON array one object at a time. The array is either given directly or taken from a JSON
 * object under "class_page", falling back to "class_carousel" when the first key is absent. The
 * instance is both Iterable and its own Iterator, so it can be looped over only once. A null or
 * missing array makes hasNext false from the start.
 */
package com.pelvarel.api.classes;

import com.pelvarel.utils.StitcherLogger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObjectIterator implements Iterator<JSONObject>, Iterable<JSONObject> {
    private static final String TAG = JsonObjectIterator.class.getSimpleName();
    private JSONArray items = null;
    private int index = 0;

    public JsonObjectIterator(JSONObject jsonObject) {
        if (jsonObject != null) {
            String key = "class_page";
            if (!jsonObject.has(key)) {
                key = "class_carousel";
            }
            items = jsonObject.optJSONArray(key);
        }
    }

    public JsonObjectIterator(JSONArray jsonArray) {
        items = jsonArray;
    }

    public JSONObject nextObject() {
        try {
            // index moves forward before the read, so an element that is not an object is logged,
            // returned as null and passed over on the next call.
            return items.getJSONObject(index++);

        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        return ((items != null) && (items.length() > index));
    }

    @Override
    public Iterator<JSONObject> iterator() {
        return this;
    }

    @Override
    public JSONObject next() {
        return nextObject();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(getClass().getName() + " does not support iterator remove()");
    }
}
