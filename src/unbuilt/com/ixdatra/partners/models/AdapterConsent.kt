package com.ixdatra.partners.models

import android.content.Context

import androidx.annotation.Keep

import com.ixdatra.consent.models.ConsentData
import com.ixdatra.partners.consent.SfbxConsent
import com.ixdatra.partners.consent.TcfConsent

/**
 * Consent requirements for a given [PartnerAdapter].
 */
@Keep
open class AdapterConsent(
    /**
     * Consent requirements defined by SFBX.
     */
    val sfbx: SfbxConsent? = null,

    /**
     * Consent requirements defined by the IAB TCF SDK.
     */
    val tcf: TcfConsent? = null,
) {
    /**
     * Validate if you can send personal data resources.
     */
    open fun validate(context: Context, consent: ConsentData): Boolean {
        // SFBX can only veto here: any result other than false moves on to the next check.
        sfbx?.also {
            if (it.validate(context, consent) == false) return false
        }

        // A non-null TCF verdict, true or false, is returned as-is and skips the general check;
        // null falls through.
        tcf?.also {
            it.validate(consent)?.also { return it }
        }

        return consent.canCollectPersonalData(context)
    }
}
