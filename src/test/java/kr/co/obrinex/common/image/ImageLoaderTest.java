/*
 * Robolectric test that starts a loopback HttpServer serving one 4x3 PNG and counting requests. It
 * calls ImageLoader.loadImage twice with the same URL before the first load finishes, then once
 * more afterwards. It expects a single request, the decoded bitmap in ImageLoader.bitmapCache, and
 * the third load to set that cached bitmap at once.
 */
package kr.co.obrinex.common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	private HttpServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		// bitmapCache is static and outlives the test, so it is emptied for the next test.
		ImageLoader.bitmapCache.clear();
	}

	@Test
	public void loadsOnceForARepeatedUrlAndServesLaterLoadsFromTheCache() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();
		final AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/thumb.png", exchange -> {
			requests.incrementAndGet();
			// The declared length equals the body length, so the client reads a complete PNG.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png";

		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		ImageLoader.loadImage(url, view);
		ImageLoader.loadImage(url, view); // the same URL again while the first load runs
		// Up to 100 rounds of 50 ms, about five seconds, idling the main looper so the result
		// posted back from the load can run.
		for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}

		assertTrue(view.getDrawable() instanceof BitmapDrawable);
		// Only one request for two loadImage calls: the second call did not fetch again.
		assertEquals(1, requests.get());
		Bitmap cached = ImageLoader.bitmapCache.get(url);
		assertNotNull(cached);
		// Width 4 matches the served PNG, so the cache holds the decoded image.
		assertEquals(4, cached.getWidth());

		ImageView other = new ImageView(RuntimeEnvironment.getApplication());
		// No waiting here: the cached bitmap must already be set when loadImage returns, and the
		// request count stays at one.
		ImageLoader.loadImage(url, other);
		assertEquals(cached, ((BitmapDrawable) other.getDrawable()).getBitmap());
		assertEquals(1, requests.get());
	}
}
