/*
 * Key-and-object callback that appends each non-null object to the given array, ignoring the key
 * and any null.
 */
package com.pelmelix.m2sdk.data_collection.wifi.upnp

import org.json.JSONArray
import org.json.JSONObject

class SearchResultCollector(private val results: JSONArray) : (String, JSONObject?) -> Unit {
    override fun invoke(key: String, v: JSONObject?) {
        if (v != null) results.put(v)
    }
}
