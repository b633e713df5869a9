/** Stand-in for the Consent SDK: the user's ad consent choice. */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
