/*
 * Turns push SDK callbacks into JSON event strings and hands them to the current MainActivity
 * through dispatchPushToH5. Every dispatch method builds a JSONObject, may have TtsHelper speak
 * the event, then posts delivery to the main thread. If no activity is attached at that moment,
 * the JSON is buffered and replayed in arrival order by the next attach. The class also keeps the
 * last client id and a counter for JPush alias calls.
 */
package com.calrirex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 推送事件桥接：转发给 MainActivity → H5，未附着时暂存。
 */
public final class PushBridge {

    /**
     * Weak, so an activity that never called detach can still be collected; a cleared reference
     * counts as not attached.
     */
    private static WeakReference<MainActivity> activityRef;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<String> pendingEvents = new ArrayList<>();
    /**
     * Volatile, so a write on one thread is visible to readers on other threads.
     */
    private static volatile String lastClientId;
    private static int jpushAliasSeq = 1;

    private PushBridge() {
    }

    public static void attach(MainActivity activity) {
        activityRef = new WeakReference<MainActivity>(activity);
        // Buffered events are delivered synchronously here, ahead of any events still queued on
        // the main handler.
        flushPending(activity);
    }

    public static void detach(MainActivity activity) {
        // The identity check stops an older activity's detach from clearing a newer one that has
        // already attached.
        if (activityRef != null && activityRef.get() == activity) {
            activityRef = null;
        }
    }

    public static String getClientId() {
        return lastClientId;
    }

    public static void setClientId(String clientId) {
        lastClientId = clientId;
    }

    /**
     * Synchronized so concurrent callers get distinct numbers: 1, 2, 3 and so on from process
     * start.
     */
    public static synchronized int nextJPushSequence() {
        return jpushAliasSeq++;
    }

    /**
     * @param type 事件类型，如 clientId / online / transmit
     */
    public static void dispatchEvent(String type, String payload, String taskId, String messageId, String extra) {
        // Failures anywhere in building, speaking or posting are swallowed, so a bad event is
        // dropped silently.
        try {
            JSONObject o = new JSONObject();
            o.put("type", type);
            if (payload != null) {
                o.put("payload", payload);
            }
            if (taskId != null) {
                o.put("taskId", taskId);
            }
            if (messageId != null) {
                o.put("messageId", messageId);
            }
            if (extra != null) {
                o.put("extra", extra);
            }
            // clientId events repeat payload under a clientId key. online events turn extra into a
            // boolean that is true only for the exact string "true".
            if ("clientId".equals(type) && payload != null) {
                o.put("clientId", payload);
            }
            if ("online".equals(type) && extra != null) {
                o.put("online", "true".equals(extra));
            }
            if ("transmit".equals(type)) {
                MainActivity ma = activityRef != null ? activityRef.get() : null;
                Context ctx = ma != null ? ma : McmApplication.get();
                TtsHelper.speakPushEvent(ctx, "transmit", null, null, payload);
            }
            enqueueOrDeliver(o.toString());
        } catch (Exception ignored) {
        }
    }

    /** action: arrived | clicked */
    public static void dispatchNotificationFields(String action, String title, String content,
                                                  String payload, String taskId, String messageId) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "notification");
            o.put("action", action);
            if (title != null) {
                o.put("title", title);
            }
            if (content != null) {
                o.put("content", content);
            }
            if (payload != null) {
                o.put("payload", payload);
            }
            if (taskId != null) {
                o.put("taskId", taskId);
            }
            if (messageId != null) {
                o.put("messageId", messageId);
            }
            // Only arrived notifications are spoken; clicks are delivered without TTS.
            if ("arrived".equals(action)) {
                MainActivity ma = activityRef != null ? activityRef.get() : null;
                Context ctx = ma != null ? ma : McmApplication.get();
                TtsHelper.speakPushEvent(ctx, "notification", title, content, payload);
            }
            enqueueOrDeliver(o.toString());
        } catch (Exception ignored) {
        }
    }

    public static void dispatchVendorClick(String payload, String taskId) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "notification");
            o.put("action", "clicked");
            if (payload != null) {
                o.put("payload", payload);
            }
            if (taskId != null) {
                o.put("taskId", taskId);
            }
            // Vendor clicks carry no title or content, and their payload is always spoken before
            // delivery.
            MainActivity ma = activityRef != null ? activityRef.get() : null;
            Context ctx = ma != null ? ma : McmApplication.get();
            TtsHelper.speakPushEvent(ctx, "transmit", null, null, payload);
            enqueueOrDeliver(o.toString());
        } catch (Exception ignored) {
        }
    }

    private static void enqueueOrDeliver(final String json) {
        // Posting to the main looper means activityRef is read, and dispatchPushToH5 is called, on
        // the main thread whatever thread the caller is on.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                MainActivity ma = activityRef != null ? activityRef.get() : null;
                if (ma != null) {
                    ma.dispatchPushToH5(json);
                } else {
                    synchronized (pendingEvents) {
                        // Drop-oldest cap: once 51 events are buffered, the first is removed
                        // before each append, so the buffer never grows past 51.
                        if (pendingEvents.size() > 50) {
                            pendingEvents.remove(0);
                        }
                        pendingEvents.add(json);
                    }
                }
            }
        });
    }

    private static void flushPending(MainActivity activity) {
        List<String> copy;
        // Copy and clear under the lock, then deliver outside it, so dispatchPushToH5 never runs
        // while the buffer is locked.
        synchronized (pendingEvents) {
            if (pendingEvents.isEmpty()) {
                return;
            }
            copy = new ArrayList<String>(pendingEvents);
            pendingEvents.clear();
        }
        for (String msg : copy) {
            activity.dispatchPushToH5(msg);
        }
    }
}
