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
    /**
     * This is the module name JavaScript looks up, so changing it breaks the binding.
     */
    public static final String NAME = "WeldeFen";

    /**
     * Blocking synchronous methods run on the JavaScript thread and return their value directly
     * instead of through a Promise, so implementations should return quickly.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean canHandleResponse(String str);

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String challengeReferenceId();

    /**
     * Asynchronous methods report results only through the supplied Promise.
     */
    @ReactMethod
    public abstract void handleResponse(String str, Promise promise);

    @ReactMethod
    public abstract void headersForURLRequest(@Nullable String str, Promise promise);

    @ReactMethod
    public abstract void registerOutgoingUrlRequest(String str, @Nullable String str2, Promise promise);

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String sdkVersion();

    @ReactMethod
    public abstract void setAdditionalData(ReadableMap readableMap, @Nullable String str, Promise promise);

    @ReactMethod
    public abstract void setCustomParameters(ReadableMap readableMap, @Nullable String str, Promise promise);

    @ReactMethod
    public abstract void setUserId(@Nullable String str, @Nullable String str2, Promise promise);

    @ReactMethod
    public abstract void startWithAppId(String str, @Nullable ReadableMap readableMap, Promise promise);

    @ReactMethod
    public abstract void startWithAppIds(ReadableArray readableArray, @Nullable ReadableMap readableMap, Promise promise);

    /**
     * May return null to JavaScript.
     */
    @Nullable
    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String vid(String str);

    public NativeWeldeFenSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * Sends the event under the fixed name "onBotDefenderEvent", so JavaScript listeners must
     * subscribe with exactly this string.
     */
    protected final void emitOnBotDefenderEvent(ReadableMap data) {
        this.mEventEmitterCallback.invoke("onBotDefenderEvent", data);
    }
}
