// Stand-in for the google-inapp-billing BillingResponse.
package games.moisoni.google_iab.models;

import games.moisoni.google_iab.enums.ErrorType;

/**
 * Carries only the error type, without message or code.
 */
public class BillingResponse {
    private final ErrorType errorType;

    public BillingResponse(ErrorType errorType) {
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
