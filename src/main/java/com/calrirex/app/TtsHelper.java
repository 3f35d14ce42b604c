/*
 * Speaks text through one TextToSpeech engine for the process, made on the application context by
 * init or by the first speak. Text asked for before the engine reports success waits and is spoken
 * once it does; stop() stops speech and drops what waits. The push-speech switch lives in
 * McmApplication's preferences, on by default, and gates speakPushEvent alone.
 */
package com.calrirex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

/** 语音播报。 */
public final class TtsHelper {

    private static final String KEY_PUSH_SPEAK = "push_speak_enabled";

    private static TextToSpeech tts;
    private static boolean ready;
    private static final List<String> pending = new ArrayList<>();
    private static int utteranceSeq;

    private TtsHelper() {}

    public static synchronized void init(Context context) {
        if (tts != null || context == null) return;
        tts = new TextToSpeech(context.getApplicationContext(), TtsHelper::onInit);
    }

    private static synchronized void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            pending.clear();
            if (tts != null) tts.shutdown();
            tts = null;
            return;
        }
        ready = true;
        for (String text : pending) {
            say(text);
        }
        pending.clear();
    }

    public static synchronized void speak(Context context, String text) {
        if (text == null || text.trim().isEmpty()) return;
        init(context);
        if (ready) {
            say(text);
        } else {
            pending.add(text);
        }
    }

    private static void say(String text) {
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "mcm_" + (++utteranceSeq));
    }

    public static synchronized void stop() {
        pending.clear();
        if (tts != null) tts.stop();
    }

    public static void setPushSpeakEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PUSH_SPEAK, enabled).apply();
    }

    public static boolean isPushSpeakEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PUSH_SPEAK, true);
    }

    /** 通知播报内容（无内容时播标题），透传播报 payload。 */
    public static void speakPushEvent(Context ctx, String type, String title, String content,
                                      String payload) {
        if (ctx == null || !isPushSpeakEnabled(ctx)) return;
        String text;
        if ("notification".equals(type)) {
            text = content == null || content.isEmpty() ? title : content;
        } else {
            text = payload;
        }
        speak(ctx, text);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(McmApplication.PREF_NAME, Context.MODE_PRIVATE);
    }
}
