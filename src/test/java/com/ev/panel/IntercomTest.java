package com.ev.panel;

import static com.ev.panel.Panel.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SipAccounts;
import stubs.SipService;

/** Intercom watch and bell keeper, started by the API service, against the intercom app's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IntercomTest {
    /**
     * EVENTS is shared with other threads, so it is read while locked on the list itself. Field 2
     * of an entry is the event text; an empty list gives "".
     */
    static String lastEvent() {
        synchronized (AlarmService.EVENTS) { return AlarmService.EVENTS.isEmpty() ? "" : AlarmService.EVENTS.get(AlarmService.EVENTS.size() - 1)[2]; }
    }

    /** The intercom app changes a call and broadcasts it, as it does on the device. */
    static void change(Application app, int id, int state, String remote) throws Exception {
        // The call id, state and remote address given here become what the bound SipService
        // reports, and the broadcast tells the watch to read them again. The 10 ms of looper time
        // lets the receiver run.
        SipService.set(id, state, true, remote);
        app.sendBroadcast(new Intent("com.csipsimple.service.CALL_CHANGED"));
        idle(10);
    }

    @Test public void ringHangupTalkAndEndThroughTheApi() throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        // Fields are split on '|' into id, display_name, status_code and status_text, which the
        // /intercom/reg reply below returns as JSON.
        write(SipAccounts.file(), "1|Diyafon|200|OK");
        // Binding to this component name returns the SipService instance, so the watch can link as
        // it would to the real intercom app.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.videocom.videointercom", "com.csipsimple.service.SipService"), new SipService());
        Robolectric.setupContentProvider(SipAccounts.class, "com.csipsimple.db");
        Robolectric.buildService(PanelApiService.class).create();
        // Linking happens after create, on its own schedule, so the test polls for up to 5 s
        // instead of asserting at once.
        assertTrue(await(() -> call("GET", "/intercom", null).contains("\"linked\":true"), 5000));
        assertEquals("200 [{\"id\":\"1\",\"display_name\":\"Diyafon\",\"status_code\":\"200\",\"status_text\":\"OK\"}]",
                call("GET", "/intercom/reg", null));
        // Hangup is refused with 409 when no call is ringing.
        assertTrue(call("POST", "/intercom/hangup", null).startsWith("409 {\"error\":\"Çalan bir kapı zili yok\""));

        // An incoming call moves the state to "ringing"; the quoted display name becomes the event
        // text and the "from" field.
        change(app, 7, IntercomWatch.ST_INCOMING, "\"Kapı A\" <sip:101@kapi>");
        assertTrue(await(() -> "ringing".equals(IntercomWatch.state), 3000));
        assertEquals("Kapı zili: Kapı A", lastEvent());
        assertEquals("Kapı A", ok("GET", "/intercom", null).getString("from"));
        // A hangup while ringing ends the call in the service and logs it as silenced.
        JSONObject h = ok("POST", "/intercom/hangup", null);
        assertTrue(h.getBoolean("ok"));
        assertEquals("", read("sip_calls").trim());                 // the service ended the call
        assertEquals("Zil telefondan susturuldu (Kapı A)", lastEvent());
        // A later idle state after a silenced call adds no missed-call event.
        change(app, 0, 0, "");
        assertTrue(await(() -> "idle".equals(IntercomWatch.state), 3000));
        assertEquals("Zil telefondan susturuldu (Kapı A)", lastEvent());  // not logged as missed

        // With no display name, the caller is named by the SIP user part. Moving from INCOMING to
        // CONFIRMED makes the state "talking" and logs an answer.
        change(app, 8, IntercomWatch.ST_INCOMING, "<sip:102@kapi>");
        assertTrue(await(() -> "ringing".equals(IntercomWatch.state), 3000));
        change(app, 8, IntercomWatch.ST_CONFIRMED, "<sip:102@kapi>");
        assertTrue(await(() -> "talking".equals(IntercomWatch.state), 3000));
        assertEquals("Diyafon panelden cevaplandı", lastEvent());
        assertTrue(call("POST", "/intercom/hangup", null).startsWith("409"));   // talking is not ringing
        // Ending a call that was answered logs the end of the conversation.
        change(app, 8, 0, "");
        assertTrue(await(() -> "idle".equals(IntercomWatch.state), 3000));
        assertEquals("Diyafon görüşmesi bitti", lastEvent());

        // A call that goes from ringing to idle with no answer or hangup is logged as missed or
        // closed.
        change(app, 9, IntercomWatch.ST_INCOMING, "<sip:103@kapi>");
        assertTrue(await(() -> "ringing".equals(IntercomWatch.state), 3000));
        change(app, 9, 0, "");
        assertTrue(await(() -> "idle".equals(IntercomWatch.state), 3000));
        assertEquals("Zil sustu (cevapsız / panelden kapatıldı)", lastEvent());

        // Input i15 is the bell: two presses 300 ms apart must yield one bell event, not two.
        gpio('i', 15, 1); Thread.sleep(300);                      // the bell: two presses, one burst
        gpio('i', 15, 0); Thread.sleep(300);
        gpio('i', 15, 1); Thread.sleep(300);
        gpio('i', 15, 0); Thread.sleep(300);
        assertEquals(1, AlarmService.EVENTS.stream().filter(e -> e[2].equals("Kapı zili: Daire kapısı")).count());
        assertTrue(ok("GET", "/bell", null).getLong("lastPress") > 0);
        // The bell reply comes to contain a service-start line, which takes up to 25 s to appear.
        assertTrue(await(() -> call("GET", "/bell", null).contains("Starting service: Intent { cmp=com.videocom.gui"), 25000));
    }

    /** Writes one getCalls entry in the service's order. */
    static void entry(Parcel p, int id, int st, String remote, int in) {
        // Field order must match what parseCalls reads. A leading 1 marks a present entry, then
        // come the id, state, remote address and incoming flag among zeros and empty strings,
        // ending with seven more ints.
        p.writeInt(1); p.writeInt(0); p.writeInt(id); p.writeInt(st); p.writeInt(0); p.writeString(remote); p.writeInt(in);
        p.writeInt(0); p.writeInt(0); p.writeInt(0); p.writeString(""); p.writeLong(0); p.writeInt(0); p.writeString("");
        for (int k = 0; k < 7; k++) p.writeInt(0);
    }

    /**
     * The array count is 3, with a 0 marker between two entries, so parseCalls must keep a null in
     * the middle slot.
     */
    @Test public void parseCallsAndNames() {
        Parcel p = Parcel.obtain();
        p.writeInt(3);
        entry(p, 4, IntercomWatch.ST_CONFIRMED, "<sip:200@x>", 0);
        p.writeInt(0);                                            // a null entry
        entry(p, 5, IntercomWatch.ST_EARLY, "\"Kapı B\" <sip:102@x>", 1);
        p.setDataPosition(0);
        IntercomWatch.Call[] c = IntercomWatch.parseCalls(p);
        assertEquals(3, c.length);
        assertNull(c[1]);
        assertEquals(5, c[2].id);
        assertEquals(IntercomWatch.ST_EARLY, c[2].st);
        // An incoming flag of 1 reads as true and 0 as false.
        assertTrue(c[2].in && !c[0].in);
        assertEquals("\"Kapı B\" <sip:102@x>", c[2].remote);
        p.setDataPosition(0);
        // Overwriting the count with -1 must give an empty array rather than a failure.
        p.writeInt(-1);
        p.setDataPosition(0);
        assertEquals(0, IntercomWatch.parseCalls(p).length);
        p.recycle();

        // name() prefers a non-empty quoted display name, then the user part of the SIP URI with
        // or without angle brackets ("102"); null gives "Bilinmeyen".
        assertEquals("Kapı B", IntercomWatch.name("\"Kapı B\" <sip:102@x>"));
        assertEquals("102", IntercomWatch.name("\"\" <sip:102@x>"));
        assertEquals("102", IntercomWatch.name("sip:102"));
        assertEquals("Bilinmeyen", IntercomWatch.name(null));
    }
}
