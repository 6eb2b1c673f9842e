/*
 * Tests the scripting runtime through contexts named BaseKit. It covers the built-in functions,
 * bridges that expose Java objects and the web-view page to scripts, fetch against a loopback HTTP
 * server, and the web video view's calls into its page. Several tests take the JavaScript a
 * BKWebView last evaluated, as recorded by Robolectric's shadow, and run it in a fresh context
 * that defines the page-side function. This checks the string as page script would receive it.
 * Storage under a runtime name is written by synchronize and read back by a new runtime with that
 * name.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.liquidplayer.javascript.JSValue;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Page scripting: the functions and bridges a runtime puts in a context, storage that lasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceAppDelegate.class)
public class ScriptRuntimeTest {

    @Test
    public void contextOffersHashRandomIncludeAndStorage() throws Exception {
        BKScriptRuntime runtime = new BKScriptRuntime("test");
        BKScriptContext context = runtime.createContext("BaseKit");

        // hash takes an algorithm name and the text and returns lowercase hex; here it is the MD5
        // digest of 'abc'.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", context.evaluateScript("hash('md5', 'abc')").toString());
        // random(16) gives a 16-character string.
        assertEquals(16.0, context.evaluateScript("random(16).length").toNumber(), 0);
        assertEquals("&lt;b&gt;", context.evaluateScript("encode('html', '<b>')").toString());
        // The promise callback has run by the next evaluateScript call, so settled is 3 * 2 = 6
        // without any looper idling.
        context.evaluateScript("include('promise.js'); var settled = null;"
                + "new Promise(function (resolve) { resolve(3); }).then(function (v) { settled = v * 2; });");
        assertEquals(6.0, context.evaluateScript("settled").toNumber(), 0);

        // storage.value with two arguments stores a value; with one argument it returns the value,
        // whose fields and arrays read back as title 'A' and 2 ids.
        context.evaluateScript("storage.value('shelf', { title: 'A', ids: [1, 2] })");
        JSValue title = context.evaluateScript("storage.value('shelf').title + storage.value('shelf').ids.length");
        assertEquals("A2", title.toString());

        // A script error goes to the runtime's handler and leaves the context usable.
        context.evaluateScript("undefinedFunction()");
        assertEquals(2.0, context.evaluateScript("1 + 1").toNumber(), 0);

        // synchronize leads to Runtime/test/storage.xml in the library directory. The loop polls
        // up to 50 × 20 ms for the file and then waits 100 ms more, before a new runtime named
        // test reads it back.
        runtime.synchronize();
        File file = new File(BaseKit.getPathForLibraryDirectory(), "Runtime/test/storage.xml");
        for (int i = 0; i < 50 && !file.exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        BKScriptContext reopened = new BKScriptRuntime("test").createContext("BaseKit");
        assertEquals("A", reopened.evaluateScript("storage.value('shelf').title").toString());
    }

    @Test
    public void javaObjectsExportTheirInterfaceToScripts() {
        BKScriptRuntime runtime = new BKScriptRuntime(null);
        BKScriptContext context = runtime.createContext("BaseKit");
        BKScriptDocument document = new BKScriptDocument();
        // The Bridge lets doc.value(key, value) set a value on the document, and the script number
        // 3 arrives in Java as a Double.
        context.property("doc", new BKScriptDocument.Bridge(context, document));
        context.evaluateScript("doc.value('count', 3)");
        assertEquals(3.0, (Double)document.getValueForKey("count"), 0);
        assertTrue(context.evaluateScript("typeof doc.value").toString().equals("function"));
    }
    @Test(timeout = 20000)
    public void fetchResolvesWithTheResponseBody() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/shelf", exchange -> {
            // The handler echoes the request method in a JSON body, so the script can confirm that
            // POST reached the server.
            byte[] body = ("{\"method\": \"" + exchange.getRequestMethod() + "\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            BKScriptContext context = new BKScriptRuntime(null).createContext("BaseKit");
            context.evaluateScript("var result = null; fetch('http://localhost:" + server.getAddress().getPort() + "/shelf', { method: 'POST' })"
                    + ".then(function (response) { status = response.status; return response.json(); })"
                    + ".then(function (json) { result = json.method + ' ' + status; });");
            // The promise chain sets result only after the response is back, so the loop keeps
            // running the main looper and sleeping until result is set.
            while (context.evaluateScript("result").isNull()) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            assertEquals("POST 200", context.evaluateScript("result").toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aBridgeMessageReachesThePageScriptAsSent() {
        BKWebView webView = new BKWebView(org.robolectric.RuntimeEnvironment.getApplication());
        BKWebViewBridge bridge = new BKWebViewBridge();
        bridge.setWebView(webView);
        // The message includes an apostrophe and a newline, which must survive the JavaScript the
        // bridge evaluates in the web view.
        bridge.sendMessage("It's done.\nSee you");
        BKScriptContext page = new BKScriptRuntime(null).createContext("BaseKit");
        page.evaluateScript("var got = null, WebViewBridge = { __push__: function (m) { got = m; } };");
        // Running the recorded script where WebViewBridge.__push__ is defined shows the text the
        // page receives.
        page.evaluateScript(org.robolectric.Shadows.shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("It's done.\nSee you", page.evaluateScript("got").toString());
    }

    @Test
    public void aWebVideoGetsItsAddressAsGiven() {
        BKWebVideoView video = new BKWebVideoView(org.robolectric.RuntimeEnvironment.getApplication());
        // The path holds an apostrophe and a space, and the page must receive it unchanged.
        video.loadWithURL(android.net.Uri.parse("file:///sdcard/Tom's trip.mp4"), BKMediaTime.getFullTime());
        video.webViewShouldStartLoadWithURL(null, android.net.Uri.parse("video://initialize"));
        BKWebView webView = org.robolectric.util.ReflectionHelpers.getField(video, "mWebView");
        BKScriptContext page = new BKScriptRuntime(null).createContext("BaseKit");
        page.evaluateScript("var got = null; function initialize(url, options) { got = url; }");
        page.evaluateScript(org.robolectric.Shadows.shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("file:///sdcard/Tom's trip.mp4", page.evaluateScript("got").toString());
    }

    @Test
    public void aWebVideoSeekedBeforeItIsReadyStartsAtThatTime() {
        BKWebVideoView video = new BKWebVideoView(org.robolectric.RuntimeEnvironment.getApplication());
        video.loadWithURL(android.net.Uri.parse("file:///sdcard/trip.mp4"), BKMediaTime.getFullTime());
        video.seekTo(30000);
        video.webViewShouldStartLoadWithURL(null, android.net.Uri.parse("video://playing"));
        BKWebView webView = org.robolectric.util.ReflectionHelpers.getField(video, "mWebView");
        assertEquals(String.format("seekTo(%f)", 30.0f), org.robolectric.Shadows.shadowOf(webView).getLastEvaluatedJavascript());
        video.webViewShouldStartLoadWithURL(null, android.net.Uri.parse("video://finished"));
    }

    @Test
    public void aWebVideoWithoutAControlCanBeUnlocked() {
        BKWebVideoView video = new BKWebVideoView(org.robolectric.RuntimeEnvironment.getApplication());
        // With a 100 ms minimum control time and no control shown, unlocking still leaves
        // mControlDate null after 200 ms of looper time.
        video.setMinimumControlTime(100);
        video.unlockControl();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(null, org.robolectric.util.ReflectionHelpers.getField(video, "mControlDate"));
    }

    @Test
    public void aWebVideoSeekedBackInItsPlayerReportsTheEarlierTime() {
        BKWebVideoView video = new BKWebVideoView(org.robolectric.RuntimeEnvironment.getApplication());
        video.loadWithURL(android.net.Uri.parse("file:///sdcard/trip.mp4"), BKMediaTime.getFullTime());
        video.webViewShouldStartLoadWithURL(null, android.net.Uri.parse("video://initialize"));
        BKWebView webView = org.robolectric.util.ReflectionHelpers.getField(video, "mWebView");
        // Each updateCurrentTime asks the page for the time, and the test answers through the
        // recorded callback in seconds. After 40, the answer 12.5 must give 12.5 × 1000 = 12500
        // ms, even though it is earlier than before.
        video.updateCurrentTime();
        org.robolectric.Shadows.shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("40");
        video.updateCurrentTime();
        org.robolectric.Shadows.shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("12.5");
        assertEquals(12500, video.getCurrentTime());
    }
}
