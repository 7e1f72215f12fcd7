/*
 * Robolectric tests for the MainMenu activity, which drive its WebView, JavaScript bridge, ad
 * objects and key handling and then check loaded URLs, started intents, toasts, dialogs, logs and
 * recorded ad requests. Each test gets its own activity from the field initializer, and the
 * helpers read the private interstitial by reflection, take started intents from the shadow's
 * queue, replay resource loads through the WebView client and run bridge calls off the main
 * thread. The static debug flag is set and restored within one test so the others see it off.
 */
package com.draravex.KannadaJokes;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets a freshly created,
     * started and resumed activity.
     */
    private final MainMenu activity = Robolectric.buildActivity(MainMenu.class).setup().get();

    private InterstitialAd interstitial() {
        return ReflectionHelpers.getField(activity, "interstitialAd");
    }

    /**
     * The shadow removes each intent it returns, so repeated calls walk the queue and give null
     * once it is empty.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Calls the client's onLoadResource directly, so page views are counted without any page
     * really loading.
     */
    private void load(int times, String url) {
        for (int i = 0; i < times; i++)
            shadowOf(activity.webView).getWebViewClient().onLoadResource(activity.webView, url);
    }

    /**
     * Joining before returning lets the caller assert right after, while running off the main
     * thread shows the bridge queues its work on the main looper instead of acting at once.
     */
    private void onBridgeThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    @Test
    public void start() throws Exception {
        assertEquals("file:///android_asset/story_index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertSame(activity.jsBridge, shadowOf(activity.webView).getJavascriptInterface("Android"));
        assertEquals(activity.getString(R.string.intersid), interstitial().adUnitId);
        activity.getAssets().open("story_index.html").close();
    }

    @Test
    public void bridgeOpensPagesAndLinks() throws Exception {
        onBridgeThread(() -> activity.jsBridge.load_page("1.txt.1.html"));
        // The URL stays unchanged until the main looper is idled.
        assertEquals("file:///android_asset/story_index.html", shadowOf(activity.webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/1.txt.1.html", shadowOf(activity.webView).getLastLoadedUrl());
        activity.jsBridge.GotoLink("a.b");
        assertEquals("market://details?id=a.b", started().getDataString());
        activity.jsBridge.showApps();
        assertEquals(activity.publisherUrl, started().getDataString());
        // With activity checking on, startActivity throws when no activity resolves the intent, so
        // the calls below pass only if the activity absorbs that failure, and none is recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.jsBridge.GotoLink("a.b");
        activity.jsBridge.showApps();
        activity.openAppPage();
        assertNull(started());
    }

    @Test
    public void shareRemovesOnlyBrAndBoldOpenTags() {
        activity.jsBridge.share_this("<b>T</b><br>x<i>y</i>");
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // Only "<b>" and "<br>" are removed: "<b>T</b><br>x<i>y</i>" becomes "T</b>x<i>y</i>".
        assertEquals("T</b>x<i>y</i>", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showToast() {
        activity.jsBridge.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void runAdAsksWithTestDevices() throws Exception {
        onBridgeThread(() -> activity.jsBridge.run_ad("x"));
        assertNull(interstitial().lastRequest);
        ShadowLooper.idleMainLooper();
        // The request lists the emulator first, then a fixed device id.
        assertEquals(asList(AdRequest.DEVICE_ID_EMULATOR, "89B579ADD869C373E25FA94C7DA94338"), interstitial().lastRequest.testDevices);
    }

    @Test
    public void pageViewsAskForAds() {
        // Loads of .css resources are not counted as page views.
        load(9, "a.css");
        assertEquals(0, activity.pageCount);
        // With the last ad 50 s ago, six counted loads ask nothing and the seventh asks; seven
        // more reuse that request, then backdating to 61 s makes one load ask again and moves the
        // ad date to now.
        activity.lastAdDate = new Date(System.currentTimeMillis() - 50000);
        load(3, "1.txt.1.html");
        load(3, "2.txt.2.html");
        assertNull(interstitial().lastRequest);
        load(1, "1.txt.1.html");
        AdRequest request = interstitial().lastRequest;
        assertNotNull(request);
        load(7, "1.txt.1.html");
        assertSame(request, interstitial().lastRequest);
        activity.lastAdDate = new Date(System.currentTimeMillis() - 61000);
        load(1, "2.txt.2.html");
        assertNotSame(request, interstitial().lastRequest);
        assertTrue(activity.lastAdDate.getTime() > System.currentTimeMillis() - 5000);
    }

    @Test
    public void banner() {
        assertEquals(activity.getString(R.string.bannerid), activity.adView.adUnitId);
        // Unlike the interstitial, the banner's device id comes from resources.
        assertEquals(asList(AdRequest.DEVICE_ID_EMULATOR, activity.getString(R.string.deviceid)), activity.adView.lastRequest.testDevices);
    }

    private boolean press(int key) {
        return activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    /**
     * Back must be consumed; idling afterwards runs work the button posts.
     */
    private void clickOnExitDialog(int button) {
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backKeyOpensExitDialogOtherKeysGoToAndroid() {
        // Other keys return false so Android handles them, and no dialog opens.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(ShadowAlertDialog.getLatestDialog());
        clickOnExitDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        clickOnExitDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("market://details?id=com.draravex.KannadaJokes", started().getDataString());
        clickOnExitDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void debugLogOnlyInDebugMode() {
        assertTrue(ShadowLog.getLogsForTag("KannadaJokes").isEmpty());
        // The flag is static, so it is reset right after the extra activity is built to keep other
        // tests quiet.
        MainMenu.debugMode = true;
        Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu.debugMode = false;
        assertTrue(ShadowLog.getLogsForTag("KannadaJokes").toString().contains("APPLICATION : STARTED"));
    }
}
