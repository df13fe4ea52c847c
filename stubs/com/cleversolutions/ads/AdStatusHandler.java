// Stand-in for the CAS ads SDK's AdStatusHandler: the ad that was shown.
package com.cleversolutions.ads;

public interface AdStatusHandler {
}
