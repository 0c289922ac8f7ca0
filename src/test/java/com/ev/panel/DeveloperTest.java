/*
 * Presses DeveloperActivity's buttons and checks what follows: its status lines, the files Panel's
 * read gives back (adb props, su.log, home, reboot) and, for the bridge, a BridgeServer or a plain
 * ServerSocket that speaks the frame format itself. Each test builds a fresh activity after
 * Panel's reset, and tearDown stops the bridge agent. The bridge tests show that a wrong secret is
 * refused while the agent keeps retrying. They also cover streams for the door and the camera over
 * a link that was welcomed, and that a dropped link is left with neither its stream nor its
 * pinger.
 */
package com.ev.panel;

import static com.ev.panel.Panel.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BridgeServer;
import stubs.DoorStation;

@RunWith(RobolectricTestRunner.class)
public class DeveloperTest {
    Application app;
    DeveloperActivity dev;

    @Before public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
        dev = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
    }

    @After public void tearDown() { PanelBridgeService.stopAgent(); }

    /**
     * Status lines change only after work done elsewhere, so this polls for up to 12 s for the
     * wanted prefix.
     */
    boolean shows(int id, String start) throws Exception {
        return await(() -> ((TextView) dev.findViewById(id)).getText().toString().startsWith(start), 12000);
    }

    @Test public void networkAdbOnAndOff() throws Exception {
        dev.findViewById(R.id.adb_on).performClick();
        assertTrue(shows(R.id.adb_status, "Durum: AÇIK  ("));
        assertEquals("5555", read("prop/service.adb.tcp.port").trim());
        assertEquals("1", read("adbtcp").trim());
        dev.findViewById(R.id.adb_off).performClick();
        assertTrue(shows(R.id.adb_status, "Durum: KAPALI"));
        // After the off button the adbtcp file is left empty rather than removed.
        assertEquals("", read("adbtcp"));
    }

    @Test public void tunnelLinesAndRestart() throws Exception {
        assertTrue(shows(R.id.bridge_status, "Cloudflare tüneli: kurulu değil"));
        // An empty cloudflared file next to a token makes the status show a tunnel that has
        // stopped; pressing bridge_cfg then runs the kill-and-restart line through su.
        write(new java.io.File(STATE, "cfd_token"), "t");
        write(new java.io.File(STATE, "cloudflared"), "");
        dev.onResume();
        assertTrue(shows(R.id.bridge_status, "Cloudflare tüneli: durdu — yeniden başlatılıyor"));
        dev.findViewById(R.id.bridge_cfg).performClick();
        assertTrue(shows(R.id.bridge_status, "Cloudflare tüneli: ÇALIŞIYOR ✓"));
        assertTrue(read("su.log").contains("busybox killall cloudflared; busybox setsid /system/bin/sh /data/local/tmp/cfd_run.sh"));
    }

    @Test public void setHomeWizardAndReboot() throws Exception {
        // With HomeActivity's HOME filter removed, SetHome.isHome is false, so ensure runs pm
        // set-home-activity with package/class, which is the text the home file must hold.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, HomeActivity.class));
        dev.findViewById(R.id.dev_sethome).performClick();
        assertTrue(await(() -> { try { return read("home").trim().equals("com.ev.panel/com.ev.panel.HomeActivity"); } catch (Exception e) { return false; } }, 5000));
        dev.findViewById(R.id.dev_setup).performClick();
        assertEquals(SetupWizardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        dev.findViewById(R.id.reboot).performClick();
        // Reboot first asks for confirmation; only the positive button writes the reboot file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> { try { return read("reboot").length() > 0; } catch (Exception e) { return false; } }, 5000));
    }

    /** Fills the bridge dialog that tapping the status line opens, and saves it. */
    void bridge(int port, String secret) {
        // The dialog's EditTexts are filled in the order collect finds them, with host, port,
        // secret and "panel-test"; at least four must exist.
        dev.findViewById(R.id.bridge_status).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String[] v = {"127.0.0.1", "" + port, secret, "panel-test"};
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        collect(d.getWindow().getDecorView(), fields);
        for (int i = 0; i < 4; i++) fields.get(i).setText(v[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /**
     * Walks the view tree depth first, so fields come out in on-screen layout order.
     */
    static void collect(android.view.View v, java.util.List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    @Test public void bridgeRefusesAWrongSecretThenOpensTheDoorAndStreamsTheCamera() throws Exception {
        BridgeServer server = new BridgeServer(17443, "ortak-sir");
        DoorStation door = new DoorStation(8080);
        try {
            bridge(17443, "yanlis");
            // The agent keeps retrying, so at least two refused hellos are awaited before its
            // error is checked.
            assertTrue(await(() -> server.log.stream().filter(l -> l.startsWith("hello refused")).count() >= 2, 8000));
            assertFalse(PanelAgent.CONNECTED);
            assertEquals("IOException: welcome reddedildi", PanelAgent.LASTERR);

            bridge(17443, "ortak-sir");
            // Saving the right secret starts PanelBridgeService.
            assertEquals(PanelBridgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertTrue(await(server::connected, 8000));
            assertTrue(PanelAgent.CONNECTED);
            server.open("door", "A");
            assertTrue(await(() -> server.log.contains("close 1"), 8000));
            assertTrue(server.log.contains("result 1 {\"status\":200,\"ctype\":\"\"}"));
            assertEquals(1, door.opened.get());
            // The camera's stream answers multipart; more than 1000 data bytes show that frames
            // are flowing, and a 0x12 frame for its id gets a close back.
            int cam = server.open("cam", "B");
            assertTrue(await(() -> server.dataBytes.get() > 1000, 8000));
            assertTrue(server.log.get(server.log.size() - 2).startsWith("result " + cam + " {\"status\":200,\"ctype\":\"multipart/x-mixed-replace"));
            server.send(0x12, cam);
            assertTrue(await(() -> server.log.contains("close " + cam), 8000));
        } finally { server.close(); door.stop(); }
    }

    /** {type, sid} of the next frame from the agent. */
    static int[] frame(DataInputStream in) throws IOException {
        // A frame is a type byte, an int stream id, an int length and that many payload bytes,
        // which are read and dropped; at end of stream readInt throws EOFException.
        int t = in.read(), sid = in.readInt();
        in.readFully(new byte[in.readInt()]);
        return new int[] {t, sid};
    }

    static void send(Socket s, int type, int sid, String payload) throws IOException {
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        // writeBytes writes one byte per char, so the length field matches the payload only for
        // ASCII text such as these JSON strings.
        o.writeByte(type); o.writeInt(sid); o.writeInt(payload.length()); o.writeBytes(payload); o.flush();
    }

    /** Takes the agent's next connection and welcomes it. */
    static Socket welcome(ServerSocket bridge) throws IOException {
        // The agent's first frame must be type 0x01, and it is answered with type 0x02 and
        // {"ok":true}; accept uses the caller's timeout.
        Socket s = bridge.accept();
        assertEquals(0x01, frame(new DataInputStream(s.getInputStream()))[0]);
        send(s, 0x02, 0, "{\"ok\":true}");
        return s;
    }

    @Test public void aDroppedLinkEndsItsSocketCameraStreamAndPinger() throws Exception {
        DoorStation door = new DoorStation(8080);
        try (ServerSocket bridge = new ServerSocket(17444, 4, InetAddress.getByName("127.0.0.1"))) {
            // Without this timeout, accept in welcome would wait forever if the agent never
            // connected.
            bridge.setSoTimeout(10000);
            bridge(17444, "sir");
            Socket first = welcome(bridge);
            DataInputStream in1 = new DataInputStream(first.getInputStream());
            send(first, 0x10, 5, "{\"kind\":\"cam\",\"target\":\"A\"}");
            // Frames of other types are skipped until the first 0x11 frame.
            while (frame(in1)[0] != 0x11) { }              // the camera's frames flow
            first.shutdownOutput();                          // the link ends on the bridge's side
            Socket second = welcome(bridge);                 // and the agent comes back
            first.setSoTimeout(5000);
            // With the 5 s timeout, an agent that kept the old socket open fails the test with
            // SocketTimeoutException instead of hanging it.
            while (in1.read() != -1) { }                     // the agent closed the old socket
            DataInputStream in2 = new DataInputStream(second.getInputStream());
            int pings = 0;
            try {
                for (long end = System.currentTimeMillis() + 21000; ; ) {
                    // At least 1 ms, because a timeout of 0 would mean waiting forever; the loop
                    // ends only by this timeout, after 21 s.
                    second.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                    int[] f = frame(in2);
                    // Stream id 5 belonged to the camera opened on the dropped link.
                    assertNotEquals("a frame of the old link's stream", 5, f[1]);
                    if (f[0] == 0x03) pings++;
                }
            } catch (SocketTimeoutException e) { }
            assertEquals(1, pings);                          // one ping in 20 s: the old pinger ended
        } finally { door.stop(); }
    }
}
