/*
 * Stand-in for the two door stations (cameras with a door lock) that the camera page and the
 * phone bridge talk to. HTTP on one port (8080): /opendoor answers 200 and counts the opening;
 * /video streams multipart/x-mixed-replace MJPEG of real JPEG frames (a clock drawn by ImageIO),
 * each part with Content-Type and Content-Length. Both cam_a_ip.txt and cam_b_ip.txt point here.
 * Run alone: java -cp target/test-classes stubs.DoorStation [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class DoorStation {
    public final AtomicInteger opened = new AtomicInteger();
    private final HttpServer http;

    public DoorStation(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/opendoor", x -> {
            System.out.println("[door] open #" + opened.incrementAndGet());
            send(x, 200, "OK");
        });
        http.createContext("/video", this::video);
        http.createContext("/", x -> send(x, 404, "not found"));
        http.start();
    }

    public void stop() { http.stop(0); }

    static byte[] frame(String text) throws Exception {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x22, 0x44, 0x66));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.drawString(text, 20, 120);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    private void video(HttpExchange x) {
        try {
            x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            x.sendResponseHeaders(200, 0);
            OutputStream o = x.getResponseBody();
            while (true) {
                byte[] jpg = frame(new SimpleDateFormat("HH:mm:ss.S").format(new Date()) + " " + x.getLocalAddress());
                o.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n").getBytes());
                o.write(jpg);
                o.write("\r\n".getBytes());
                o.flush();
                Thread.sleep(200);
            }
        } catch (Exception e) {
            x.close();   // the viewer went away
        }
    }

    private static void send(HttpExchange x, int code, String body) {
        try {
            byte[] b = body.getBytes("UTF-8");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) { }
        x.close();
    }

    public static void main(String[] a) throws Exception {
        new DoorStation(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("door station on 127.0.0.1:" + (a.length > 0 ? a[0] : "8080"));
    }
}
