/*
 * Tests text to speech through TtsHelper's process-wide engine, which @Before clears so each test
 * creates its own. Speak calls resolve at once, but text waits until the engine reports SUCCESS to
 * its OnInitListener. Push notifications and transmit events are spoken only while the push speech
 * switch, kept across starts, is on.
 */
package com.calrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest extends AppHarness {

    /** The engine is the process's; each test's application gets a new one. */
    @Before
    public void newProcess() {
        // TtsHelper keeps the engine and its ready flag in statics, so without this a test would
        // reuse an engine already initialised.
        ReflectionHelpers.setStaticField(TtsHelper.class, "tts", null);
        ReflectionHelpers.setStaticField(TtsHelper.class, "ready", false);
    }

    @Test
    public void speakWaitsForTheEngineAndStopStops() throws Exception {
        startAgreed();
        call("speak", "作废", "s0");
        call("stopSpeak", "s1");
        call("speak", "您有新订单", "s2");
        // The speak call resolves "ok" before anything is spoken.
        assertEquals(result("__pushResult", "s2", true, "ok"), js());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(engine.getLastSpokenText());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Only the text queued after stopSpeak is spoken once the engine is ready; "作废" is not.
        assertEquals(List.of("您有新订单"), engine.getSpokenTextList());
        call("speak", "第二条", "s2");
        // Once ready, the text is spoken right away.
        assertEquals("第二条", engine.getLastSpokenText());
        call("stopSpeak", "s3");
        assertTrue(engine.isStopped());
        assertEquals(result("__pushResult", "s3", true, "ok"), js());
    }

    @Test
    public void pushSpeechSwitchIsKeptAcrossStartsAndGatesArrivedNotifications() throws Exception {
        startAgreed();
        // The switch is on by default.
        assertEquals(true, call("isPushSpeakEnabled"));
        PushBridge.dispatchNotificationFields("arrived", "新订单", "桌号 5", null, null, null);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // An arrived notification speaks its body, not its title.
        assertEquals("桌号 5", engine.getLastSpokenText());
        PushBridge.dispatchNotificationFields("arrived", "只有标题", "", null, null, null);
        // With an empty body the title is spoken.
        assertEquals("只有标题", engine.getLastSpokenText());
        PushBridge.dispatchEvent("transmit", "透传内容", null, null, null);
        assertEquals("透传内容", engine.getLastSpokenText());
        engine.clearLastSpokenText();
        // A clicked notification is not spoken.
        PushBridge.dispatchNotificationFields("clicked", "新订单", "不播报", null, null, null);
        idle();
        assertNull(engine.getLastSpokenText());

        call("setPushSpeakEnabled", false, "s4");
        assertEquals(result("__pushResult", "s4", true, "off"), js());
        // A new start reads the switch back as off, so the setting is kept.
        start(new Intent(app, MainActivity.class));
        assertEquals(false, call("isPushSpeakEnabled"));
        PushBridge.dispatchNotificationFields("arrived", "新订单", "桌号 6", null, null, null);
        assertNull(engine.getLastSpokenText());
    }
}
