// Stand-in for Google Mobile Ads (an ad service, not rebuilt): names the AdMob network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
