/*
 * Declares four read-only nullable consent flags, implemented from manifest meta-data by
 * GCMManifestDataSource.
 */
package io.fenmelio.appconsent.core.gcm.internal.datasource.manifest

interface  GCMManifestContract {
    val analyticsStorage: Boolean?
    val advertisingStorage: Boolean?
    val advertisingUserData: Boolean?
    val advertisingPersonalization: Boolean?
}
