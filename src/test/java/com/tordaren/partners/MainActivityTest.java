/*
 * Robolectric tests that start MainActivity with various intents and check, through shadows, what
 * its WebView loads, which outside activities start, which toasts appear, and how the JavaScript
 * bridges, pull-to-refresh, back handling, geolocation prompts and teardown behave. Each test
 * calls launch first, because it fills the controller, activity, webView and refresh fields that
 * the other helpers read. The helpers open, assertStarted and assertToast drive and inspect link
 * routing, and assertStarted and assertToast consume what they check so that later assertions see
 * only new events.
 */
package com.tordaren.partners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected URLs are built by appending to this, so its trailing slash matters: HOME +
     * "deeplink/orders/7" gives the full deep-link page.
     */
    private static final String HOME = "https://app.partners.example/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The fields below are null until launch runs, and each launch replaces them with the newest
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private SwipeRefreshLayout refresh;

    private void launch(Intent intent) {
        // setClass makes the intent explicit, so the activity starts even for links the manifest
        // would not route to it; setup() runs it through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        refresh = activity.findViewById(R.id.swipeRefresh);
    }

    /**
     * A bare MAIN intent without the launcher category is enough for tests that only need the home
     * page.
     */
    private void launch() { launch(new Intent(Intent.ACTION_MAIN)); }

    private String loaded() { return shadowOf(webView).getLastLoadedUrl(); }

    @Test
    public void launchShowsHomeInConfiguredWebView() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertNotNull(activity.findViewById(R.id.main));
        assertTrue(refresh.isEnabled());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        for (String bridge : new String[] {"NativeBridgeTop", "NativeBridgeGestures", "NativeBridgeBack"}) {
            assertNotNull(bridge, shadowOf(webView).getJavascriptInterface(bridge));
        }
        assertEquals(HOME, loaded());
    }

    @Test
    public void deepLinksReachMainActivityAndLoadTheirPage() {
        String[][] links = {
                {"gama567://upi-callback?status=SUCCESS&txn=T1", HOME + "deeplink/upi-callback?status=SUCCESS&txn=T1"},
                {"https://app.partners.example/deeplink/orders/7", HOME + "deeplink/orders/7"},
                {"upi://pay?pa=shop@upi&am=10", HOME + "deeplink/upi-callback?raw=upi%3A%2F%2Fpay%3Fpa%3Dshop%40upi%26am%3D10"},
        };
        for (String[] link : links) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])).addCategory(Intent.CATEGORY_BROWSABLE);
            // Resolving without a target class checks the manifest's intent filters, which launch
            // would otherwise skip by making the intent explicit.
            ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
            assertEquals(link[0], MainActivity.class.getName(), target.activityInfo.name);
            launch(view);
            assertEquals(link[1], loaded());
        }
        // newIntent delivers a link to the running activity rather than a new one, and that link
        // must also reload the page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gama567://upi-callback?status=FAILURE")));
        assertEquals(HOME + "deeplink/upi-callback?status=FAILURE", loaded());

        // A host link outside the deeplink path does not resolve to the app, and when forced in
        // explicitly it only shows HOME.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.partners.example/orders/7"));
        assertNull(app.getPackageManager().resolveActivity(other.addCategory(Intent.CATEGORY_BROWSABLE), 0));
        launch(other);
        assertEquals(HOME, loaded());
    }

    /**
     * Feeds the WebView client a main-frame, user-gesture GET request; true means the activity
     * handled the link itself, and false leaves loading to the WebView.
     */
    private boolean open(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** Registers an app of the given package that views links of the given scheme (and host). */
    private void install(String pkg, String scheme, String host) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        // Without a host the filter matches every link of the scheme.
        if (host != null) filter.addDataAuthority(host, null);
        // The component is added before its filter, so the filter has a known activity to attach
        // to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void assertStarted(String pkg, String uri) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks
        // exactly one start; a null pkg means an implicit intent not tied to a package.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(uri, started);
        assertEquals(pkg, started.getPackage());
        assertEquals(uri, started.getDataString());
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Resetting lets a later assertNull on the latest toast prove that nothing new was shown.
        ShadowToast.reset();
    }

    @Test
    public void linksRouteToWebViewOrOutsideApps() throws Exception {
        launch();
        // With activity checking on, starting an intent that nothing resolves fails, so the
        // activity's fallbacks (store page or toast) are exercised.
        shadowOf(app).checkActivities(true);
        assertFalse(open("https://app.partners.example/orders"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A browser for https lets store web pages resolve, so an unknown app scheme sends the
        // user to the store page of a known package.
        install("com.android.browser", "https", null);
        String store = "https://play.google.com/store/apps/details?id=";
        assertTrue(open("phonepe://pay?am=1"));
        assertStarted(null, store + "com.phonepe.app");
        // No handler and no known store package gives a toast instead.
        assertTrue(open("mailto:help@partners.example"));
        assertToast("No app found to open this link.");
        install("com.android.dialer", "tel", null);
        assertTrue(open("tel:12345"));
        assertStarted(null, "tel:12345");

        // An intent link without the closing ";end" cannot be parsed.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scan"));
        assertToast("Invalid intent link.");
        assertTrue(open("intent://scan/#Intent;scheme=zxing;end"));
        assertToast("No app found to handle this link.");
        // The percent-encoded fallback URL is decoded and loaded in the WebView instead of
        // starting an app.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end"));
        assertEquals("https://scan.example/", loaded());
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        assertStarted(null, store + "com.example.scan");
        install("com.example.scan", "zxing", null);
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        assertStarted("com.example.scan", "zxing://scan/");

        // wa.me links: with only a market handler installed, the store entry opens; a business
        // variant is used once installed, and the main app is preferred over it once present.
        install("com.android.vending", "market", null);
        assertTrue(open("https://wa.me/911234567890"));
        assertStarted(null, "market://details?id=com.whatsapp");
        install("com.whatsapp.w4b", "https", "wa.me");
        assertTrue(open("https://wa.me/911234567890"));
        assertStarted("com.whatsapp.w4b", "https://wa.me/911234567890");
        install("com.whatsapp", "https", "wa.me");
        assertTrue(open("https://wa.me/911234567890"));
        assertStarted("com.whatsapp", "https://wa.me/911234567890");
        // Nothing is left queued, so each open above started at most one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Calls a bridge method by reflection the way page JavaScript would, passing a single boolean.
     */
    private void call(String bridge, String method, boolean value) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        Method m = target.getClass().getMethod(method, boolean.class);
        m.setAccessible(true);
        m.invoke(target, value);
    }

    private void touch(int action) {
        // One touch at (10, 10) with zero times and meta state, sent through the WebView so the
        // activity's touch handling sees it.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void pullToRefreshFollowsPageState() throws Exception {
        launch();
        // The refresh listener is read from the library's private field so the test can fire a
        // refresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // canChildScrollUp false means the page reports it is at the top, so pulling may refresh;
        // setAtTop(false) blocks it, and a new page start resets it.
        assertFalse(refresh.canChildScrollUp());
        call("NativeBridgeTop", "setAtTop", false);
        assertTrue(refresh.canChildScrollUp());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME + "orders", null);
        assertFalse(refresh.canChildScrollUp());

        // While the page says the touch is in a horizontally scrolling area, a finger down
        // disables refresh and lifting it enables refresh again.
        call("NativeBridgeGestures", "setInHorizontalArea", true);
        touch(MotionEvent.ACTION_DOWN);
        assertFalse(refresh.isEnabled());
        touch(MotionEvent.ACTION_UP);
        assertTrue(refresh.isEnabled());
    }

    /** Keeps every script that the activity evaluates in the page. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static so the test can read it without holding the shadow instance; it is cleared after
         * launch to drop scripts from the first load.
         */
        static final List<String> scripts = new ArrayList<>();
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the base shadow's record, which back reads through
            // getLastEvaluatedJavascriptCallback.
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    @Config(shadows = ScriptLog.class)
    public void pageScriptsRunWhenPagesLoad() {
        launch();
        ScriptLog.scripts.clear();
        // After the load callbacks, a further load and an idle main looper, the spinner must be
        // off and exactly three scripts must have run in this order, each marked by its
        // install-guard flag.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        refresh.setRefreshing(true);
        webView.loadUrl(HOME + "orders");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isRefreshing());
        assertEquals(3, ScriptLog.scripts.size());
        assertTrue(ScriptLog.scripts.get(0).contains("__nativeBackTrackerInstalled"));
        assertTrue(ScriptLog.scripts.get(1).contains("__topDetectorInstalled"));
        assertTrue(ScriptLog.scripts.get(2).contains("__hzEnhancerInstalled"));

        refresh.setRefreshing(true);
        // Page start alone also stops the refresh spinner.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME + "orders", null);
        assertFalse(refresh.isRefreshing());
    }

    private void back(String pageAnswer) {
        // A back press makes the activity ask the page via evaluateJavascript; the page's answer
        // is then sent as a JSON string to that callback.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAsksPageThenWebViewHistory() {
        launch();
        // "none" with no WebView history leaves the app open with a toast.
        back("\"none\"");
        assertToast("Home screen par hain");

        ShadowWebView history = shadowOf(webView);
        history.pushEntryToHistory(HOME);
        history.pushEntryToHistory(HOME + "orders");
        history.pushEntryToHistory(HOME + "orders/7");
        // "page" and "spa" mean the page handled back itself, so there is no goBack and no toast.
        back("\"page\"");
        back("\"spa\"");
        assertEquals(0, history.getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());

        // With history, "none" goes back once; the next "none" gives the toast without another
        // goBack, and the activity still does not finish.
        back("\"none\"");
        assertEquals(1, history.getGoBackInvocations());
        back("\"none\"");
        assertEquals(1, history.getGoBackInvocations());
        assertToast("Home screen par hain");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void geolocationIsGrantedOnlyToTheAppsOriginAndNotRetained() {
        launch();
        // Collects the origin, allow and retain values that each prompt callback receives, in
        // order.
        List<Object> answer = new ArrayList<>();
        for (String page : new String[] {"https://app.partners.example/", "https://shop.example/"}) {
            shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(page,
                    (origin, allow, retain) -> answer.addAll(List.of(origin, allow, retain)));
        }
        // Only the app's own origin is allowed, and neither answer is retained.
        assertEquals(List.of("https://app.partners.example/", true, false, "https://shop.example/", false, false), answer);
    }

    @Test
    public void destroyTearsDownWebView() {
        launch();
        // Stepping through pause, stop and destroy must end with the WebView destroyed.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
