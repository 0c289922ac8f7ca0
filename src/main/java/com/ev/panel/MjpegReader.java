/*
 * Runs on its own thread to pull an MJPEG stream over HTTP, cut each JPEG out using its part's
 * Content-Length header, and post the decoded Bitmap to an ImageView on the UI thread. Each pass
 * of the outer loop in run owns one connection. The stream ending makes it reconnect at once; an
 * exception makes it reconnect after a 1.5 s pause. The inner loop alternates readLine over header
 * lines and readFully over exactly Content-Length body bytes, so both helpers share one buffered
 * stream and its position.
 */
package com.ev.panel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * MJPEG akisini (multipart/x-mixed-replace) parcalar: her frame'i Content-Length
 * header'ina gore JPEG olarak ayirir ve ImageView'e set eder.
 *
 * stopReading() -> donguyu bozar; akis koparsa yeniden baglanir.
 */
public class MjpegReader extends Thread {

    private final String       url;
    private final ImageView    target;
    private final View         hint;
    private final Activity     act;
    /**
     * Volatile so that a stopReading call from another thread is seen by both loops in run, which
     * check it between frames.
     */
    private volatile boolean   running = true;

    public MjpegReader(String url, ImageView target, View hint, Activity act) {
        this.url = url; this.target = target; this.hint = hint; this.act = act;
    }

    public void stopReading() { running = false; }

    @Override
    public void run() {
        while (running) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                // The 8 s read timeout turns a stalled stream into an exception, so the catch path
                // reconnects instead of blocking forever.
                conn.setReadTimeout(8000);
                InputStream in = new BufferedInputStream(conn.getInputStream(), 16*1024);

                // Basit MJPEG parseri: satir okuyup "Content-Length" yakala,
                // bos satirdan sonra o kadar byte JPEG -> ImageView.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;       // downsample gerekirse buraya

                while (running) {
                    // header'lari oku; Content-Length gorulmeden gelen bos satirlar atlanir
                    String line; int contentLength = -1;
                    // Boundary and other header lines are read and ignored. The loop leaves only
                    // on a blank line after a positive length, so afterwards contentLength is
                    // above zero unless the stream ended.
                    while ((line = readLine(in)) != null) {
                        if (line.length() == 0) {
                            if (contentLength > 0) break;
                            continue;
                        }
                        // The header name is matched case-insensitively. A value that does not
                        // parse leaves the earlier length in place.
                        if (line.toLowerCase().startsWith("content-length")) {
                            int c = line.indexOf(':');
                            if (c >= 0) try {
                                contentLength = Integer.parseInt(line.substring(c+1).trim());
                            } catch (Exception ignore) {}
                        }
                    }
                    if (line == null) break;           // akis koptu -> yeniden baglan
                    // Parts announced above 4,000,000 bytes are neither allocated nor decoded; the
                    // header search resumes at the current stream position.
                    if (contentLength > 4_000_000) continue;

                    byte[] buf = new byte[contentLength];
                    readFully(in, buf, contentLength);
                    // A null result means the bytes did not decode as an image; that frame is
                    // dropped and reading continues.
                    final Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length, opts);
                    if (bmp != null) {
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                target.setImageBitmap(bmp);
                                // The hint is hidden when the first frame is shown; later frames
                                // skip the call because it is already GONE.
                                if (hint != null && hint.getVisibility() != View.GONE) hint.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // kopariz veya sunucu kapanir -> kisa bekle, yeniden dene
                try { Thread.sleep(1500); } catch (Exception ignore) {}
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception ignore) {}
            }
        }
    }

    /** \r\n sonlu satir oku; EOF'ta null. */
    private String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c; boolean any = false;
        // Each byte is cast straight to a char, so header text is taken as single-byte characters.
        while ((c = in.read()) != -1) {
            any = true;
            if (c == '\n') break;
            sb.append((char) c);
        }
        // Separates end of stream from an empty line: a lone newline yields "", while no byte at
        // all yields null.
        if (!any) return null;
        int len = sb.length();
        // Drops one trailing carriage return so CRLF and bare-LF lines parse the same.
        if (len > 0 && sb.charAt(len-1) == '\r') sb.setLength(len-1);
        return sb.toString();
    }

    private void readFully(InputStream in, byte[] buf, int n) throws IOException {
        int off = 0;
        while (off < n) {
            // read may return fewer bytes than asked, so this loops until n bytes are in buf. End
            // of stream mid-frame throws, which run treats as a broken connection.
            int r = in.read(buf, off, n - off);
            if (r < 0) throw new IOException("eof");
            off += r;
        }
    }
}
