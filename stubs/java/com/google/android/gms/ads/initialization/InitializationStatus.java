// Stand-in for Google Mobile Ads (an ad service, not rebuilt): no mediation adapters to report.
package com.google.android.gms.ads.initialization;

/**
 * Has no getAdapterStatusMap, unlike the Google Mobile Ads interface.
 */
public final class InitializationStatus {}
