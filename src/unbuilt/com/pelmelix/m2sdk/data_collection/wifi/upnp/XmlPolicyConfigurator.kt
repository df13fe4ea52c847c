/*
 * Configuration callback for an xmlutil XmlConfig builder that sets its policy to the scanner's
 * xmlPolicy at call time.
 */
package com.pelmelix.m2sdk.data_collection.wifi.upnp

import nl.adaptivity.xmlutil.serialization.XmlConfig

class XmlPolicyConfigurator(val manager: UpnpScanner): (XmlConfig.Builder) -> Unit {
    override fun invoke(builder: XmlConfig.Builder) {
        builder.run {
            policy = manager.xmlPolicy
        }
    }
}
