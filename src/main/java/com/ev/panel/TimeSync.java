/*
 * Asks NTP servers over UDP for the current time. When the device clock is off by more than two
 * seconds, it sets the clock through CloudflaredService.su with a busybox date command in UTC.
 * sync tries the hosts in order and stops at the first usable reply. sntp makes one request and
 * returns milliseconds since the Unix epoch, or -1. utc formats that value for the command.
 */
package com.ev.panel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// SNTP (NTP) ile internetten gerçek saat alınır; kayma büyükse sistem saati ayarlanır.
public final class TimeSync {

    // Son başarılı eşitlemenin cihaz zamanı (ms).
    public static volatile long lastOk = 0;

    // Sırayla sunucuları dener; ilk yanıtta kaymayı (ms) döndürür, hiçbiri yanıt vermezse -1.
    public static long sync() {
        // The class lock keeps concurrent calls from running two syncs and setting the clock
        // twice.
        synchronized (TimeSync.class) {
            for (String host : HOSTS) {
                long off = sntp(host);
                // A -1 from sntp, or any other non-positive time, moves on to the next host.
                if (off <= 0) continue;
                long drift = Math.abs(off - System.currentTimeMillis());
                // >2s kayma varsa sistem saatini internetten çekilmiş değere
                // setle. `date -u -s "..."` root gerekiyor; shell üzerinden.
                if (drift > 2000) {
                    CloudflaredService.su("busybox date -u -s \"" + utc(off) + "\"");
                }
                // Set after any usable answer, including one within tolerance that changes
                // nothing.
                lastOk = System.currentTimeMillis();
                return drift;
            }
            return -1;
        }
    }

    private static String utc(long internetMillis) {
        SimpleDateFormat f =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // UTC matches the -u flag, and Locale.US keeps the digits ASCII.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(internetMillis));
    }

    private static final String[] HOSTS = {
        "pool.ntp.org", "time.google.com", "time.cloudflare.com"
    };

    private static long sntp(String host) {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            s.setSoTimeout(4000);
            byte[] buf = new byte[48];
            buf[0] = 0x1B; // LI=0, VN=3, Client
            InetAddress a = InetAddress.getByName(host);
            s.send(new DatagramPacket(buf, buf.length, a, 123));
            // The reply overwrites the request buffer. With the 4 s timeout, a silent server
            // throws and yields -1.
            s.receive(new DatagramPacket(buf, buf.length));
            // Transmit timestamp: offset 40
            long sec  = ((buf[40]&0xFFL)<<24) | ((buf[41]&0xFFL)<<16)
                      | ((buf[42]&0xFFL)<<8)  |  (buf[43]&0xFFL);
            long frac = ((buf[44]&0xFFL)<<24) | ((buf[45]&0xFFL)<<16)
                      | ((buf[46]&0xFFL)<<8)  |  (buf[47]&0xFFL);
            if (sec == 0) return -1;
            // Subtracts the 1900-to-1970 epoch gap of 2,208,988,800 s. The fraction is in units of
            // 1/2^32 s, so frac 0x80000000 adds 500 ms.
            return (sec - 2208988800L) * 1000L + ((frac * 1000L) >>> 32);
        } catch (Exception e) {
            return -1;
        } finally {
            if (s != null) s.close();
        }
    }
}
