/*
 * Declares the JavaScript-facing contract of a React Native native module named "WeldeFen",
 * leaving every operation abstract for a concrete subclass to implement. Methods flagged as
 * blocking synchronous hand their return value straight back to the calling JavaScript, while the
 * others report their outcome through the Promise passed in. Events travel the other way through
 * emitOnBotDefenderEvent.
 */
package com.weldefen;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeWeldeFenSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "WeldeFen";

    /**
     * Blocking synchronous methods stall the calling JavaScript until they return.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean canHandleResponse(String response);

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String challengeReferenceId();

    @ReactMethod
    public abstract void handleResponse(String response, Promise promise);

    @ReactMethod
    public abstract void headersForURLRequest(@Nullable String appId, Promise promise);

    @ReactMethod
    public abstract void registerOutgoingUrlRequest(String url, @Nullable String appId, Promise promise);

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String sdkVersion();

    @ReactMethod
    public abstract void setAdditionalData(ReadableMap parameters, @Nullable String appId, Promise promise);

    @ReactMethod
    public abstract void setCustomParameters(ReadableMap parameters, @Nullable String appId, Promise promise);

    @ReactMethod
    public abstract void setUserId(@Nullable String userId, @Nullable String appId, Promise promise);

    @ReactMethod
    public abstract void startWithAppId(String appId, @Nullable ReadableMap policy, Promise promise);

    @ReactMethod
    public abstract void startWithAppIds(ReadableArray appIds, @Nullable ReadableMap policy, Promise promise);

    /**
     * May return null, so JavaScript callers must handle a missing value.
     */
    @Nullable
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String vid(String appId);

    public NativeWeldeFenSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        // React Native looks the module up by this name, so JavaScript must request exactly
        // "WeldeFen".
        return NAME;
    }

    /**
     * JavaScript listeners subscribe by the event name "onBotDefenderEvent", so changing it here
     * breaks them.
     */
    protected final void emitOnBotDefenderEvent(ReadableMap data) {
        this.mEventEmitterCallback.invoke("onBotDefenderEvent", data);
    }
}
