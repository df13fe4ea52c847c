/*
 * Wraps a URL and opens its connection by delegating to it.
 */
package com.fenmelio.appconsent.core.model

import java.net.URL
import java.net.URLConnection

data class URLWrapper(val url: URL) {
    fun openConnection(): URLConnection = url.openConnection()
}
