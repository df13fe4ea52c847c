/*
 * Gives code an XmlElement annotation value fixed at true without reading one from a declaration,
 * implementing the interface methods an annotation instance needs.
 */
package com.pelmelix.m2sdk.data_collection.wifi.upnp.vo;

import nl.adaptivity.xmlutil.serialization.XmlElement;

/**
 * Runtime instance of the annotation {@code @XmlElement(true)}.
 */
public final class XmlElementTrueAnnotation implements XmlElement {
    @Override
    public final Class annotationType() {
        return XmlElement.class;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof XmlElement)) {
            return false;
        }
        // Any XmlElement whose value() is true counts as equal, whatever class implements it.
        return true == ((XmlElement) o).value();
    }

    @Override
    public final int hashCode() {
        // The same constant comes back for every instance, so two instances of this class always
        // hash alike.
        return Boolean.hashCode(true) ^ 0x4f9c270f;
    }

    @Override
    public final String toString() {
        return new StringBuilder().append("@nl.adaptivity.xmlutil.serialization.XmlElement(value=").append(true)
                .append(")").toString();
    }

    @Override
    public final boolean value() {
        return true;
    }
}
