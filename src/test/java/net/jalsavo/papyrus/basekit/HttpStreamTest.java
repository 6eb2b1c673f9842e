/*
 * Starts a JDK HttpServer on a loopback port that answers a Range request with 206 and the bytes
 * from the requested offset. It then continues a download into a temp file that already holds the
 * first 4 of 10 bytes. The HttpStream is scheduled on the current RunLoop, and its delegate writes
 * each available chunk through a FileHandle. An end or error event closes the handle and the
 * stream and stops the loop, which lets RunLoop.run return. The asserts check the Range header
 * sent, the Content-Length seen and the joined file.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Resumable download: an HTTP stream asks for the rest of a file and the bytes are appended to
 * what the file already holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class HttpStreamTest {

    @Test(timeout = 20000)
    public void rangedStreamAppendsTheRestOfTheFile() throws Exception {
        final byte[] body = "0123456789".getBytes("UTF-8");
        final ArrayList<String> ranges = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // All non-digits are removed, so "bytes=4-" gives from = 4, and the answer is bytes 4
            // to 9.
            int from = Integer.parseInt(range.replaceAll("[^0-9]", ""));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-9/10");
            // The body length is 10 - 4 = 6 bytes for the sample.
            exchange.sendResponseHeaders(206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
        try {
            File file = File.createTempFile("download", ".part");
            Files.write(file.toPath(), "0123".getBytes("UTF-8"));
            // The expected "0123456789" means writes through this handle land after the existing
            // "0123".
            final FileHandle handle = FileHandle.getFileHandleForUpdatingAtPath(file.getPath());
            final RunLoop runLoop = RunLoop.getCurrentRunLoop();
            final ArrayList<String> headers = new ArrayList<>();

            HttpStream stream = new HttpStream(Uri.parse("http://localhost:" + server.getAddress().getPort() + "/file"));
            // The offset is the file's current length, 4, so the header is "bytes=4-".
            stream.setHeaderField("Range", String.format("bytes=%d-", file.length()));
            stream.setDelegate(new URLStream.Delegate() {
                @Override
                public void streamDidRequestToHandleEvent(URLStream s, URLStream.Event event) {
                    try {
                        if (event == URLStream.Event.HasBytesAvailable) {
                            headers.add(((HttpStream)s).getHeaderField("Content-Length"));
                            // A 4-byte buffer makes the 6 bytes arrive over several reads, such as
                            // 4 then 2, until readData returns 0 or less.
                            byte[] buffer = new byte[4];
                            int n;
                            while ((n = s.readData(buffer, buffer.length)) > 0) {
                                handle.write(buffer, 0, n);
                            }
                        } else if (event == URLStream.Event.EndEncountered || event == URLStream.Event.ErrorOccurred) {
                            handle.close();
                            s.close();
                            // Stopping the loop ends RunLoop.run below; without an end or error
                            // event the test would run until its 20 s timeout.
                            runLoop.stop();
                        }
                    } catch (java.io.IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            stream.scheduleInRunLoop(runLoop);
            stream.open();
            RunLoop.run();

            assertEquals("bytes=4-", ranges.get(0));
            // Content-Length is the 6 bytes of the partial answer, not the file's 10.
            assertEquals("6", headers.get(0));
            assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }
}
