/*
 * Covers the push bridge with no provider configured and the way push events reach the page. Calls
 * with no AppID or AppKey answer with fixed results, and events dispatched through PushBridge
 * become window calls built by onPush. While no activity is attached, events wait in PushBridge's
 * static pendingEvents list, which drops its oldest entries past a bound and is flushed when the
 * app starts again. A push_payload extra on the launch or new intent arrives as a clicked
 * notification.
 */
package com.calrirex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {

    @Test
    public void pushCallsWithoutAProviderAnswerAsTheNoOpBackendDoes() throws Exception {
        startAgreed();
        // Without a provider, init and getClientId fail with configuration messages, turnOnPush
        // and turnOffPush succeed with "ok", and alias calls fail.
        assertEquals(false, call("isPushConfigured"));
        assertEquals("", call("getPushProvider"));
        call("initPush", "p1");
        assertEquals(result("__pushResult", "p1", false, "未配置推送，打包时请传入 getui_appid 或 jpush_appkey"), js());
        call("getClientId", "p2");
        assertEquals(result("__pushResult", "p2", false, "未配置推送 AppID/AppKey"), js());
        call("turnOnPush", "p3");
        assertEquals(result("__pushResult", "p3", true, "ok"), js());
        call("turnOffPush", "p4");
        assertEquals(result("__pushResult", "p4", true, "ok"), js());
        call("bindAlias", "user-1", "p5");
        assertEquals(result("__pushResult", "p5", false, "bindAlias failed"), js());
        call("unBindAlias", "user-1", "p6");
        assertEquals(result("__pushResult", "p6", false, "unBindAlias failed"), js());
    }

    @Test
    public void pushEventsReachThePageAndWaitWhileNoActivityIsAttached() {
        startAgreed();
        PushBridge.dispatchEvent("online", null, null, null, "true");
        // The online extra "true" is passed on as a string and also as a boolean online field.
        assertEquals(onPush("{\"type\":\"online\",\"extra\":\"true\",\"online\":true}"), js());
        PushBridge.dispatchEvent("clientId", "cid-9", null, null, null);
        assertEquals(onPush("{\"type\":\"clientId\",\"payload\":\"cid-9\",\"clientId\":\"cid-9\"}"), js());

        // Destroying the activity leaves no page, so the next events must be queued.
        controller.pause().stop().destroy();
        for (int i = 0; i < 53; i++) {
            PushBridge.dispatchEvent("transmit", "m" + i, null, null, null);
        }
        idle();
        // The same list is checked again after the restart, so flushing empties it in place rather
        // than replacing it.
        List<String> pending = ReflectionHelpers.getStaticField(PushBridge.class, "pendingEvents");
        // Of 53 events m0 to m52, the two oldest are dropped, leaving m2 through m52, which is 51
        // entries.
        assertEquals(51, pending.size());
        assertEquals("{\"type\":\"transmit\",\"payload\":\"m2\"}", pending.get(0));

        startAgreed();
        // Restarting delivers the queue in order; m52 is the last one sent.
        assertEquals(onPush("{\"type\":\"transmit\",\"payload\":\"m52\"}"), js());
        assertEquals(0, pending.size());
    }

    @Test
    public void pushPayloadExtraArrivesAsAClickedNotification() {
        McmApplication.setPrivacyAgreed(app, true);
        start(new Intent(app, MainActivity.class).putExtra("push_payload", "{\"order\":1}"));
        String clicked = "{\"type\":\"notification\",\"action\":\"clicked\",\"payload\":";
        // The payload is passed as a JSON string, escaped, not parsed into an object.
        assertEquals(onPush(clicked + "\"{\\\"order\\\":1}\"}"), js());
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("push_payload", "p-2"));
        assertEquals(onPush(clicked + "\"p-2\"}"), js());
        // Delivering the new intent's payload does not load another page.
        assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
    }
}
