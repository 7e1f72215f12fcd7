/*
 * Hosts a WebView that shows bundled HTML joke pages from the app assets, with Google Mobile Ads
 * banners and interstitials around it. onCreate reads the ad unit ids and the store link from
 * resources. It also exposes JokesJsBridge to page scripts as the JavaScript object Android, and
 * installs a WebViewClient that watches resource loads to decide when to request an interstitial.
 * Page scripts call back through the bridge to switch pages, share text, open store links or ask
 * for an ad. The back key is intercepted to confirm exit.
 */
package com.draravex.KannadaJokes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainMenu extends Activity {

    // Default Settings
    public static Boolean debugMode = false;

    // Main Elements
    private InterstitialAd interstitialAd;
    public AdView adView;
    public WebView webView;
    public JokesJsBridge jsBridge;

    // Initial Values
    public Boolean adShown = false;
    public int adCounter = 0;
    public int pageCount = 0;
    public int clickCount = 0;
    /**
     * Set when the activity is constructed, so the first time-based interstitial needs at least 60
     * seconds after creation.
     */
    public Date lastAdDate = new Date();
    /**
     * Set to 1 once the page-count interstitial fires and never reset here, so that rule fires
     * once per activity instance.
     */
    public int adShownFlag = 0;

    // Settings
    public String appName = "";
    public String appUrl = "";

    public String publisherUrl = "market://search?q=pub:SamplePublisher";
    public String adUnitId = "";

    public String currentTitle = "";
    public String interstitialAdUnitId = "";
    public String testDeviceId = "";

    // open deep link defined by uri
    public void openUri(String uri)
    {
        // If no installed app can handle the URI, the ActivityNotFoundException is caught and the
        // call does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void openAppPage()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(appUrl));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void openPublisherPage()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(publisherUrl));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void showInterstitialAd()
    {
        // Each call starts a new request and shows the ad only if isLoaded already reports true;
        // the onAdLoaded listener in onCreate calls back in here when a request completes.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("89B579ADD869C373E25FA94C7DA94338").build();
        interstitialAd.loadAd(adRequest);
        if(interstitialAd.isLoaded())
            interstitialAd.show();
    }

    public void loadBannerAd()
    {
        adView = findViewById(R.id.adView);
        adView.setAdUnitId(adUnitId);
        adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice(testDeviceId).build());
    }

    public void loadJokesPage()
    {
        jsBridge.load_page("story_index.html");
    }

    // Only seconds ('S') are asked for
    public long elapsedTime(Date since, char unit)
    {
        // Returns whole seconds, truncated: 61500 ms elapsed gives 61. The unit argument is not
        // read.
        return (new Date().getTime() - since.getTime()) / 1000;
    }

    public void logDebug(String message)
    {
        if (debugMode)
            Log.d("KannadaJokes", message);
    }

    public void showExitDialog()
    {
        new AlertDialog.Builder(this)
                .setMessage("Do you want to exit?")
                .setPositiveButton("Exit", (dialog, which) -> finish())
                .setNegativeButton("Stay", null)
                .setNeutralButton("Rate this app", (dialog, which) -> openAppPage())
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String currentDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
        logDebug("========================================================================================================");
        logDebug("APPLICATION : STARTED AT [ " + currentDateTime + "]");
        logDebug("========================================================================================================");
        logDebug("Data Directory : " + Environment.getDataDirectory().getPath());
        logDebug("Method : onCreate(Bundle savedInstanceState) : Started ");
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls for wvMainMenu and adView, which look up views in
        // this layout.
        setContentView(R.layout.activity_main_menu);

        this.appName = this.getString(R.string.app_name);
        this.appUrl = "market://details?id=" + getPackageName();
        this.adUnitId = this.getString(R.string.bannerid);
        this.currentTitle = this.getString(R.string.intersid);
        this.interstitialAdUnitId = this.getString(R.string.intersid);
        this.testDeviceId = this.getString(R.string.deviceid);

        this.jsBridge = new JokesJsBridge();

        // Web View with JsBridge Settings
        this.webView = findViewById(R.id.wvMainMenu);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Page scripts reach the bridge as window.Android. Its JavascriptInterface methods run off
        // the UI thread, so WebView and ad calls inside it are posted with runOnUiThread.
        this.webView.addJavascriptInterface(this.jsBridge, "Android");
        this.webView.loadUrl("file:/android_asset/story_index.html");
        loadJokesPage();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Only resource URLs containing one of these two markers count as a page view.
                // Both checks below run on the same hit, so one load can request two
                // interstitials.
                if(url.contains("2.txt.2") || url.contains("1.txt.1")) {

                    if(elapsedTime(lastAdDate,'S')>=60)
                    {
                        showInterstitialAd();
                        lastAdDate = new Date();
                    }
                    // Trace: pageCount climbs from 0 to 6 over six matching loads. The seventh
                    // load sees 6 > 5 with the flag still 0 and requests an ad. After that the
                    // flag stays 1, so every later hit only increments pageCount.
                    if (pageCount > 5 && adShownFlag ==0) {
                        showInterstitialAd();
                        pageCount = 0;
                        adShownFlag = 1;
                    } else {
                        pageCount++;
                    }
                }

            }
        });

        this.loadBannerAd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();

                // Returning true consumes the back press, so the activity closes only through the
                // dialog's Exit button.
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class JokesJsBridge
    {
        JokesJsBridge() {}

        @JavascriptInterface
        public void showToast(String message)
        {
            Toast.makeText(MainMenu.this, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void load_page(String page)
        {
           runOnUiThread(() -> webView.loadUrl("file:///android_asset/"+page));
        }

        @JavascriptInterface
        public void GotoLink(String uri)
        {
            // The script passes a bare package name, which becomes a store details link.
            uri="market://details?id="+uri;
            openUri(uri);
        }

        @JavascriptInterface
        public void share_this(String JokesText)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Only the exact strings <br> and <b> are removed; any other markup passes through
            // into the shared text.
            sendIntent.putExtra(Intent.EXTRA_TEXT, JokesText.replace("<br>","").replace("<b>",""));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

        @JavascriptInterface
        public void showApps()
        {
            openPublisherPage();
        }

        @JavascriptInterface
        public void run_ad(String keyword)
        {
            // The keyword argument is not used; the ad request is posted to the UI thread.
            runOnUiThread(() -> showInterstitialAd());
        }
    }
}
