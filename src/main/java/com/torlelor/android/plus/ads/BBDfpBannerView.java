package com.torlelor.android.plus.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlelor.android.plus.utils.USPrivacyHelper;
import com.torlelor.android.plus.visibility.RNUIVisibilityManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AppEventListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * React Native view that requests an Ad Manager banner, renders it first in a temporary container
 * and then moves it into itself. Its progress goes None, then Loading, then Loaded or Failed, and
 * is reported to JS through RCTEventEmitter.
 */
public class BBDfpBannerView extends RelativeLayout implements View.OnLayoutChangeListener, LifecycleEventListener {
    private static class CGSize {
        CGSize() {
            this(0.0d, 0.0d);
        }

        CGSize(final CGSize size) {
            this(size.mWidth, size.mHeight);
        }

        public CGSize(final double width, final double height) {
            mWidth = width;
            mHeight = height;
        }

        /**
         * A missing key reads as 0. A type error on "width" leaves both values 0, while one on
         * "height" keeps the width already read.
         */
        public CGSize(final ReadableMap map) {
            double width = 0.0d;
            double height = 0.0d;

            try {
                width = map.hasKey("width") ? map.getDouble("width") : 0.0d;
                height = map.hasKey("height") ? map.getDouble("height") : 0.0d;
            } catch (UnexpectedNativeTypeException e) {
                // do nothing
            }

            mWidth = width;
            mHeight = height;
        }

        @Override
        public boolean equals(final Object object) {
            if (object == null || !(object instanceof CGSize)) {
                return false;
            }
            if (this == object) {
                return true;
            }
            final CGSize another = (CGSize) object;
            // Exact double comparison, so 375.0 and 375.0000001 are different sizes and count as a
            // change in setAdData.
            return mWidth == another.mWidth &&
                    mHeight == another.mHeight;
        }

        @Override
        public int hashCode() {
            return ("w" + mWidth + "h" + mHeight).hashCode();
        }

        public double mWidth;
        public double mHeight;
    }

    /**
     * The ordinal is sent to JS as "adState" (None=0, Loading=1, Loaded=2, Failed=3), so
     * reordering these changes what JS receives.
     */
    public enum AdViewState {
        None,
        Loading,
        Loaded,
        Failed,
    }

    private enum AdType {
        Regular,
        CeltraMiniscroller,
        CeltraMiniscrollerXL,
        AdApt,
        CoreTout,
        SplashAd,
        VerticalVideo
    }

    private static final String TAG = "BBDfpBannerView";

    private final static String kCustomTargeting_URLKeyName = "url";
    private final static String kTraffickerTestingParam = "test";

    static final int ERROR_NO_AD = -1;
    static final int ERROR_NO_RENDER_CONTAINER = -2;

    private static final double celtraMiniscrollerAdContainerHeight = 250.0;
    private static final double celtraMiniscrollerXLAdContainerHeight = 500;
    private static final double compassAdTabletHeight = 300.0;


    /**
     * A loaded ad of this size is reported as ERROR_NO_AD, and a slot-size list holding only this
     * size skips the request.
     */
    private static AdSize AD_SIZE_NOAD = new AdSize(1, 1);
    /**
     * Longer content URLs are not truncated; they are left out of the request entirely.
     */
    private static int CONTENT_URL_MAX_LENGTH = 512;

    /**
     * This view acts as the container that holds the current ad.
     *
     * These layout params define the initial state of this view, before anything has been loaded.
     */
    private static final RelativeLayout.LayoutParams LAYOUT_PARAMS_WRAPPER = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private static final RelativeLayout.LayoutParams LAYOUT_PARAMS_AD = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * onAdLoaded compares the served size against these to pick an AdType, which decides how the
     * reported and rendered sizes are computed.
     */
    private static AdSize celtraAdSize = new AdSize(1, 3);
    private static AdSize celtraMiniscrollerXLAdSize = new AdSize(1, 4);
    private static AdSize adAptAdSize = new AdSize(3, 3);
    private static AdSize coreToutAdSize = new AdSize(5, 24);
    private static AdSize splashAdSize = new AdSize(3, 4);
    private static AdSize verticalVideoAdSize = new AdSize(9, 16);

    private ThemedReactContext mThemedReactContext;
    private RCTEventEmitter mEventEmitter;
    private Context mContext;
    private AdManagerAdView mPublisherAdView;
    private String mAdvertisingId;
    private String mAdUnitId;
    List<AdSize> mValidAdSlotSizes = new ArrayList<>();
    private boolean mFluid = false;
    List<AdSize> mDenyListedAdSizes = new ArrayList<>();
    private CGSize mVisibleContentSize;
    private boolean mIsVisible = false;
    private ReadableMap mCustomParams;
    private String mContentURL;
    private String mPublisherProvidedID;
    private boolean mIsPersonalizedAdsOptIn = false;
    private String mCCPAConsentString;
    private boolean mIsTablet = false;
    private AdViewState mAdViewState = AdViewState.None;
    private AdType mAdType = AdType.Regular;
    private SharedPreferences mSharedPrefs;

    private Map mCustomTargetingParams = new HashMap();
    public boolean mTestModeEnabled = false;
    public Map mAdditionalParameters = new HashMap();
    private boolean mAdTransferred = false;

    RelativeLayout mTempViewToRenderAd = null;

    public BBDfpBannerView(final Context context) {
        super(context);
        init(context);
    }

    public BBDfpBannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BBDfpBannerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        mContext = context;
        setLayoutParams(LAYOUT_PARAMS_WRAPPER);
        setPadding(0, 0, 0, 0);
        // The constructor throws ClassCastException unless the view is created with a
        // ThemedReactContext.
        mThemedReactContext = (ThemedReactContext) context;

        // Runs in the background, so mAdvertisingId stays null until it finishes.
        final GetGAIDTask getGAIDTask = new GetGAIDTask(context);
        getGAIDTask.execute();
        mEventEmitter = mThemedReactContext.getJSModule(RCTEventEmitter.class);
        mSharedPrefs = USPrivacyHelper.getSharedPreferencesForIabSignal(mThemedReactContext);
        mThemedReactContext.addLifecycleEventListener(this);
    }

    /**
     * These strings are the event names JS receives; renaming one breaks the JS side.
     */
    public enum Events {
        EVENT_ON_DID_RECEIVE_AD_STATUS("onDidReceiveAdStatus"),
        EVENT_ON_DID_RECEIVE_GAM_STATUS("onDidReceiveGAMStatus"),
        EVENT_ON_DID_REQUEST_GAM_STATUS("onDidRequestGAMStatus"),
        EVENT_ON_POLAR_AD_CLICK("onPolarAdClick"),
        EVENT_ON_DID_RECORD_IMPRESSION("onDidRecordImpression");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    @Override
    public void onHostResume() {
        if (mPublisherAdView != null) {
            mPublisherAdView.resume();
        }
    }

    @Override
    public void onHostPause() {
        if (mPublisherAdView != null) {
            mPublisherAdView.pause();
        }
    }

    @Override
    public void onHostDestroy() {
    }

    public void addCustomTargetingParameters(Map customTargetingParams) {
        mCustomTargetingParams.putAll(customTargetingParams);
    }

    public void setAdData(final ReadableMap data) {
        if (null == data) {
            return;
        }

        // Each key is read on its own, so a missing or mistyped key keeps the value from an
        // earlier call.
        try {
            final String adUnitId = data.getString("adUnitId");
            if (adUnitId != null && !adUnitId.isEmpty()) {
                mAdUnitId = adUnitId;
            }
        } catch (final UnexpectedNativeTypeException e) {
            // do nothing
        } catch (final NoSuchKeyException e) {
            // do nothing
        }
        try {
            mIsTablet = data.getBoolean("isTablet");

        } catch (final UnexpectedNativeTypeException e) {
            // do nothing
        } catch (final NoSuchKeyException e) {
            // do nothing
        }
        try {
            mFluid = data.getBoolean("fluid");
        } catch (final UnexpectedNativeTypeException e) {
            // do nothing
        } catch (final NoSuchKeyException e) {
            // do nothing
        }
        try {
            // Must be read before "validAdSlotSizes" so the filter below uses the new denylist. A
            // later denylist change does not re-filter sizes already stored.
            final ReadableArray readableAdSizes = data.getArray("adSizesDenylist");
            if (null != readableAdSizes) {
                final List<AdSize> adSizes = new ArrayList<>();
                for (int i = 0; i < readableAdSizes.size(); ++i) {
                    final ReadableMap readableAdSize = readableAdSizes.getMap(i);
                    final CGSize size = new CGSize(readableAdSize);
                    // Fractions are dropped, e.g. 320.7 x 50.9 becomes 320 x 50.
                    final AdSize adSize = new AdSize((int) size.mWidth, (int) size.mHeight);

                    adSizes.add(adSize);
                }

                mDenyListedAdSizes = adSizes;
            }
        } catch (final NoSuchKeyException e) {
            // do nothing
        }
        try {
            final ReadableArray readableAdSizes = data.getArray("validAdSlotSizes");
            if (null != readableAdSizes) {
                final List<AdSize> adSizes = new ArrayList<>();
                for (int i = 0; i < readableAdSizes.size(); ++i) {
                    final ReadableMap readableAdSize = readableAdSizes.getMap(i);
                    final CGSize size = new CGSize(readableAdSize);
                    final AdSize adSize = new AdSize((int) size.mWidth, (int) size.mHeight);
                    // Matching relies on AdSize equality, so a size must match a denylisted one
                    // exactly after truncation.
                    if (mDenyListedAdSizes.contains(adSize)) {
                        continue;
                    }

                    adSizes.add(adSize);
                }

                mValidAdSlotSizes = adSizes;
            }
        } catch (final NoSuchKeyException e) {
            // do nothing
        }
        try {
            final ReadableMap visibleContentSize = data.getMap("visibleContentSize");
            if (null != visibleContentSize) {
                final CGSize newVisibleContentSize = new CGSize(visibleContentSize);
                // Re-reported only when the size really changed, and only once an ad is loaded and
                // visible.
                if (!newVisibleContentSize.equals(mVisibleContentSize)) {
                    mVisibleContentSize = newVisibleContentSize;

                    if (mAdViewState == AdViewState.Loaded && mIsVisible) {
                        updateVisibleContentSize(mVisibleContentSize);
                    }
                }
            }
        } catch (final NoSuchKeyException e) {
            // do nothing
        }
        try {
            mCustomParams = data.getMap("customParams");
        } catch (final UnexpectedNativeTypeException e) {
            // do nothing
        } catch (final NoSuchKeyException e) {
            // do nothing
        }
        try {
            mContentURL = data.getString("contentURL");
        } catch (final UnexpectedNativeTypeException e) {
            // do nothing
        } catch (final NoSuchKeyException e) {
            // do nothing
        }
        try {
            mPublisherProvidedID = data.getString("publisherProvidedID");
        } catch (final UnexpectedNativeTypeException e) {
            // do nothing
        } catch (final NoSuchKeyException e) {
            // do nothing
        }
        try {
            mIsPersonalizedAdsOptIn = data.getBoolean("isPersonalizedAdsOptIn");
        } catch (final UnexpectedNativeTypeException e) {
            // do nothing
        } catch (final NoSuchKeyException e) {
            // do nothing
        }

        try {
            mCCPAConsentString = data.getString("ccpaConsentString");
            // Persisted every time the key is present, including when its value is null.
            USPrivacyHelper.updateCcpaConsentStringInNativeStorage(mSharedPrefs, mCCPAConsentString);
        } catch (final UnexpectedNativeTypeException e) {
            // do nothing
        } catch (final NoSuchKeyException e) {
            // do nothing
        }

        // Every prop update may start the first load once the view is visible with a non-zero
        // content height.
        startLoadingAdIfVisibilityPropsReady();
    }

    public void setIsVisible(final boolean isVisible) {
        // Failed is sticky. Visibility is forced off and no load starts until unloadAd resets the
        // state to None.
        if (mAdViewState == AdViewState.Failed) {
            mIsVisible = false;
            return;
        }

        // A load starts only from None. Otherwise the current status is re-sent, which emits only
        // while Loaded and visible.
        final boolean shouldStartLoading = isVisible && mAdViewState == AdViewState.None;

        mIsVisible = isVisible;
        if (shouldStartLoading) {
            startLoadingAdIfVisibilityPropsReady();
        } else {
            updateVisibleContentSize(mVisibleContentSize);
        }
    }

    public void unloadAd() {
        // Removed even when no ad view exists, so host pause and resume are no longer forwarded
        // after this.
        mThemedReactContext.removeLifecycleEventListener(this);

        if (mPublisherAdView == null) {
            return;
        }

        final ViewParent parent = mPublisherAdView.getParent();
        if (null != parent) {
            ((ViewGroup) parent).removeView(mPublisherAdView);
        }
        mPublisherAdView.removeOnLayoutChangeListener(this);
        mPublisherAdView.destroy();
        mPublisherAdView = null;

        // Returning to None lets a later setIsVisible or setAdData start a fresh load, including
        // after a failure.
        mAdViewState = AdViewState.None;
        mAdTransferred = false;
    }

    private void updateVisibleContentSize(final CGSize size) {
        // Stored even when no ad is loaded, so the latest size is ready for the next report.
        mVisibleContentSize = size;

        if (mPublisherAdView == null || (mAdViewState != AdViewState.Loaded)) {
            return;
        }
        double width = 0.0d;
        double height = 0.0d;

        if (mVisibleContentSize != null) {
            final double widthVisibleContent = mVisibleContentSize.mWidth;

            // Sizes are in dp. With 375x600 visible: CeltraMiniscrollerXL gives 375x500,
            // CeltraMiniscroller 375x250, AdApt on a phone 375x375, SplashAd 375x562.5 and
            // VerticalVideo 375x667.
            switch (mAdType) {
                case CeltraMiniscrollerXL:
                    width = widthVisibleContent;
                    height = Math.min(celtraMiniscrollerXLAdContainerHeight, mVisibleContentSize.mHeight);
                    break;
                case CeltraMiniscroller:
                    width = widthVisibleContent;
                    height = celtraMiniscrollerAdContainerHeight;
                    break;
                case AdApt:
                    if (mIsTablet) {
                        width = compassAdTabletHeight;
                        height = compassAdTabletHeight;
                    } else {
                        final double adHeightSize = Math.min(mVisibleContentSize.mWidth, mVisibleContentSize.mHeight);
                        width = adHeightSize;
                        height = adHeightSize;
                    }
                    break;
                case CoreTout:
                    if (mIsTablet) {
                        width = 600;
                        height = compassAdTabletHeight;
                    } else {
                        final double adHeightSize = Math.min(mVisibleContentSize.mWidth, mVisibleContentSize.mHeight);
                        width = adHeightSize;
                        height = adHeightSize;
                    }
                    break;
                case SplashAd:
                    width = mVisibleContentSize.mWidth;
                    height = width * 1.5;
                    break;
                case VerticalVideo:
                    width = mVisibleContentSize.mWidth;
                    height = Math.round(mVisibleContentSize.mWidth * (16.0 / 9.0));
                    break;
                // Only Regular reaches here, and its size is replaced just below.
                default:
                    width = widthVisibleContent;
                    break;
            }
        }

        WritableMap data = Arguments.createMap();
        if (mAdType == AdType.Regular) {
            // A fluid ad (AdSize.FLUID's dimensions) reports the rendered view size converted from
            // px to dp instead of its declared size.
            if (isFluidAdSize(mPublisherAdView.getAdSize())) {
                width = pxToDp(mPublisherAdView.getWidth(), mContext);
                height = pxToDp(mPublisherAdView.getHeight(), mContext);
            } else {
                width = mPublisherAdView.getAdSize().getWidth();
                height = mPublisherAdView.getAdSize().getHeight();
            }
        }
        data.putInt("adState", mAdViewState.ordinal());
        data.putDouble("width", width);
        data.putDouble("height", height);
        // State is tracked even while hidden, but JS is only told while visible.
        if (mIsVisible) {
            emitEvent(Events.EVENT_ON_DID_RECEIVE_AD_STATUS, data);
        }
    }

    private void startLoadingAdIfVisibilityPropsReady() {
        // A zero height means the content area is not yet known, so no request is made.
        if (mIsVisible && mVisibleContentSize != null && mVisibleContentSize.mHeight > 0) {
            startLoadingDFPAd();
        }
    }

    private void startLoadingDFPAd() {
        // Loads only from None, so a request is never repeated while one is in flight, loaded or
        // failed.
        if (mAdViewState == AdViewState.Failed ||
                (mAdViewState != AdViewState.None) ||
                mValidAdSlotSizes.isEmpty() ||
                (mValidAdSlotSizes.size() == 1 && mValidAdSlotSizes.get(0).equals(AD_SIZE_NOAD)) ||
                mAdUnitId == null) {
            return;
        }
        mAdTransferred = false;
        mAdViewState = AdViewState.Loading;
        // Any earlier ad view is detached and destroyed before a new one replaces it.
        if (mPublisherAdView != null) {
            mPublisherAdView.removeOnLayoutChangeListener(this);
            removeAllViews();
            mPublisherAdView.destroy();
        }
        mPublisherAdView = new AdManagerAdView(getContext());
        mPublisherAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mPublisherAdView.setPadding(0, 0, 0, 0);
        mPublisherAdView.setAdListener(new BBAdListener(this));
        mPublisherAdView.setAppEventListener(new BBAppEventListener(this));
        mPublisherAdView.setAdUnitId(mAdUnitId);

        List<AdSize> adSizes;
        if (mFluid) {
            // Copied so that appending FLUID does not add to mValidAdSlotSizes again on every
            // load.
            adSizes = new ArrayList<>(mValidAdSlotSizes);
        } else {
            adSizes = mValidAdSlotSizes;
        }
        if (mFluid) {
            adSizes.add(AdSize.FLUID);
        }
        mPublisherAdView.setAdSizes(adSizes.toArray(new AdSize[adSizes.size()]));

        AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();

        if (mTestModeEnabled) {
            // MobileAds.setRequestConfiguration is process-wide, so it also applies to later
            // requests from other banner views. mAdvertisingId may still be null here.
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(Arrays.asList(mAdvertisingId, "B3EEABB8EE11C2BE770B684D95219ECB"))
                    .build());
        }

        // Later sources override earlier ones for the same key: added params, then
        // mAdditionalParameters, then customParams from JS.
        for (Map.Entry<String, String> entry : combinedCustomTargetingParameters().entrySet()) {
            adRequestBuilder.addCustomTargeting(entry.getKey(), entry.getValue());
        }

        if (mContentURL != null && mContentURL.length() > 0 && mContentURL.length() <= CONTENT_URL_MAX_LENGTH) {
            adRequestBuilder.setContentUrl(mContentURL);
        }

        if (mPublisherProvidedID != null && !mPublisherProvidedID.isEmpty()) {
            adRequestBuilder.setPublisherProvidedId(mPublisherProvidedID);
        }

        Bundle adMobExtras = new Bundle();
        // Without opt-in, "npa"=1 asks for non-personalized ads.
        if (!mIsPersonalizedAdsOptIn) {
            adMobExtras.putString("npa", "1");
        }

        if (mCCPAConsentString != null) {
            // add the consent string (IAB/USPrivacy spec) to the admob extras
            adMobExtras.putString("IABUSPrivacy_String", mCCPAConsentString);
        }

        // The AdMob extras are only attached when at least one extra was set.
        if (!adMobExtras.isEmpty()) {
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, adMobExtras);
        }

        AdManagerAdRequest adRequest = adRequestBuilder.build();

        Log.i("startLoadingDFPAd", "loading DFP ad");
        WritableMap data = Arguments.createMap();
        data.putInt("adState", mAdViewState.ordinal());
        // JS is told about the request before loadAd, which may call back later.
        emitEvent(Events.EVENT_ON_DID_REQUEST_GAM_STATUS, data);
        mPublisherAdView.loadAd(adRequest);
    }

    private Map<String, String> combinedCustomTargetingParameters() {

        Map<String, String> params = new HashMap<>(mCustomTargetingParams);

        params.putAll(mAdditionalParameters);
        if (mCustomParams != null) {
            ReadableMapKeySetIterator iterator = mCustomParams.keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                // Only strings and numbers are sent; booleans, maps, arrays and nulls are skipped.
                if (mCustomParams.getType(key) == ReadableType.String) {
                    params.put(key, mCustomParams.getString(key));
                } else if (mCustomParams.getType(key) == ReadableType.Number) {
                    // Read with getInt, so a fractional number loses its fraction, e.g. 2.7
                    // becomes "2".
                    params.put(key, String.valueOf(mCustomParams.getInt(key)));
                }
            }

        }

        params.putAll(traffickerTestingParameters());

        return params;
    }

    private static Map traffickerTestingParameters() {
        final Map params = new HashMap();

        return params;
    }

    //
    // Helper Methods to send back native events to the JS
    //

    private void emitEvent(final Events eventName, final WritableMap writableMap) {
        if (mEventEmitter != null && eventName != null) {
            // Addressed to this view's id. A null payload becomes an empty map.
            mEventEmitter.receiveEvent(this.getId(), eventName.toString(), writableMap == null ? Arguments.createMap() : writableMap);
        }
    }

    @Override
    public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        // Layouts with no height are ignored until the ad has real size.
        if (view.getHeight() <= 0) {
            return;
        }
        // The first sized layout moves the ad view from the temporary container into this view.
        // Later layouts only re-report the size.
        if (!mAdTransferred) {
            mAdTransferred = true;

            //
            // the ad view may have been unloaded, or this view detached, before the posted action runs
            //
            post(() -> {
                if (mPublisherAdView == null || !isAttachedToWindow()) {
                    return;
                }
                // Detaches the temporary container and the ad view, since a view can have only one
                // parent.
                removeAdViewsIfNeeded();

                mTempViewToRenderAd = null;
                addView(mPublisherAdView, LAYOUT_PARAMS_AD);

                final int parentWidth = getWidth();
                final int parentHeight = getHeight();

                if (parentWidth > 0 && parentHeight > 0) {
                    // AT_MOST keeps the ad within this view's current bounds.
                    mPublisherAdView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST));

                    mPublisherAdView.layout(0, 0, mPublisherAdView.getMeasuredWidth(), mPublisherAdView.getMeasuredHeight());
                }

                updateVisibleContentSize(mVisibleContentSize);
            });

            return;
        }

        updateVisibleContentSize(mVisibleContentSize);
    }

    //
    // GAIDTask
    // Retrieves the advertising id, which is registered as a test device id when test mode is enabled.
    //

    private class GetGAIDTask extends AsyncTask<String, Integer, String> {
        private GetGAIDTask(Context context) {
            super();
            mContext = context;
        }

        Context mContext;

        @Override
        protected String doInBackground(String... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                // With limited ad tracking, or when the lookup fails, a fixed text is stored
                // instead of an id.
                if (adInfo != null && adInfo.isLimitAdTrackingEnabled()) {
                    return "did not found GAID... sorry";
                }
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services.
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play services.
                e.printStackTrace();
            }

            if (adInfo == null) {
                return "did not found GAID... sorry";
            }

            return adInfo.getId();
        }

        @Override
        protected void onPostExecute(String result) {
            mAdvertisingId = result;
        }
    }

    //
    // Forwards ad click app events to the JS
    //
    private class BBAppEventListener implements AppEventListener {
        private final BBDfpBannerView mBBDfpBannerView;

        public BBAppEventListener(final BBDfpBannerView bbDfpBannerView) {
            mBBDfpBannerView = bbDfpBannerView;
        }

        @Override
        public void onAppEvent(final String name, final String info) {
            // Only the "mv-ad-click" app event is forwarded, with its payload as "info".
            if (name != null && info != null && name.equals("mv-ad-click")) {
                final WritableMap data = Arguments.createMap();
                data.putString("info", info);
                emitEvent(Events.EVENT_ON_POLAR_AD_CLICK, data);
            }
        }
    }

    private class BBAdListener extends AdListener {
        private final BBDfpBannerView mBBDfpBannerView;

        public BBAdListener(final BBDfpBannerView bbDfpBannerView) {
            mBBDfpBannerView = bbDfpBannerView;
        }

        @Override
        public void onAdFailedToLoad(final LoadAdError loadAdError) {
            Log.d(TAG, "onAdFailedToLoad(), error: " + loadAdError);
            reportAdError(loadAdError.getCode());
        }

        @Override
        public void onAdImpression() {
            emitEvent(Events.EVENT_ON_DID_RECORD_IMPRESSION, null);
        }

        @Override
        public void onAdOpened() {
            // nothing to do
        }

        @Override
        public void onAdClosed() {
            // nothing to do
        }

        @Override
        public void onAdLoaded() {
            if (mPublisherAdView == null) {
                return;
            }
            // Taken off until the ad sits in its render container, so layouts before that do not
            // trigger the transfer.
            mPublisherAdView.removeOnLayoutChangeListener(BBDfpBannerView.this);
            mAdTransferred = false;
            final AdSize adSize = mPublisherAdView.getAdSize();
            if (adSize == null || adSize.equals(AD_SIZE_NOAD)) {
                reportAdError(ERROR_NO_AD);
            } else {
                mAdViewState = AdViewState.Loaded;
                // Reset on every load, so the type always matches the size just served.
                mAdType = AdType.Regular;

                Log.d(TAG, "onAdLoaded() -------- ");
                Log.d(TAG, "onAdLoaded(), AdSize: " + adSize.getWidth() + "x" + adSize.getHeight());

                if (adSize.getWidth() == celtraAdSize.getWidth() && adSize.getHeight() == celtraAdSize.getHeight()) {
                    mAdType = AdType.CeltraMiniscroller;
                } else if (adSize.getWidth() == celtraMiniscrollerXLAdSize.getWidth() && adSize.getHeight() == celtraMiniscrollerXLAdSize.getHeight()) {
                    mAdType = AdType.CeltraMiniscrollerXL;
                } else if (adSize.getWidth() == adAptAdSize.getWidth() && adSize.getHeight() == adAptAdSize.getHeight()) {
                    mAdType = AdType.AdApt;
                } else if (adSize.getWidth() == coreToutAdSize.getWidth() && adSize.getHeight() == coreToutAdSize.getHeight()) {
                    mAdType = AdType.CoreTout;
                } else if (adSize.getWidth() == splashAdSize.getWidth() && adSize.getHeight() == splashAdSize.getHeight()) {
                    mAdType = AdType.SplashAd;
                } else if (adSize.getWidth() == verticalVideoAdSize.getWidth() && adSize.getHeight() == verticalVideoAdSize.getHeight()) {
                    mAdType = AdType.VerticalVideo;
                }

                WritableMap data = Arguments.createMap();
                data.putInt("adState", mAdViewState.ordinal());

                ResponseInfo responseInfo = mPublisherAdView.getResponseInfo();
                if (responseInfo != null) {
                    Bundle responseBundle = responseInfo.getResponseExtras();
                    // Creative and line item ids are passed to JS only when the response carries
                    // them.
                    if (responseBundle.containsKey("creative_id")) {
                        data.putString("creativeId", responseBundle.getString("creative_id"));
                    }
                    if (responseBundle.containsKey("line_item_id")) {
                        data.putString("lineItemId", responseBundle.getString("line_item_id"));
                    }
                }

                emitEvent(Events.EVENT_ON_DID_RECEIVE_GAM_STATUS, data);

                // detach the ad view from any previous container before rendering it again
                removeAdViewsIfNeeded();
                removeAllViews();

                final ViewGroup parentView = BBDfpBannerView.this;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The ad may have been unloaded before this posted action runs.
                        if (mPublisherAdView == null) {
                            return;
                        }

                        removeAdViewsIfNeeded();

                        final View grandParentView = parentView.getRootView();
                        // The ad is rendered under the first child of the root view. A root with
                        // no children cannot host it.
                        if (grandParentView == null || !(grandParentView instanceof ViewGroup) || !(grandParentView instanceof View) || ((ViewGroup) grandParentView).getChildCount() == 0) {
                            reportAdError(ERROR_NO_RENDER_CONTAINER);
                        } else {
                            final View root = ((ViewGroup) grandParentView).getChildAt(0);

                            // A DecorCaptionView, or a first child with no size yet, is treated as
                            // having no place to render.
                            if (root != null && !root.getClass().getName().equals("com.android.internal.widget.DecorCaptionView") && root instanceof ViewGroup && root instanceof View && root.getWidth() > 0 && root.getHeight() > 0) {
                                // Create a container that bounds the ad to the content-layout components
                                mTempViewToRenderAd = new RelativeLayout(mContext);
                                mTempViewToRenderAd.addView(mPublisherAdView);
                                // mVisibleContentSize is non-null here, since a load only starts
                                // once it is set. The dp values are converted to px for the
                                // container.
                                final int containerWidth = RNUIVisibilityManager.dpToPx(mContext, (int) mVisibleContentSize.mWidth);
                                final int containerHeight = RNUIVisibilityManager.dpToPx(mContext, (int) mVisibleContentSize.mHeight);
                                ((ViewGroup) root).addView(mTempViewToRenderAd, new RelativeLayout.LayoutParams(containerWidth, containerHeight));
                                // Added only now, so the first sized layout inside this container
                                // moves the ad into this view.
                                mPublisherAdView.addOnLayoutChangeListener(BBDfpBannerView.this);
                                // Special ad types are resized to the visible content. With
                                // 375x600 visible, CoreTout gives 375x375 on a phone and 600x300
                                // on a tablet.
                                switch (mAdType) {
                                    case CeltraMiniscroller:
                                    case CeltraMiniscrollerXL:
                                    case AdApt:
                                    case CoreTout:
                                    case SplashAd:
                                    case VerticalVideo:
                                        final AdSize adSize = mPublisherAdView.getAdSize();
                                        AdSize newAdSize = adSize;
                                        if (mAdType == AdType.CeltraMiniscrollerXL) {
                                            newAdSize = new AdSize((int) mVisibleContentSize.mWidth, (int) Math.min(celtraMiniscrollerXLAdContainerHeight, mVisibleContentSize.mHeight));
                                        } else if (mAdType == AdType.CeltraMiniscroller) {
                                            newAdSize = new AdSize((int) mVisibleContentSize.mWidth, (int) celtraMiniscrollerAdContainerHeight);
                                        } else if (mAdType == AdType.AdApt) {
                                            final int width = mIsTablet ? (int) compassAdTabletHeight : (int) Math.min(mVisibleContentSize.mWidth, mVisibleContentSize.mHeight);
                                            newAdSize = new AdSize(width, width);
                                        } else if (mAdType == AdType.CoreTout) {
                                            final int width = mIsTablet ? 600 : (int) Math.min(mVisibleContentSize.mWidth, mVisibleContentSize.mHeight);
                                            final int height = mIsTablet ? (int) compassAdTabletHeight : (int) Math.min(mVisibleContentSize.mWidth, mVisibleContentSize.mHeight);

                                            newAdSize = new AdSize(width, height);

                                        } else if (mAdType == AdType.SplashAd) {
                                            final int width = (int) mVisibleContentSize.mWidth;
                                            final int height = (int) Math.round(width * 1.5);
                                            newAdSize = new AdSize(width, height);
                                        } else if (mAdType == AdType.VerticalVideo) {
                                            final int width = (int) mVisibleContentSize.mWidth;
                                            final int height = (int) Math.round(width * (16.0 / 9.0));
                                            newAdSize = new AdSize(width, height);
                                        }
                                        mPublisherAdView.setAdSizes(newAdSize);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                reportAdError(ERROR_NO_RENDER_CONTAINER);
                            }
                        }
                    }
                });
            }
        }
    }

    private boolean isFluidAdSize(AdSize adSize) {
        return adSize.getHeight() == AdSize.FLUID.getHeight() && adSize.getWidth() == AdSize.FLUID.getWidth();
    }

    private void removeAdViewsIfNeeded() {
        if (mTempViewToRenderAd != null && mTempViewToRenderAd.getParent() != null) {
            ((ViewGroup) mTempViewToRenderAd.getParent()).removeView(mTempViewToRenderAd);
        }

        if (mPublisherAdView != null && mPublisherAdView.getParent() != null) {
            ((ViewGroup) mPublisherAdView.getParent()).removeView(mPublisherAdView);
        }
    }

    private void reportAdError(final int error) {
        // A late error for an ad view already unloaded is ignored.
        if (mPublisherAdView == null) {
            return;
        }
        mPublisherAdView.removeOnLayoutChangeListener(this);
        // Failed blocks further loads until unloadAd.
        mAdViewState = AdViewState.Failed;

        Log.d(TAG, "onAdFailedToLoad(), error: " + error);

        WritableMap data = Arguments.createMap();
        data.putInt("adState", mAdViewState.ordinal());
        data.putInt("errorCode", error);

        emitEvent(Events.EVENT_ON_DID_RECEIVE_AD_STATUS, data);
    }

    public static float pxToDp(float px, Context context){
        float dpi = context.getResources().getDisplayMetrics().densityDpi;
        // For example, 1080 px at 480 dpi gives 360 dp.
        return px / (dpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    // convert from pixels to DPI screen resolution dependant
    private int dpFromPixels(final int pixels) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest dp, e.g. 100 px at density 2.625 gives 38.
        return (int) (pixels / density + 0.5f);
    }

    /**
     * Walks up the parents to the first ListView, ScrollView or RecyclerView. Returns null when
     * there is none.
     */
    private static View findParentScrollView(final ViewParent parent) {
        View parentScrollView = null;
        if (parent == null) {
            return parentScrollView;
        }
        if (parent instanceof ListView || parent instanceof ScrollView || parent instanceof RecyclerView) {
            parentScrollView = (View) parent;
        } else {
            parentScrollView = findParentScrollView(parent.getParent());
        }
        return parentScrollView;
    }
}
