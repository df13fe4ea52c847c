/*
 * Unknown-child handler for xmlutil deserialization that returns no parsed data for any child
 * element the descriptor does not expect, so that child contributes nothing to the decoded value.
 */
package com.pelmelix.m2sdk.data_collection.wifi.upnp

import javax.xml.namespace.QName
import nl.adaptivity.xmlutil.ExperimentalXmlUtilApi
import nl.adaptivity.xmlutil.XmlReader
import nl.adaptivity.xmlutil.serialization.InputKind
import nl.adaptivity.xmlutil.serialization.UnknownChildHandler
import nl.adaptivity.xmlutil.serialization.XML
import nl.adaptivity.xmlutil.serialization.structure.XmlDescriptor

class EmptyChildHandler : UnknownChildHandler {
    /**
     * The opt-in is required because this override belongs to xmlutil's experimental API.
     */
    @OptIn(ExperimentalXmlUtilApi::class)
    override fun handleUnknownChildRecovering(
        input: XmlReader,
        inputKind: InputKind,
        descriptor: XmlDescriptor,
        name: QName?,
        candidates: Collection<Any>
    ): List<XML.ParsedData<*>> {
        // simply skip any unknown child
        return emptyList()
    }
}
