/*
 * Checks that a receiver registered through BroadcastRegistry turns a matching broadcast into a
 * handleEvent call on the current WebViewApp, and that it stops after unregister. The app is
 * marked loaded and made current before registering. The main looper is idled after each send so
 * that delivery and the JavaScript evaluation run.
 */
package app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.ads.webview.WebViewApp;

import context.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastRegistryTest {

	@Test
	public void registeredBroadcastReachesTheWebAppUntilUnregistered() {
		Context context = RuntimeEnvironment.getApplication();
		ContextHolder.setApplicationContext(context);
		WebView webView = new WebView(context);
		WebViewApp app = new WebViewApp(webView);
		app.setWebAppLoaded(true);
		WebViewApp.setCurrentApp(app);

		BroadcastRegistry.register("screen", "package", new String[] {"android.intent.action.PACKAGE_ADDED"});
		context.sendBroadcast(new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:com.example"))
				.putExtra("count", 2));
		shadowOf(Looper.getMainLooper()).idle();
		// The event array holds, in order, the registration name "screen", the action, the data
		// URI as text and the extras as a JSON object, so the extra count 2 shows up as
		// {"count":2}.
		String event = "window.webApp.handleEvent([\"BROADCAST\",\"ACTION\",\"screen\","
				+ "\"android.intent.action.PACKAGE_ADDED\",\"package:com.example\",{\"count\":2}]);";
		assertEquals(event, shadowOf(webView).getLastEvaluatedJavascript());

		BroadcastRegistry.unregister("screen");
		context.sendBroadcast(new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:com.other")));
		shadowOf(Looper.getMainLooper()).idle();
		// The last evaluated script is still the first event, which shows that the broadcast sent
		// after unregister produced no call.
		assertEquals(event, shadowOf(webView).getLastEvaluatedJavascript());
	}
}
