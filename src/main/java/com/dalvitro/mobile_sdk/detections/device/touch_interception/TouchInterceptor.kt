/*
 * Wraps every activity window's callback in a dynamic proxy, so each touch is copied and handed
 * off while the original callback still handles it. Windows are hooked when an activity is created
 * and when it starts, and the proxy launches one coroutine per touch on the single-threaded scope.
 * A phase change sends one request task to each session, and reportTouchState restarts a 10-second
 * idle timer that then runs IdleTimerTask. Phase changes send requests only once sessionManager is
 * set.
 */
package com.dalvitro.mobile_sdk.detections.device.touch_interception

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.MotionEvent
import android.view.Window
import com.dalvitro.mobile_sdk.api_data.ApiRequestType
import com.dalvitro.mobile_sdk.session.RequestRegisterTask
import com.dalvitro.mobile_sdk.session.SdkController
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Records the touches of every activity window and turns the touch phases into session requests. */
internal object TouchInterceptor {
    /** Without a touch for this long, the phase turns idle. */
    private const val IDLE_TIMEOUT_MS = 10_000L

    /**
     * Read and changed by the tasks on scope, which the dispatcher runs one at a time.
     */
    val state = TouchState()

    /** One task at a time, so the touch lists are never changed concurrently. */
    val dispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed touch task from cancelling the scope and every later task.
     */
    val scope = CoroutineScope(dispatcher + SupervisorJob())
    var eventChannel: Channel<MotionEvent>? = null
    var timer: Timer? = null
    var sessionManager: SdkController? = null

    private var currentPhase = InterceptorPhase.WAITING_FOR_TOUCHES

    /** A change to any phase but the wait queues its request type on every session. */
    fun setPhase(phase: InterceptorPhase) {
        // Repeating the current phase sends nothing, so a run of touches gives one
        // FIRST_TOUCH_EVENT request, not one per touch.
        if (phase == currentPhase) return
        currentPhase = phase
        val type = when (phase) {
            // currentPhase is already set when this returns, so the next touch phase still counts
            // as a change.
            InterceptorPhase.WAITING_FOR_TOUCHES -> return
            InterceptorPhase.RECEIVED_FIRST_TOUCH -> ApiRequestType.FIRST_TOUCH_EVENT
            InterceptorPhase.CAPACITY_IS_FULL -> ApiRequestType.CAPACITY_IS_FULL
            InterceptorPhase.IDLE_WITHOUT_TOUCH -> ApiRequestType.SCHEDULED_REPORT
        }
        // Without a manager the phase is still recorded, but no request goes out.
        val manager = sessionManager ?: return
        for (session in manager.sessions) {
            // Each request runs on its own session's scope, so a slow session does not hold up the
            // others.
            session.scope.launch { RequestRegisterTask(session, type).execute() }
        }
    }

    /** The touches changed: the idle timer starts again. */
    fun reportTouchState() {
        // Cancelling ends the old Timer's thread, and each call makes a new Timer because a
        // cancelled one can't schedule again.
        timer?.cancel()
        // For example, touches at 0 s and 4 s make the idle task run at 14 s, not at 10 s.
        timer = Timer().also { it.schedule(IdleTimerTask(), IDLE_TIMEOUT_MS) }
    }

    /** Hooks the window of every activity created from now on; each touch event goes to the channel. */
    fun registerTouchListener(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Both create and start call hook; the second call finds the proxy already in place
            // and returns, unless the callback was replaced in between.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = hook(activity.window)
            override fun onActivityStarted(activity: Activity) = hook(activity.window)
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun hook(window: Window?) {
        // A window with no callback is left as it is.
        val original = window?.callback ?: return
        // The check spots this object's own proxy, so hooking twice never nests proxies, which
        // would send every touch twice.
        if (Proxy.isProxyClass(original.javaClass) && Proxy.getInvocationHandler(original) is TouchHandler) return
        // The proxy implements only Window.Callback, so any other interface the original callback
        // has can't be seen through it.
        window.callback = Proxy.newProxyInstance(
            TouchInterceptor::class.java.classLoader, arrayOf(Window.Callback::class.java), TouchHandler(original)
        ) as Window.Callback
    }

    private class TouchHandler(private val original: Window.Callback) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
            if (method.name == "dispatchTouchEvent") {
                // as? gives null for a missing or non-MotionEvent first argument, and such a call
                // is simply forwarded.
                val event = args?.get(0) as? MotionEvent
                if (event != null) {
                    // The window recycles its event, so the channel gets a copy.
                    val copy = MotionEvent.obtain(event)
                    // The launch does not wait, so the copy is queued before the window handles
                    // the event.
                    scope.launch { SendTouchEventCoroutine(copy)() }
                }
            }
            return try {
                // Every method is forwarded, touch or not, and the original's result is returned,
                // so dispatchTouchEvent still reports whether the event was consumed.
                method.invoke(original, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                // Unwrapping the reflection wrapper lets the caller see the original callback's
                // own exception.
                throw e.targetException
            }
        }
    }
}
