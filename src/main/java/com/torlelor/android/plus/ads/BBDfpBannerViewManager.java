/*
 * Connects React Native props, commands and view teardown to BBDfpBannerView instances. Each prop
 * setter hands its value straight to the view, and both the unloadAd command and dropping the view
 * unload the ad. Every BBDfpBannerView.Events constant is exported as a direct event. The manager
 * keeps no state, so all ad work lives in the view.
 */
package com.torlelor.android.plus.ads;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers BBDfpBannerView to JS: the "adData" and "isVisible" props, the "unloadAd" command, and
 * the view's events under their own names.
 */
public class BBDfpBannerViewManager extends SimpleViewManager<BBDfpBannerView> {
    /**
     * getName returns this, so it is the component name that JS must use.
     */
    public static final String REACT_CLASS = "BBDfpBannerView";
    public static final String COMMAND_UNLOAD_AD = "unloadAd";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected BBDfpBannerView createViewInstance(final ThemedReactContext reactContext) {
        return new BBDfpBannerView(reactContext);
    }

    @ReactProp(name = "adData")
    public void setAdData(final BBDfpBannerView view, @Nullable final ReadableMap adData) {
        // adData is null when the prop is cleared, and the view receives that null as it is.
        view.setAdData(adData);
    }

    @ReactProp(name = "isVisible")
    public void setIsVisible(final BBDfpBannerView view, final boolean isVisible) {
        view.setIsVisible(isVisible);
    }

    @Override
    public void receiveCommand(final BBDfpBannerView view, final String commandId, @Nullable final ReadableArray args) {
        // Compared as a string; any other command id is ignored, and args are never read.
        if (COMMAND_UNLOAD_AD.equals(commandId)) {
            view.unloadAd();
        }
    }

    @Override
    public void onDropViewInstance(final BBDfpBannerView view) {
        // Unloads before the base class drops the view, so an ad is not left loaded for a removed
        // view.
        view.unloadAd();
        super.onDropViewInstance(view);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        final Map<String, Object> events = new HashMap<>();
        for (final BBDfpBannerView.Events event : BBDfpBannerView.Events.values()) {
            final Map<String, Object> registration = new HashMap<>();
            // The event's toString is both the key and its registration name, so a constant
            // printing as X is exported as {X: {registrationName: X}}.
            registration.put("registrationName", event.toString());
            events.put(event.toString(), registration);
        }
        return events;
    }
}
