/*
 * Application delegate that loads the native libraries, routes incoming and outgoing URLs, and
 * does launch-time bookkeeping. On launch, willFinishLaunching compares the stored system version,
 * bundle version, device ID and device type with the current values. It records any difference,
 * clears every cache if one changed, and then registers the object-view types. One auth request
 * and one payment request are held until their callbacks fire, and handleOpenURL offers each
 * incoming URL to them first. One player view can be scheduled so that its play method is invoked
 * on each move to background and foreground.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.reflect.Method;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKBundle;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.payment.PaymentRequest;
import net.jalsavo.papyrus.venders.alpaco.AlpacoStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class PapyrusAppDelegate extends BKAppDelegate
{
    /**
     * The single player view scheduled for background playback; scheduling another replaces it,
     * and null means none is scheduled.
     */
    private PapyrusObjectView mScheduledPlayer;
    /**
     * Pending auth request, set by registerAuthRequest and reset to null once its callback has
     * run.
     */
    private PapyrusAuthRequest mAuthRequest;
    /**
     * Pending payment request, kept the same way as mAuthRequest through registerPaymentRequest.
     */
    private PapyrusPaymentRequest mPaymentRequest;

    static
    {
        // Both libraries load once, when the class is first initialized and before any instance
        // exists. Where they are absent the engine's Java stand-in (stubs/) does their work.
        try {
            // Both loads share one try, so if the first fails the second is not attempted; the
            // error is only logged and class initialization still completes.
            System.loadLibrary("errs");
            System.loadLibrary("sbml");
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.w("PapyrusAppDelegate", "native engine not loaded: " + e.getMessage());
        }
    }

    /**
     * Clears the schedule only when the given player is the scheduled one, so a late cancel from a
     * player that was already replaced leaves the newer one in place.
     */
    public void cancelPlayingForBackground(PapyrusObjectView player)
    {
        if (mScheduledPlayer == player)
            mScheduledPlayer = null;
    }

    /**
     * Empties the in-memory image and text caches and the on-disk book and article caches;
     * willFinishLaunching calls it when any stored device or version value changed.
     */
    public void clearAllCache()
    {
        PapyrusImageCache.getSharedCache().clear();
        PapyrusTextCache.getSharedCache().clear();
        PapyrusBook.discardAllCache();
        PapyrusArticle.discardAllCache();
    }

    /**
     * The four didChangeFrom hooks are empty here; willFinishLaunching calls each one only when a
     * previously stored value differs, passing that old value, and a subclass can override them.
     */
    protected void didChangeFromBundleVersion(String oldVersion)
    {
    }

    protected void didChangeFromDeviceID(String oldID)
    {
    }

    protected void didChangeFromDeviceType(String oldType)
    {
    }

    protected void didChangeFromSystemVersion(String oldVersion)
    {
    }

    public void didEnterBackground()
    {
        super.didEnterBackground();
        if (mScheduledPlayer != null) {
            try {
                // The player is reached by reflection through a public no-argument method named
                // play; if its class has none, or play throws, the exception is printed and the
                // Vungle store is still notified.
                Method method = mScheduledPlayer.getClass().getMethod("play");
                method.invoke(mScheduledPlayer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        VungleStore.getMainStore().didEnterBackground();
    }

    public void didEnterForeground()
    {
        super.didEnterForeground();
        if (mScheduledPlayer != null) {
            try {
                // Same sequence as the background path: the scheduled player is asked to play,
                // then the Vungle store hears of the change.
                Method method = mScheduledPlayer.getClass().getMethod("play");
                method.invoke(mScheduledPlayer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        VungleStore.getMainStore().didEnterForeground();
    }

    public void didReceiveMemoryWarning()
    {
        super.didReceiveMemoryWarning();
        // Only the in-memory image and text caches are dropped here; book and article files on
        // disk stay, unlike in clearAllCache.
        PapyrusImageCache.getSharedCache().clear();
        PapyrusTextCache.getSharedCache().clear();
    }

    public Class getClassForBook()
    {
        return PapyrusBook.class;
    }

    /**
     * The pending auth request is asked before the payment request, and the first one that returns
     * true ends the search. An Alpaco login link (with "Code" and "Sid") logs in to Alpaco. Only
     * then does super get the URL.
     */
    public boolean handleOpenURL(Uri uri)
    {
        if (mAuthRequest != null && mAuthRequest.handleOpenURL(uri))
            return true;
        if (mPaymentRequest != null && mPaymentRequest.handleOpenURL(uri))
            return true;
        if (AlpacoStore.getMainStore().isValidURL(uri)) {
            AlpacoStore.getMainStore().loginWithURL(uri);
            return true;
        }
        return super.handleOpenURL(uri);
    }

    public void openURL(Uri url)
    {
        // equals is case-sensitive, so only lower-case http, https, tel and mailto schemes are
        // matched; anything else, including a null scheme, goes to BaseKit.openURL.
        if (url.getScheme() != null && (url.getScheme().equals("http") || url.getScheme().equals("https"))) {
            // Web links open inside the app: the controller class is looked up by package and
            // name, the URL is stored as its initial parameter before the intent is built, and the
            // topmost controller presents it.
            Class cls = BaseKit.getClassFromString(getPackageName(), "webview", "WebViewController");
            PapyrusWebViewController.setInitialParams(url.toString());
            Intent intent = new Intent(getApplicationContext(), cls);
            BKViewController.getTopmostViewController().presentViewController(intent, true);
        } else if (url.getScheme() != null && url.getScheme().equals("tel")) {
            // substring(4) drops the four characters of "tel:", so "tel:5551234" dials "5551234";
            // a form with "//" after the colon would keep those slashes.
            new PapyrusPhoneAgent().callTo(url.toString().substring(4));
        } else if (url.getScheme() != null && url.getScheme().equals("mailto")) {
            // substring(7) drops "mailto:", and everything after it, including any query part,
            // becomes the single entry of the recipient list.
            new PapyrusMailAgent().sendTo(BKArrayList.getArrayWithObjects(new String[]{url.toString().substring(7)}));
        } else
            BaseKit.openURL(url);
    }

    public void registerAuthRequest(AuthRequest request, final RunBlock handler)
    {
        // The caller's handler gets the result, cast to Uri, and only after it returns is
        // mAuthRequest cleared; registering again before the callback replaces the pending
        // request.
        RunBlock requestHandler = new RunBlock() {
            public void run(Object result) {
                Uri authCallbackUrl = (Uri)result;
                handler.run(authCallbackUrl);
                mAuthRequest = null;
            }
        };
        mAuthRequest = new PapyrusAuthRequest(request, requestHandler);
    }

    public void registerObjectClasses()
    {
        // Maps each type string to the view class that renders objects of that type;
        // willFinishLaunching calls this at the end of each successful launch, after any cache
        // clearing.
        PapyrusObjectView.registerObjectClassForType(PapyrusTabBarView.class, "tabbar");
        PapyrusObjectView.registerObjectClassForType(PapyrusSectionView.class, "section");
        PapyrusObjectView.registerObjectClassForType(PapyrusSbmlFileView.class, "sbml");
        PapyrusObjectView.registerObjectClassForType(PapyrusImageView.class, "image");
        PapyrusObjectView.registerObjectClassForType(PapyrusLabel.class, "label");
        PapyrusObjectView.registerObjectClassForType(PapyrusButton.class, "button");
        PapyrusObjectView.registerObjectClassForType(PapyrusTextField.class, "textfield");
        PapyrusObjectView.registerObjectClassForType(PapyrusTextView.class, "text");
        PapyrusObjectView.registerObjectClassForType(PapyrusCheckBox.class, "checkbox");
        PapyrusObjectView.registerObjectClassForType(PapyrusChoicesView.class, "choices");
        PapyrusObjectView.registerObjectClassForType(PapyrusProgressView.class, "progress");
        PapyrusObjectView.registerObjectClassForType(PapyrusSlider.class, "slider");
        PapyrusObjectView.registerObjectClassForType(PapyrusTimer.class, "timer");
        PapyrusObjectView.registerObjectClassForType(PapyrusInputControl.class, "input");
        PapyrusObjectView.registerObjectClassForType(PapyrusNodeView.class, "node");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoView.class, "photo");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoZoomView.class, "photozoom");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoPlusView.class, "photoplus");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoRollView.class, "photoroll");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoScrollView.class, "photoscroll");
        PapyrusObjectView.registerObjectClassForType(PapyrusMultiPhotoView.class, "multiphoto");
        PapyrusObjectView.registerObjectClassForType(PapyrusMapView.class, "map");
        PapyrusObjectView.registerObjectClassForType(PapyrusMiniMapView.class, "minimap");
        PapyrusObjectView.registerObjectClassForType(PapyrusVideoView.class, "video");
        PapyrusObjectView.registerObjectClassForType(PapyrusWebVideoView.class, "webvideo");
        PapyrusObjectView.registerObjectClassForType(PapyrusYouTubeView.class, "youtube");
        PapyrusObjectView.registerObjectClassForType(PapyrusVimeoView.class, "vimeo");
        PapyrusObjectView.registerObjectClassForType(PapyrusWebtoonView.class, "webtoon");
        PapyrusObjectView.registerObjectClassForType(PapyrusWebView.class, "web");
        PapyrusObjectView.registerObjectClassForType(PapyrusHtmlFileView.class, "html");
        PapyrusObjectView.registerObjectClassForType(PapyrusComicView.class, "comic");
        PapyrusObjectView.registerObjectClassForType(PapyrusPdfPageView.class, "pdf");
        PapyrusObjectView.registerObjectClassForType(PapyrusSpriteView.class, "sprite");
        PapyrusObjectView.registerObjectClassForType(PapyrusAnimationView.class, "animation");
        PapyrusObjectView.registerObjectClassForType(PapyrusChartView.class, "chart");
        PapyrusObjectView.registerObjectClassForType(PapyrusCameraView.class, "camera");
        PapyrusObjectView.registerObjectClassForType(PapyrusBlankView.class, "blank");
        PapyrusImageView.registerObjectClassForType(PapyrusQrCodeView.class, "qrcode");
    }

    public void registerPaymentRequest(PaymentRequest request, final RunBlock handler)
    {
        // Same pattern as registerAuthRequest, but the result is unboxed as an Integer purchase
        // status before it reaches the caller's handler.
        RunBlock reqeustHandler = new RunBlock() {
            public void run(Object result) {
                int purchaseStatus = (Integer)result;
                handler.run(purchaseStatus);
                mPaymentRequest = null;
            }
        };
        mPaymentRequest = new PapyrusPaymentRequest(request, reqeustHandler);
    }

    public void schedulePlayingForBackground(PapyrusObjectView player)
    {
        // Only one player can be scheduled: a new one replaces the previous one without notice,
        // and passing the same one again changes nothing.
        if (mScheduledPlayer != player)
            mScheduledPlayer = player;
    }

    public boolean willFinishLaunching(Intent bundle)
    {
        // When the base delegate returns false, nothing is compared, stored or registered, and
        // false is passed on.
        if (super.willFinishLaunching(bundle)) {
            SharedPreferences defaultPreferences = BaseKit.getDefaultPreferences();
            SharedPreferences.Editor editor = defaultPreferences.edit();
            String systemVersion = BKDevice.getCurrentDevice().getSystemVersion();
            String savedString = defaultPreferences.getString("SystemVersion", null);
            String bundleVersion = BKBundle.getMainBundle().getBundleVersion();
            String savedBundleVersion = defaultPreferences.getString("BundleVersion", null);
            String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
            String savedDeviceID = defaultPreferences.getString("DeviceID", null);
            String deviceType = BKDevice.getCurrentDevice().getType();
            String savedDeviceType = defaultPreferences.getString("DeviceType", null);
            boolean changed = false;
            // On first launch each saved value is null, so equals fails, the value is stored and
            // changed becomes true, but the hook is skipped because there is no old value. For
            // example, a saved system version of 12 against a current 13 stores 13, calls
            // didChangeFromSystemVersion with 12 and later clears all caches.
            if (!systemVersion.equals(savedString)) {
                editor.putString("SystemVersion", systemVersion);
                if (savedString != null)
                    didChangeFromSystemVersion(savedString);
                changed = true;
            }
            if (!bundleVersion.equals(savedBundleVersion)) {
                editor.putString("BundleVersion", bundleVersion);
                if (savedBundleVersion != null)
                    didChangeFromBundleVersion(savedBundleVersion);
                changed = true;
            }
            if (!deviceID.equals(savedDeviceID)) {
                editor.putString("DeviceID", deviceID);
                if (savedDeviceID != null)
                    didChangeFromDeviceID(savedDeviceID);
                changed = true;
            }
            if (!deviceType.equals(savedDeviceType)) {
                editor.putString("DeviceType", deviceType);
                if (savedDeviceType != null)
                    didChangeFromDeviceType(savedDeviceType);
                changed = true;
            }
            // All four keys go out in one edit; apply queues the write and returns at once, so
            // caches are cleared without waiting for the preferences to reach disk.
            editor.apply();
            if (changed) {
                clearAllCache();
            }
            registerObjectClasses();
            return true;
        }
        return false;
    }

}
