// Stand-in for the AppConsent SDK's consent status.
package com.fenmelio.appconsentv3.ui.model;

public enum ACConsentStatus {
    ALLOWED,
    DISALLOWED
}
