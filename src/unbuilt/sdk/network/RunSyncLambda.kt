/*
 * Runs device registration and clears the in-progress flag afterwards, even when registration
 * throws.
 */
package sdk.network

class RunSyncLambda(
    private val owner: NetworkRegistrar,
    private val host: String?,
    private val timeoutMillis: Long,
) {
    suspend operator fun invoke() {
        try {
            owner.registerDevice(host)
        } finally {
            owner.registrationInProgress.set(false)
        }
    }
}
