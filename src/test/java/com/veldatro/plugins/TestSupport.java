package com.veldatro.plugins;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Made images, and a loopback HTTP server that answers each path with a set status and body (404
 * for any other) and keeps the requests that it got ("METHOD /path?query").
 */
public class TestSupport {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public TestSupport() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        answer("/", 404, new byte[0]);
    }

    /** An image whose vertical stripes, left to right, have the given colours. */
    public static byte[] png(int width, int height, int... stripeColors) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, stripeColors[x * stripeColors.length / width]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** Waits up to 5 s for the list to reach the size, a little more for any late entry, then checks the size. */
    public static void awaitSize(List<String> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertEquals(list.toString(), size, list.size());
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void answer(String path, final int status, final byte[] body) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            boolean noBody = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!noBody) {
                    out.write(body);
                }
            }
        });
    }

    public void stop() {
        server.stop(0);
    }
}
