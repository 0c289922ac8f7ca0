/*
 * Keeps one TCP link to a bridge server and multiplexes requests over it as frames tagged with a
 * stream id. run reconnects in a loop with growing delays. Each pass of connectAndServe opens the
 * socket, sends an HMAC-signed hello, requires a welcome, starts a pinger, then serves incoming
 * frames until the link fails. OPEN frames start either a one-shot door HTTP request or a camera
 * stream relayed as DATA frames, each on its own thread, and all writes go through writeFrame
 * under one lock. When a link ends, every camera stream in the map is cancelled before the next
 * attempt.
 */
package com.ev.panel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Paneli bridge sunucusuna bagli tutan istemci.
 *
 * TEK baglanti kurar; kapi acma / kamera yayini gibi onceden-
 * kaydedilmis komutlari idare eder.
 *
 * Reconnect: 1s/2s/5s/10s/30s backoff (max 30s). Heartbeat: 20s.
 */
public class PanelAgent implements Runnable {

    // -------- multiplex frame tipleri --------
    private static final int T_HELLO   = 0x01;
    private static final int T_WELCOME = 0x02;
    private static final int T_PING    = 0x03;
    private static final int T_PONG    = 0x04;
    private static final int T_OPEN    = 0x10;
    private static final int T_DATA    = 0x11;
    private static final int T_CLOSE   = 0x12;
    private static final int T_RESULT  = 0x13;

    // -------- durum --------
    public static volatile boolean CONNECTED = false;
    public static volatile String  LASTERR   = "";

    // -------- endpoint'ler (onceden-kaydedilmis komutlar) --------
    // kapi istasyonu IP'leri CameraActivity'nin okudugu ayarlardan (ayni varsayilanlar)
    private static String endpoint(String target, String path) {
        // Only targets "A" and "B" map to an address, read from a config file with a default. Any
        // other target gives null, which makes the new URL call in doDoor or LocalStream throw.
        String ip = "A".equals(target) ? PanelApiService.readCfg("cam_a_ip.txt", "172.16.131.100")
                  : "B".equals(target) ? PanelApiService.readCfg("cam_b_ip.txt", "172.16.132.100") : null;
        return ip == null ? null : "http://" + ip + ":8080/" + path;
    }

    // -------- baglanti parametreleri --------
    private final String bridgeHost;
    private final int    bridgePort;
    private final String secret;
    private final String agentId;

    private volatile boolean running = true;
    /**
     * Replaced on each connect; stop closes whichever socket is current.
     */
    private Socket sock;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Serializes whole frames from the read loop, pinger, door and camera threads so their header
     * and payload bytes never interleave on out.
     */
    private final Object writeLock = new Object();
    /** sid -> aktif kamera akisi */
    private final Map<Long, LocalStream> streams =
            Collections.synchronizedMap(new HashMap<Long, LocalStream>());

    public PanelAgent(String bridgeHost, int bridgePort, String secret, String agentId) {
        this.bridgeHost = bridgeHost;
        this.bridgePort = bridgePort;
        this.secret     = secret;
        this.agentId    = agentId;
    }

    /**
     * Closing the socket makes a blocked readFrame throw, so run leaves connectAndServe, sees
     * running false and exits without sleeping.
     */
    public void stop() {
        running = false;
        closeQuietly(sock);
    }

    @Override
    public void run() {
        // Delay in seconds per consecutive failure: 1, 2, 5, 10, then 30 for every later one.
        // attempt resets only when connectAndServe returns normally; an exception, including the
        // 60 s read timeout, keeps it climbing.
        int[] backoff = {1, 2, 5, 10, 30};
        int attempt = 0;

        while (running) {
            try {
                connectAndServe();
                attempt = 0;     // basariyla baglandi -> backoff sifirla
            } catch (Exception e) {
                LASTERR = e.getClass().getSimpleName() + ": " + e.getMessage();
            } finally {
                CONNECTED = false;
                closeQuietly(sock);
                synchronized (streams) {   // this link's camera streams end with it
                    // Each cancel disconnects that camera's HTTP connection, so its worker leaves
                    // its blocked read and runs finish.
                    for (LocalStream ls : streams.values()) ls.cancel();
                    streams.clear();
                }
            }
            if (!running) break;

            // Example: on the third straight failure attempt is 2, so the wait is 5 s. From the
            // fifth failure on it stays at index 4, which is 30 s.
            int wait = backoff[Math.min(attempt, backoff.length - 1)];
            try { Thread.sleep(wait * 1000L); } catch (InterruptedException e) {}
            if (attempt < backoff.length - 1) attempt++;
        }
    }

    // =========================================================
    // baglan, hello yolla, welcome bekle, sonra frame dongusu
    // =========================================================
    private void connectAndServe() throws Exception {
        sock = new Socket();
        // The connect gives up after 10 s; keep-alive lets the OS probe an idle link.
        sock.connect(new InetSocketAddress(bridgeHost, bridgePort), 10000);
        sock.setKeepAlive(true);
        in  = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));

        sendHello();

        // The first frame must be a WELCOME whose payload contains the exact text "ok":true.
        // Anything else, or end of stream, aborts this attempt.
        Frame w = readFrame();
        if (w == null || w.type != T_WELCOME) throw new IOException("welcome reddedildi");
        if (!new String(w.payload, "UTF-8").contains("\"ok\":true")) {
            throw new IOException("welcome reddedildi");
        }
        CONNECTED = true;
        LASTERR   = "";

        // The pinger starts only after the welcome, so HELLO is always the first frame written on
        // a link.
        startPinger();
        readLoop();    // donerse hata/kopma -> reconnect
    }

    private void sendHello() throws Exception {
        long   ts    = System.currentTimeMillis() / 1000L;
        // 16 random bytes give a 32-character hex nonce. The signature is HMAC-SHA256 keyed with
        // the secret over agentId.ts.nonce, with ts in Unix seconds.
        String nonce = randomHex(16);
        String sig   = hmacHex(secret, agentId + "." + ts + "." + nonce);
        String json  = "{\"agent\":\"" + agentId + "\",\"ts\":" + ts +
                       ",\"nonce\":\"" + nonce + "\",\"hmac\":\"" + sig + "\"}";
        writeFrame(T_HELLO, 0, json.getBytes("UTF-8"));
    }

    private void startPinger() {
        // Because it holds this socket, a pinger from an earlier link stops once that socket
        // closes, even after sock points to a new one. A failed write closes the socket, which
        // makes readLoop fail.
        final Socket s = sock;   // this link's socket: the pinger ends with it
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (running && !s.isClosed()) {
                        Thread.sleep(20000);
                        if (!s.isClosed()) writeFrame(T_PING, 0, new byte[0]);
                    }
                } catch (Exception e) { closeQuietly(s); }
            }
        }, "panel-pinger");
        t.setDaemon(true);
        t.start();
    }

    private void readLoop() throws Exception {
        // A readFrame that gets no byte for 60 s throws, ending this link through the exception
        // path.
        sock.setSoTimeout(60000);   // 60s sessizlik = olu baglanti
        while (running) {
            Frame f = readFrame();
            // End of stream returns normally, which resets the backoff in run.
            if (f == null) break;
            switch (f.type) {
                case T_PING:  writeFrame(T_PONG, 0, new byte[0]); break;
                case T_OPEN:  handleOpen(f.sid, new String(f.payload, "UTF-8")); break;
                case T_CLOSE: {
                    // A CLOSE for a sid with no camera stream, such as a door request, is ignored.
                    // cancel makes that worker send its own CLOSE back.
                    LocalStream ls = streams.remove(f.sid);
                    if (ls != null) ls.cancel();
                    break;
                }
                default: break;
            }
        }
    }

    // =========================================================
    // OPEN: kind'a gore kapi / kamera
    // =========================================================
    private void handleOpen(final long sid, final String req) {
        // Example: {"kind":"cam","target":"A"} gives kind cam and target A. A missing key gives
        // "", so a missing kind falls to the 400 branch.
        final String kind   = jsonStr(req, "kind");
        final String target = jsonStr(req, "target");

        if ("door".equals(kind)) {
            // kapi endpoint'ine istek -> result
            new Thread(new Runnable() {
                public void run() { doDoor(sid, target); }
            }, "door-" + sid).start();
        } else if ("cam".equals(kind)) {
            // MJPEG yayini: arka planda okur, DATA frame'leri yollar
            LocalStream ls = new LocalStream(sid);
            // Registered before start, so a CLOSE or link teardown arriving right away can find
            // and cancel it.
            streams.put(sid, ls);
            ls.start(target);
        } else {
            // Unknown kinds get status 400, then CLOSE for the same sid.
            sendResult(sid, 400, "");
            writeFrameSafe(T_CLOSE, sid, new byte[0]);
        }
    }

    private void doDoor(long sid, String target) {
        HttpURLConnection conn = null;
        int status = 0;
        try {
            conn = (HttpURLConnection) new URL(endpoint(target, "opendoor")).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestMethod("GET");
            // Blocks until the response headers arrive. Any failure, including a null endpoint,
            // reports 502 instead.
            status = conn.getResponseCode();
            // The body is read to its end and discarded. For 4xx/5xx it comes from the error
            // stream.
            drain(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
        } catch (Exception e) {
            status = 502;
        } finally {
            if (conn != null) conn.disconnect();
        }
        sendResult(sid, status, "");
        writeFrameSafe(T_CLOSE, sid, new byte[0]);
    }

    private void sendResult(long sid, int status, String ct) {
        // Quotes are removed from the content type before it goes into the JSON text. Example:
        // status 200 with image/jpeg yields {"status":200,"ctype":"image/jpeg"}.
        String j = "{\"status\":" + status + ",\"ctype\":\"" +
                (ct == null ? "" : ct.replace("\"", "")) + "\"}";
        writeFrameSafe(T_RESULT, sid, j.getBytes());
    }

    /** Bir kamera icin: backend'den ham MJPEG'i oku, DATA frame olarak yolla. */
    private class LocalStream {
        final long sid;
        volatile boolean cancelled = false;
        /**
         * Set by the worker and disconnected by cancel to break a blocked read.
         */
        HttpURLConnection conn;
        Thread worker;

        LocalStream(long sid) { this.sid = sid; }

        void start(final String target) {
            worker = new Thread(new Runnable() {
                public void run() {
                    InputStream is = null;
                    try {
                        URL u = new URL(endpoint(target, "video"));
                        conn = (HttpURLConnection) u.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(15000);
                        conn.setRequestMethod("GET");
                        // The RESULT goes out before any DATA. It carries the backend status and
                        // its content type, or multipart/x-mixed-replace when none is given.
                        int status = conn.getResponseCode();
                        String ct  = conn.getContentType();
                        // result'ta status + content-type
                        sendResult(sid, status, ct == null ? "multipart/x-mixed-replace" : ct);

                        // Non-2xx responses relay no body, but finish still sends CLOSE.
                        if (status / 100 != 2) {
                            return;   // finally finishes
                        }
                        is = conn.getInputStream();
                        byte[] buf = new byte[16 * 1024];
                        int n;
                        // Each DATA frame carries at most 16 KiB, well under the frame cap.
                        // cancelled is checked between reads, and a write failure throws out of
                        // the loop.
                        while (!cancelled && (n = is.read(buf)) != -1) {
                            if (n > 0) writeFrame(T_DATA, sid, Arrays.copyOf(buf, n));
                        }
                    } catch (Exception e) {
                        // bagli degil / akis koptu -> sessizce temizle
                    } finally {
                        closeQuietly(is);
                        // finish runs on every exit path, so a stream that started always gets a
                        // CLOSE attempt from this side.
                        finish();
                    }
                }
            }, "cam-" + sid);
            worker.setDaemon(true);
            worker.start();
        }

        void cancel() {
            cancelled = true;
            if (conn != null) conn.disconnect();   // IO'yu kir
        }

        private void finish() {
            // Harmless if the read loop or run already removed this sid.
            streams.remove(sid);
            if (conn != null) conn.disconnect();
            // akisin kapandigini bridge'e bildir
            writeFrameSafe(T_CLOSE, sid, new byte[0]);
        }
    }

    // =========================================================
    // multiplex frame engine: [type u8][sid u32][len u32][payload]
    // =========================================================
    private static class Frame {
        int type; long sid; byte[] payload;
    }

    /**
     * Wire format: one type byte, then sid and payload length as big-endian unsigned 32-bit
     * values, then the payload. End of stream at a frame start returns null; end of stream inside
     * a frame throws EOFException.
     */
    private Frame readFrame() throws IOException {
        int type = in.read();
        if (type < 0) return null;
        long sid = readU32();
        long len = readU32();
        // Caps allocation at 1,048,576 bytes per frame; a larger length aborts the link.
        if (len > (1L << 20)) throw new IOException("frame too big");
        byte[] payload = new byte[(int) len];
        in.readFully(payload);
        Frame f = new Frame();
        f.type = type; f.sid = sid; f.payload = payload;
        return f;
    }

    private long readU32() throws IOException {
        int a = in.readUnsignedByte(), b = in.readUnsignedByte(),
            c = in.readUnsignedByte(), d = in.readUnsignedByte();
        // Widening a to long before the shift keeps values of 2^31 and up positive. Example: bytes
        // 00 00 01 02 give 258.
        return ((long) a << 24) | (b << 16) | (c << 8) | d;
    }

    private void writeFrame(int type, long sid, byte[] payload) throws IOException {
        synchronized (writeLock) {
            out.writeByte(type);
            // Writes the sid's low 32 bits, the same layout readU32 decodes.
            out.writeInt((int) sid);
            out.writeInt(payload.length);
            if (payload.length > 0) out.write(payload);
            // A flush per frame sends small control frames at once instead of leaving them
            // buffered.
            out.flush();
        }
    }

    private void writeFrameSafe(int type, long sid, byte[] payload) {
        // For threads that cannot throw. A write error closes the socket, so the read loop fails
        // and the link is rebuilt.
        try { writeFrame(type, sid, payload); } catch (IOException e) { closeQuietly(sock); }
    }

    // =========================================================
    // yardimcilar
    // =========================================================
    private static final SecureRandom RNG = new SecureRandom();

    private static String hmacHex(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        return toHex(mac.doFinal(data.getBytes("UTF-8")));
    }

    private static String randomHex(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Masking with 0xff avoids sign extension, and single digits get a leading zero: byte
            // -1 gives ff, byte 10 gives 0a.
            String s = Integer.toHexString(x & 0xff);
            sb.append(s.length() == 1 ? "0" + s : s);
        }
        return sb.toString();
    }

    /** Minimal JSON string alani cekici. */
    private static String jsonStr(String json, String key) {
        // Finds the quoted key, then the next colon, then returns the text between the following
        // two double quotes. Returns "" when any of these is missing.
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return "";
        int c = json.indexOf(':', k);  if (c < 0) return "";
        int q1 = json.indexOf('"', c + 1);  if (q1 < 0) return "";
        int q2 = json.indexOf('"', q1 + 1); if (q2 < 0) return "";
        return json.substring(q1 + 1, q2);
    }

    private static void drain(InputStream is) {
        try {
            byte[] b = new byte[4096];
            // A null stream skips the loop and is then passed to closeQuietly, which ignores null.
            while (is != null && is.read(b) != -1) { }
        } catch (Exception e) { } finally { closeQuietly(is); }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) try { c.close(); } catch (Exception e) { }
    }

    private static void closeQuietly(Socket s) {
        if (s != null) try { s.close(); } catch (Exception e) { }
    }
}
