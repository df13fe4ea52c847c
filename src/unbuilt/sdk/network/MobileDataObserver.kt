package sdk.network

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import sdk.network.repository.collectors.mobile.MobileCollector

class MobileDataObserver(private val context: Context, handler: Handler) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // A missing setting reads as 0 (disabled). Only 1 counts as enabled.
        val enabled = Settings.Global.getInt(context.contentResolver, "mobile_data", 0) == 1
        // copy keeps the other SIM fields and replaces only mobileData.
        MobileCollector.simCard = MobileCollector.simCard.copy(mobileData = enabled)
    }
}
