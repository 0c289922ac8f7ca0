/*
 * Stand-in for the phone bridge server that PanelAgent keeps a connection to. Frames are
 * [type u8][sid u32][len u32][payload]. It checks the hello's HMAC-SHA256 (hex, over
 * agent.ts.nonce) with the shared secret, answers WELCOME {"ok":true} or {"ok":false} and closes,
 * answers PING with PONG, sends OPEN door/cam commands and prints every RESULT, DATA and CLOSE.
 * Run alone: java -cp target/test-classes stubs.BridgeServer <port> <secret>, then type
 * "door A", "cam B", "close <sid>" or "ping".
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BridgeServer extends Thread {
    /** One line per event: "hello ok agent", "hello refused", "result sid {...}", "data sid n", "close sid", "pong". */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final AtomicInteger dataBytes = new AtomicInteger();
    private final ServerSocket server;
    private final String secret;
    private volatile DataOutputStream out;
    private final AtomicInteger nextSid = new AtomicInteger(1);

    public BridgeServer(int port, String secret) throws Exception {
        super("bridge-stand-in");
        this.secret = secret;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        setDaemon(true);
        start();
    }

    public void close() throws IOException { server.close(); }

    public boolean connected() { return out != null; }

    private void note(String s) { log.add(s); System.out.println("[bridge] " + s); }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream o = new DataOutputStream(s.getOutputStream());
                int type = in.read();
                in.readInt();
                byte[] p = new byte[in.readInt()];
                in.readFully(p);
                String hello = new String(p, "UTF-8");
                String agent = field(hello, "agent"), ts = field(hello, "ts"), nonce = field(hello, "nonce");
                // A refused hello still gets a WELCOME with ok false. The socket is then closed by
                // try-with-resources when the loop continues.
                boolean ok = type == 1 && hmacHex(secret, agent + "." + ts + "." + nonce).equals(field(hello, "hmac"));
                write(o, 2, 0, ok ? "{\"ok\":true}" : "{\"ok\":false,\"err\":\"hmac\"}");
                if (!ok) { note("hello refused " + agent); continue; }
                note("hello ok " + agent);
                out = o;
                while (true) {
                    int t = in.read();
                    if (t < 0) break;
                    int sid = in.readInt();
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    if (t == 3) write(o, 4, 0, "");
                    else if (t == 4) note("pong");
                    else if (t == 0x13) note("result " + sid + " " + new String(b, "UTF-8"));
                    else if (t == 0x11) { if (dataBytes.getAndAdd(b.length) == 0) note("data " + sid + " " + b.length); }
                    else if (t == 0x12) note("close " + sid);
                }
            } catch (Exception e) {
                if (!server.isClosed()) note("dropped: " + e);
            }
            // Clearing out makes open and send throw "no agent connected" until the next accepted
            // hello.
            out = null;
        }
    }

    /** Sends OPEN {"kind":kind,"target":target} and gives its sid. */
    public int open(String kind, String target) throws IOException {
        int sid = nextSid.getAndIncrement();
        write(out, 0x10, sid, "{\"kind\":\"" + kind + "\",\"target\":\"" + target + "\"}");
        return sid;
    }

    public void send(int type, int sid) throws IOException { write(out, type, sid, ""); }

    private static void write(DataOutputStream o, int type, int sid, String payload) throws IOException {
        if (o == null) throw new IOException("no agent connected");
        byte[] b = payload.getBytes("UTF-8");
        synchronized (o) {
            o.writeByte(type); o.writeInt(sid); o.writeInt(b.length); o.write(b); o.flush();
        }
    }

    static String field(String json, String key) {
        int k = json.indexOf("\"" + key + "\":");
        if (k < 0) return "";
        int s = k + key.length() + 3, e = s;
        while (e < json.length() && ",}".indexOf(json.charAt(e)) < 0) e++;
        return json.substring(s, e).replace("\"", "");
    }

    static String hmacHex(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte x : mac.doFinal(data.getBytes("UTF-8"))) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static void main(String[] a) throws Exception {
        BridgeServer b = new BridgeServer(Integer.parseInt(a[0]), a[1]);
        System.out.println("bridge on 127.0.0.1:" + a[0] + " — door A|B, cam A|B, close <sid>, ping");
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String l; (l = r.readLine()) != null; ) {
            String[] w = l.trim().split("\\s+");
            try {
                if (w[0].equals("door") || w[0].equals("cam")) System.out.println("sid " + b.open(w[0], w[1]));
                else if (w[0].equals("close")) b.send(0x12, Integer.parseInt(w[1]));
                else if (w[0].equals("ping")) b.send(3, 0);
            } catch (Exception e) { System.out.println(e); }
        }
    }
}
