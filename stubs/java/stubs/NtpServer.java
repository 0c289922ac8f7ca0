/*
 * Stand-in for the public NTP servers TimeSync asks (pool.ntp.org, time.google.com,
 * time.cloudflare.com), which stubs/hosts points at 127.0.0.1. Answers SNTP on UDP 123 with this
 * machine's time; a non-zero offset (ms) makes the panel's own clock look off by that much, the way
 * a device clock drifts. Run alone: java -cp target/test-classes stubs.NtpServer [offsetMs]
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class NtpServer extends Thread {
    public volatile long offsetMs;
    private final DatagramSocket sock;

    public NtpServer(int port, long offsetMs) throws Exception {
        super("ntp-stand-in");
        this.offsetMs = offsetMs;
        sock = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        setDaemon(true);
        start();
    }

    public void close() { sock.close(); }

    @Override
    public void run() {
        byte[] buf = new byte[48];
        while (!sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                byte[] r = new byte[48];
                r[0] = 0x24;          // LI 0, version 4, mode 4 (server)
                r[1] = 1;             // stratum 1
                System.arraycopy(buf, 40, r, 24, 8);          // originate = client's transmit
                long ms = System.currentTimeMillis() + offsetMs;
                long sec = ms / 1000 + 2208988800L, frac = ((ms % 1000) << 32) / 1000;
                for (int at : new int[] {32, 40}) {           // receive and transmit timestamps
                    for (int i = 0; i < 4; i++) r[at + i] = (byte) (sec >>> (24 - 8 * i));
                    for (int i = 0; i < 4; i++) r[at + 4 + i] = (byte) (frac >>> (24 - 8 * i));
                }
                sock.send(new DatagramPacket(r, 48, p.getSocketAddress()));
            } catch (Exception e) { }
        }
    }

    public static void main(String[] a) throws Exception {
        new NtpServer(123, a.length > 0 ? Long.parseLong(a[0]) : 0).join();
    }
}
