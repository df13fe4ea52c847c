/*
 * Declares an empty final class holding no state or behaviour.
 */
package com.pelmelix.m2sdk.data_collection.wifi.scanresult;

public final class ScanResultModelC {}
