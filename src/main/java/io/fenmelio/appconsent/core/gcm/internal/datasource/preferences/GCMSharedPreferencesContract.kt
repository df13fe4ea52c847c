/*
 * Declares storage for the four consent flags: a setter for each flag, a bulk updateAll that takes
 * a map from key to flag, nullable getters, and clearData to drop the stored values.
 */
package io.fenmelio.appconsent.core.gcm.internal.datasource.preferences

interface GCMSharedPreferencesContract {
    fun clearData()
    fun updateAnalyticsStorage(isAnalyticsStorageGranted: Boolean)
    fun updateAdvertisingStorage(isAdvertisingStorageGranted: Boolean)
    fun updateAdvertisingUserData(isAdvertisingUserDataGranted: Boolean)
    fun updateAdvertisingPersonalization(isAdvertisingPersonalizationGranted: Boolean)
    fun updateAll(values: Map<String, Boolean>)
    fun getAnalyticsStorage(): Boolean?
    fun getAdvertisingStorage(): Boolean?
    fun getAdvertisingUserData(): Boolean?
    fun getAdvertisingPersonalization(): Boolean?
}
