/*
 * Gathers the SDK's Koin dependency-injection modules into one list that the rest of the SDK can
 * hand to Koin at startup. The class is abstract and has only a static member, so it is never
 * instantiated, only read through its field.
 */
package com.pelmelix.m2sdk.di;

import com.pelmelix.m2sdk.di.modules.AppModules;
import com.pelmelix.m2sdk.di.modules.AnalyticsModules;
import com.pelmelix.m2sdk.di.modules.CoreModules;
import com.pelmelix.m2sdk.di.modules.LocationModules;
import com.pelmelix.m2sdk.di.modules.PreferencesModules;
import com.pelmelix.m2sdk.di.modules.TelephonyModules;
import com.pelmelix.m2sdk.di.modules.WifiModules;
import com.pelmelix.m2sdk.di.modules.SurveyModules;
import com.pelmelix.m2sdk.di.modules.NetworkModules;
import com.pelmelix.m2sdk.di.modules.PermissionModules;
import com.pelmelix.m2sdk.di.modules.WorkerModules;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.koin.core.module.Module;

public abstract class KoinModuleList {
    /**
     * Built once when the class loads, which also loads each module holder class it reads; it
     * holds thirteen modules, with network and Wi-Fi each contributing two, in the order written.
     */
    public static final List<Module> modules =
            CollectionsKt.listOf(new Module[]{CoreModules.module, NetworkModules.module, NetworkModules.networkDiagnosticsModule, AnalyticsModules.module, WifiModules.module, WifiModules.upnpModule, TelephonyModules.module, LocationModules.module, WorkerModules.module, PermissionModules.module, PreferencesModules.module, SurveyModules.module, AppModules.module});
}
