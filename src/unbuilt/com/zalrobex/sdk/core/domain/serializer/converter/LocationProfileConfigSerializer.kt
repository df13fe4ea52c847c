/*
 * Converts a LocationSettings.ProfileConfig to and from a flat Gson JsonObject, with one string
 * property per situation, such as app foreground, coverage state or activity. Serialization reads
 * each profile method and writes its value. Deserialization wraps the object in a private
 * implementation that resolves every key once, when it is constructed. Both directions use the
 * same twelve keys, so a serialized config reads back with the same profiles.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.weplansdk.LocationProfile
import com.zalrobex.weplansdk.LocationSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class LocationProfileConfigSerializer: JsonSerializer<LocationSettings.ProfileConfig>, JsonDeserializer<LocationSettings.ProfileConfig> {

    override fun serialize(
        src: LocationSettings.ProfileConfig?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // A null src produces an empty JsonObject rather than JSON null.
        return JsonObject().apply {
            src?.run {
                // The key here is "appForegroundStatus", not the method name, and deserialize
                // reads back under that same key.
                addProperty("appForegroundStatus", appForegroundProfile().getValue())
                addProperty("coverageOff", coverageOffProfile().getValue())
                addProperty("coverageLimited", coverageLimitedProfile().getValue())
                addProperty("coverageNull", coverageNullProfile().getValue())
                addProperty("onFoot", onFootProfile().getValue())
                addProperty("walking", walkingProfile().getValue())
                addProperty("running", runningProfile().getValue())
                addProperty("inVehicle", inVehicleProfile().getValue())
                addProperty("onBicycle", onBicycleProfile().getValue())
                addProperty("still", stillProfile().getValue())
                addProperty("tilting", tiltingProfile().getValue())
                addProperty("unknown", unknownProfile().getValue())
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): LocationSettings.ProfileConfig {
        // The cast needs a JSON object, so a null element or a non-object element throws before
        // any key is read.
        return JsonLocationProfileConfig(json as JsonObject)
    }

    companion object {
        /**
         * All the profiles are resolved in the property initializers. Any missing required key
         * therefore fails at construction, not later when a getter is called.
         */
        private class JsonLocationProfileConfig(json: JsonObject): LocationSettings.ProfileConfig {
            // Keys that may be missing fall back to the default config
            private val appForegroundStatus = json.get("appForegroundStatus")?.asString?.let { LocationProfile.fromValue(it) }
                ?: LocationSettings.ProfileConfig.Default.appForegroundProfile()

            private val coverageOff = json.get("coverageOff")?.asString?.let { LocationProfile.fromValue(it) }
                ?: LocationSettings.ProfileConfig.Default.coverageOffProfile()

            private val coverageLimited = json.get("coverageLimited")?.asString?.let { LocationProfile.fromValue(it) }
                ?: LocationSettings.ProfileConfig.Default.coverageLimitedProfile()

            private val coverageNull = json.get("coverageNull")?.asString?.let { LocationProfile.fromValue(it) }
                ?: LocationSettings.ProfileConfig.Default.coverageNullProfile()

            /**
             * Unlike the four keys above, these eight have no default. If a key is absent,
             * json.get returns null and .asString throws. For example, input holding only the
             * eight activity keys still deserializes, with the foreground and coverage profiles
             * taken from Default. Input that lacks "onFoot" fails here.
             */
            private val onFoot = LocationProfile.fromValue(json.get("onFoot").asString)
            private val walking = LocationProfile.fromValue(json.get("walking").asString)
            private val running = LocationProfile.fromValue(json.get("running").asString)
            private val inVehicle = LocationProfile.fromValue(json.get("inVehicle").asString)
            private val onBicycle = LocationProfile.fromValue(json.get("onBicycle").asString)
            private val still = LocationProfile.fromValue(json.get("still").asString)
            private val tilting = LocationProfile.fromValue(json.get("tilting").asString)
            private val unknown = LocationProfile.fromValue(json.get("unknown").asString)

            /**
             * Each getter returns the value fixed at construction, so repeated calls do no JSON
             * work.
             */
            override fun appForegroundProfile(): LocationProfile = appForegroundStatus
            override fun coverageOffProfile(): LocationProfile = coverageOff
            override fun coverageLimitedProfile(): LocationProfile = coverageLimited
            override fun coverageNullProfile(): LocationProfile = coverageNull
            override fun onFootProfile(): LocationProfile = onFoot
            override fun walkingProfile(): LocationProfile = walking
            override fun runningProfile(): LocationProfile = running
            override fun inVehicleProfile(): LocationProfile = inVehicle
            override fun onBicycleProfile(): LocationProfile = onBicycle
            override fun stillProfile(): LocationProfile = still
            override fun tiltingProfile(): LocationProfile = tilting
            override fun unknownProfile(): LocationProfile = unknown
        }
    }
}
