/*
 * Hosts the partner web app in a full-screen WebView and connects it to native Android behaviour.
 * Deep links from intents load into the page, non-web links are handed to other apps or the store,
 * and back presses try page-level logic before WebView history. After each page finishes, three
 * injected scripts report state back through JavaScript interfaces into atomic flags: whether the
 * page's own history can go back, whether every scroller is at the top, and whether a touch is in
 * a horizontally scrolling area. The native touch listener and the SwipeRefreshLayout callbacks
 * read those flags to decide when pull-to-refresh may engage, and onPageStarted resets them for
 * each new navigation.
 */
package com.tordaren.partners;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded only when the launch intent carries no recognised deep link; isHomeUrl matches the
     * same host separately to decide where native back stops.
     */
    private static final String HOME_URL = "https://app.partners.example/";

    /**
     * Assigned in onCreate and stopped and destroyed in onDestroy; handleBackNavigation guards
     * against it still being null.
     */
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;

    // SPA back state
    private final AtomicBoolean spaCanGoBack = new AtomicBoolean(false);

    // Horizontal scroll handling
    private final AtomicBoolean inHorizontalArea = new AtomicBoolean(false);
    /**
     * These flags are AtomicBoolean because the JavascriptInterface methods that write them run on
     * a WebView background thread, while the touch listener and refresh callback read them on the
     * main thread. This flag is set by the native listener or the page's touchmove guard, and
     * cleared at gesture end, on page touchend or touchcancel, and in onPageStarted.
     */
    private final AtomicBoolean horizontalGestureActive = new AtomicBoolean(false);

    // Swipe-to-refresh decision
    private final AtomicBoolean pageAtTop = new AtomicBoolean(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars from here on, which is why the insets listener
        // below pads the root view.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Keep content outside system bars (notch/status bar area)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Pads the root by the system bar insets, so the WebView and refresh layout sit inside
            // the visible area.
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            // Consuming the insets stops child views from applying the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        webView = findViewById(R.id.webView);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        // Cookies
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it needs the view instance rather
        // than the global manager alone.
        cm.setAcceptThirdPartyCookies(webView, true);

        // WebView settings
        WebSettings s = webView.getSettings();
        // JavaScript is required for all three injected scripts and for the bridge calls they make
        // back into this class.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setDisplayZoomControls(false);
        s.setAllowContentAccess(true);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setGeolocationEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Caught broadly so a WebView that rejects this call does not abort the rest of onCreate.
        try { s.setOffscreenPreRaster(true); } catch (Throwable ignored) {}

        // The overscroll effect shows only when the content can actually scroll.
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // Bridges
        webView.addJavascriptInterface(new TopStateBridge(), "NativeBridgeTop");
        // These exposed names must match the window objects the injected scripts call.
        // Registration happens before the first loadUrl below, because interfaces added later only
        // appear after the next page load.
        webView.addJavascriptInterface(new GestureBridge(), "NativeBridgeGestures");
        webView.addJavascriptInterface(new BackStateBridge(), "NativeBridgeBack");

        // Pull to refresh
        swipeRefreshLayout.setEnabled(true);
        // A pull reloads the page; onPageStarted and onPageFinished clear the spinner again.
        swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
        // SwipeRefreshLayout treats true as "child can still scroll up" and then refuses the pull.
        // For example, an inner list scrolled down makes the page report false, this returns true,
        // and no refresh starts.
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> !pageAtTop.get());

        // Movement below this density-scaled distance in pixels is not classified as either
        // horizontal or vertical.
        int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Coordinates of ACTION_DOWN, relative to the WebView, against which each move is
            // measured.
            float sx, sy;
            private void setSRLEnabled(boolean en) {
                // Calls setEnabled only on an actual change, since this runs on every move event.
                if (swipeRefreshLayout.isEnabled() != en) swipeRefreshLayout.setEnabled(en);
            }
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getX(); sy = e.getY();
                        // If the page has already flagged a horizontal scroller under the finger,
                        // the gesture is locked horizontal from the start.
                        if (inHorizontalArea.get()) {
                            horizontalGestureActive.set(true);
                            // Stops the parent refresh layout from stealing the rest of this
                            // gesture.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            setSRLEnabled(false);
                        } else setSRLEnabled(pageAtTop.get());
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = Math.abs(e.getX() - sx), dy = Math.abs(e.getY() - sy);
                        // Once horizontal, the gesture stays horizontal until it ends. Otherwise
                        // horizontal needs dx above both dy and the slop: with slop 24, a move of
                        // dx 30 and dy 10 locks horizontal, while dx 20 and dy 10 decides nothing
                        // yet.
                        if (horizontalGestureActive.get() || (dx > dy && dx > touchSlop)) {
                            horizontalGestureActive.set(true);
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            setSRLEnabled(false);
                        } else if (dy > dx && dy > touchSlop) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            setSRLEnabled(pageAtTop.get());
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Both flags are cleared at gesture end so the next touch starts
                        // unclassified.
                        horizontalGestureActive.set(false);
                        inHorizontalArea.set(false);
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        setSRLEnabled(pageAtTop.get());
                        break;
                }
                // Returning false leaves every event to the WebView; this listener only observes
                // and adjusts the parent and refresh state.
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // A missing scheme becomes an empty string, which matches no branch and reaches
                // openExternalOrStore at the end.
                String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
                if (scheme.equals("intent")) {
                    try {
                        // Parse failures land in the catch below, which shows a message and still
                        // consumes the navigation.
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding the browsable category and clearing the component and
                            // selector means the launch resolves only to activities accepting
                            // browsable implicit intents, not to a component named in the link.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            try { startActivity(intent); }
                            catch (ActivityNotFoundException e) {
                                // The fallback extra is loaded in the WebView only when it is an
                                // http or https URL; otherwise the intent's package, if any, goes
                                // to the store.
                                String bf = intent.getStringExtra("browser_fallback_url");
                                if (bf != null && !bf.isEmpty() && isHttpUrl(bf)) view.loadUrl(bf);
                                else if (intent.getPackage() != null) openInPlayStore(intent.getPackage());
                                else Toast.makeText(MainActivity.this, "No app found to handle this link.", Toast.LENGTH_SHORT).show();
                            }
                            // Returning true keeps the WebView from trying to load the intent URI
                            // itself.
                            return true;
                        }
                    } catch (Exception ex) {
                        Toast.makeText(MainActivity.this, "Invalid intent link.", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                // Payment, messaging, mail, SMS and phone schemes always leave the WebView.
                if (isExternalAppScheme(scheme)) { openExternalOrStore(uri); return true; }
                if (scheme.equals("http") || scheme.equals("https")) {
                    // WhatsApp ke external links native app me kholo; baaki sab WebView me hi chalega
                    if (isWhatsAppHttpLink(uri)) {
                        openWhatsAppLink(uri);
                        return true;
                    }
                    // False lets the WebView load every other http or https URL in place.
                    return false;
                }
                // Any remaining scheme, including the empty one, is handed to the system.
                openExternalOrStore(uri); return true;
            }

            // Clears page-specific state at each navigation, so flags from the previous document
            // cannot block or force pull-to-refresh.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                swipeRefreshLayout.setRefreshing(false);
                pageAtTop.set(true);
                spaCanGoBack.set(false);
                inHorizontalArea.set(false);
                horizontalGestureActive.set(false);
            }

            @Override public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);
                // Runs after every finished load. Each script guards itself with a window flag, so
                // a repeat on the same document at most re-reports state instead of installing
                // twice.
                injectBackHistoryTracker();
                injectTopDetector();
                injectHorizontalScrollEnhancer(); // tables/.overflow-x -> no pull-to-refresh while swipe
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Subresource failures are ignored; only a main-frame failure stops the refresh
                // spinner.
                if (req.isForMainFrame()) swipeRefreshLayout.setRefreshing(false);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) { /* no-op */ }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is granted only to an https origin on the app host. Passing false
                // for retain means the decision is not remembered, so the prompt callback runs
                // again next time.
                Uri o = Uri.parse(origin);
                callback.invoke(origin, "https".equalsIgnoreCase(o.getScheme()) && "app.partners.example".equalsIgnoreCase(o.getHost()), false);
            }
        });

        // A recognised deep link in the launch intent replaces the home page load.
        if (!handleDeeplink(getIntent())) {
            webView.loadUrl(HOME_URL);
        }

        // Modern back handling
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // The callback is registered enabled and never disabled, so every back press goes
            // through handleBackNavigation.
            @Override public void handleOnBackPressed() { handleBackNavigation(); }
        });
    }

    /** App links & custom schemes */
    private boolean handleDeeplink(Intent intent) {
        // Returns true only when it has loaded a URL; callers treat false as "not a deep link".
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;

        if ("gama567".equalsIgnoreCase(data.getScheme()) && "upi-callback".equalsIgnoreCase(data.getHost())) {
            String q = data.getQuery();
            // The callback query is carried over unchanged, so a query of status=ok ends up as the
            // deeplink callback path with ?status=ok; without a query, no question mark is added.
            String target = "https://app.partners.example/deeplink/upi-callback" + ((q != null && !q.isEmpty()) ? ("?" + q) : "");
            webView.loadUrl(target); return true;
        }
        // App-host https links whose path starts with the deeplink prefix are loaded exactly as
        // received.
        if ("https".equalsIgnoreCase(data.getScheme())
                && "app.partners.example".equalsIgnoreCase(data.getHost())
                && data.getPath() != null && data.getPath().startsWith("/deeplink")) {
            webView.loadUrl(data.toString()); return true;
        }
        if ("upi".equalsIgnoreCase(data.getScheme())) {
            String encoded = encode(data.toString());
            String target = "https://app.partners.example/deeplink/upi-callback?raw=" + encoded;
            webView.loadUrl(target); return true;
        }
        return false;
    }

    /**
     * setIntent makes getIntent return the newest intent. An unrecognised link leaves the current
     * page as it is.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleDeeplink(intent); }

    /**
     * Used to decide whether a browser fallback from an intent URI may load inside the WebView.
     */
    private static boolean isHttpUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    /**
     * The switch is case-sensitive; the caller passes an already lowercased scheme.
     */
    private static boolean isExternalAppScheme(String scheme) {
        if (scheme == null) return false;
        switch (scheme) {
            case "upi": case "gpay": case "googlepay": case "paytm": case "paytmmp":
            case "phonepe": case "tez": case "whatsapp": case "sms": case "mailto": case "tel":
                return true;
            default: return false;
        }
    }

    /**
     * Accepts the exact short-link host, the main host, or any subdomain of it. The leading dot in
     * the endsWith check keeps a different domain that merely ends with the same letters from
     * matching.
     */
    private boolean isWhatsAppHttpLink(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        if (!(scheme.equals("http") || scheme.equals("https"))) return false;

        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        return host.equals("wa.me")
                || host.equals("whatsapp.com")
                || host.endsWith(".whatsapp.com");
    }

    /**
     * Tries two fixed app packages in turn, and if neither is installed, opens the store listing
     * for the first.
     */
    private void openWhatsAppLink(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setPackage("com.whatsapp");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Intent b = new Intent(Intent.ACTION_VIEW, uri);
            b.setPackage("com.whatsapp.w4b");
            try {
                startActivity(b);
            } catch (ActivityNotFoundException ex) {
                openInPlayStore("com.whatsapp");
            }
        }
    }

    /**
     * Lets the system pick any handler first. Only when none exists does it map the scheme to a
     * store package, and schemes such as sms, mailto and tel map to none and show a message.
     */
    private void openExternalOrStore(Uri uri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            String pkg = mapPackageForScheme(uri.getScheme(), uri.getHost());
            if (pkg != null) openInPlayStore(pkg);
            else Toast.makeText(this, "No app found to open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openInPlayStore(String packageName) {
        // The market scheme opens the store app; if no store app handles it, the store's web page
        // is opened instead.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))); }
        catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static String mapPackageForScheme(String scheme, String ignore) {
        if (scheme == null) return null;
        // Lowercases first, so callers may pass any case; several aliases map to the same package.
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "gpay": case "googlepay": case "tez":
                return "com.google.android.apps.nbu.paisa.user";
            case "phonepe": return "com.phonepe.app";
            case "paytm": case "paytmmp": return "com.paytm.android";
            case "whatsapp": return "com.whatsapp";
            default: return null;
        }
    }

    /**
     * The catch exists only to satisfy the checked exception; if it is ever thrown, the raw string
     * is returned.
     */
    private static String encode(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; } }

    /** Global back tracker that intercepts SPA pushState/replaceState and hash changes. */
    private void injectBackHistoryTracker() {
        // Keeps a URL stack capped at 60 by wrapping pushState and replaceState, listening to
        // hashchange and popstate, and polling every 350 ms. A popstate back to the second-to-last
        // URL pops the stack. __nativeGoBack pops, pushes the target URL, dispatches a synthetic
        // popstate so the page's router reacts, and suppresses recording for 500 ms.
        // __nativeTryPageBack clicks the first visible element that looks like a back control,
        // checking attribute matches for a whole word "back".
        webView.evaluateJavascript(
                "(function(){try{"
                        + "if(window.__nativeBackTrackerInstalled){"
                        + "window.__nativeBackReport&&window.__nativeBackReport();return;"
                        + "}"
                        + "var stack=[String(location.href)],last=String(location.href),suppress=false;"
                        + "function current(){return String(location.href);}"
                        + "function canGoBack(){return stack.length>1;}"
                        + "function report(){try{window.NativeBridgeBack&&window.NativeBridgeBack.setCanGoBack&&window.NativeBridgeBack.setCanGoBack(canGoBack());}catch(e){}}"
                        + "function remember(url){try{url=String(url||current());if(suppress||url===last)return;"
                        + "if(stack[stack.length-1]!==url){stack.push(url);if(stack.length>60)stack.shift();}"
                        + "last=url;report();}catch(e){}}"
                        + "function sync(){remember(current());}"
                        + "var origPush=history.pushState;history.pushState=function(){var r=origPush.apply(history,arguments);setTimeout(sync,0);return r;};"
                        + "var origReplace=history.replaceState;history.replaceState=function(){var r=origReplace.apply(history,arguments);setTimeout(sync,0);return r;};"
                        + "window.addEventListener('hashchange',function(){setTimeout(sync,0);});"
                        + "window.addEventListener('popstate',function(){setTimeout(function(){var url=current();"
                        + "if(stack.length>1&&stack[stack.length-2]===url){stack.pop();last=url;report();}else{remember(url);}},0);});"
                        + "setInterval(sync,350);"
                        + "function isBackWord(v){return /(^|[^a-z])back([^a-z]|$)/i.test(String(v||'').replace(/([a-z])([A-Z])/g,'$1 $2'));}"
                        + "function clickPageBack(){try{var nodes=[];['[aria-label*=\"back\" i]','[title*=\"back\" i]','.back','.back-btn','.back-button','.btn-back','.go-back','button[onclick*=\"back\" i]','a[onclick*=\"back\" i]','a[href*=\"back\" i]'].forEach(function(sel){var a=/^[a-z]*\\[([a-z-]+)\\*=/.exec(sel);document.querySelectorAll(sel).forEach(function(n){if(!a||isBackWord(n.getAttribute(a[1])))nodes.push(n);});});"
                        + "document.querySelectorAll('button,a,[role=button]').forEach(function(n){var t=(n.innerText||n.textContent||'').trim().toLowerCase();if(t==='back'||t==='go back'||t==='\\u2190'||t==='\\u2039'){nodes.push(n);}});"
                        + "for(var i=0;i<nodes.length;i++){var n=nodes[i];var r=n.getBoundingClientRect&&n.getBoundingClientRect();var s=getComputedStyle(n);if(r&&r.width>0&&r.height>0&&s.visibility!=='hidden'&&s.display!=='none'){n.click();return true;}}"
                        + "return false;"
                        + "}catch(e){return false;}}"
                        + "window.__nativeGoBack=function(){try{sync();if(!canGoBack())return false;var target=stack[stack.length-2];stack.pop();suppress=true;last=target;report();"
                        + "if(current()!==target){try{history.pushState(history.state,'',target);window.dispatchEvent(new PopStateEvent('popstate',{state:history.state}));}catch(e){location.href=target;}}"
                        + "setTimeout(function(){suppress=false;last=current();report();},500);return true;}catch(e){return false;}};"
                        + "window.__nativeTryPageBack=function(){try{return clickPageBack();}catch(e){return false;}};"
                        + "window.__nativeBackReport=report;"
                        + "window.__nativeBackTrackerInstalled=true;report();"
                        + "}catch(e){try{window.NativeBridgeBack&&window.NativeBridgeBack.setCanGoBack(false);}catch(_e){}}"
                        + "})();",
                null
        );
    }

    /** Universal “am I at top?” detector (inner scrollers + window) */
    private void injectTopDetector() {
        // Collects scroll containers (common root ids and selectors plus every element with
        // vertical auto or scroll overflow that actually overflows) and reports at-top only when
        // the window and every container have scrollTop 0. Reports are throttled to one per
        // animation frame. Any DOM child change rebinds; the repeated window listeners use the
        // same function and options, so addEventListener does not add duplicates.
        String js =
                "(function(){try{"
                        + "if(window.__topDetectorInstalled){window.__reportTop&&window.__reportTop();return;}"
                        + "function isScrollable(el){if(!el||el===document.body||el===document.documentElement)return false;"
                        + "var cs=getComputedStyle(el);var oy=cs.overflowY;return(oy==='auto'||oy==='scroll')&&el.scrollHeight>el.clientHeight;}"
                        + "function getCandidates(){var list=[];['__next','app','root','main','content','container'].forEach(function(id){var n=document.getElementById(id);if(n)list.push(n);});"
                        + "['main','[role=main]','.scroll','.scrollable','.scroll-container','.content','.page','.wrapper'].forEach(function(sel){document.querySelectorAll(sel).forEach(function(n){list.push(n);});});"
                        + "document.querySelectorAll('*').forEach(function(n){if(isScrollable(n))list.push(n);});return Array.from(new Set(list)).filter(isScrollable);}"
                        + "var scrollables=[];function bind(){scrollables=getCandidates();"
                        + "var opts={passive:true};window.addEventListener('scroll',onAnyScroll,opts);window.addEventListener('touchmove',onAnyScroll,opts);"
                        + "scrollables.forEach(function(n){n.addEventListener('scroll',onAnyScroll,opts);});onAnyScroll();}"
                        + "var ticking=false;function onAnyScroll(){if(ticking)return;ticking=true;requestAnimationFrame(function(){ticking=false;report();});}"
                        + "function atTopWindow(){var de=document.documentElement;var se=document.scrollingElement||de;var st=(se&&typeof se.scrollTop==='number')?se.scrollTop:(window.pageYOffset||de.scrollTop||0);return (st||0)<=0;}"
                        + "function atTopAll(){if(!atTopWindow())return false;for(var i=0;i<scrollables.length;i++){if((scrollables[i].scrollTop||0)>0)return false;}return true;}"
                        + "function report(){try{if(window.NativeBridgeTop&&window.NativeBridgeTop.setAtTop){window.NativeBridgeTop.setAtTop(atTopAll());}}catch(e){}}"
                        + "window.__reportTop=report;"
                        + "var mo=new MutationObserver(function(){bind();});mo.observe(document.documentElement,{childList:true,subtree:true});"
                        + "window.addEventListener('load',bind,{once:true});bind();window.__topDetectorInstalled=true;"
                        + "}catch(e){}})();";
        // The result is not needed; state comes back through NativeBridgeTop.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Horizontal swipe enhancer:
     * - Wraps broad tables in a scrollable wrapper (.__sara_tbl_wrap)
     * - Converts table/div with overflow-x:auto → .__hz_x
     * - Gesture guards: when a horizontal pan starts on those nodes, native pull-to-refresh is suppressed
     */
    private void injectHorizontalScrollEnhancer() {
        // Adds its stylesheet once by element id. It wraps tables that are wider than the
        // viewport, or whose content overflows, in a horizontally scrolling div, for example a
        // table with scrollWidth 900 and clientWidth 360. Elements that overflow sideways by more
        // than 2 px get capture-phase touch guards that report to GestureBridge, and a
        // sideways-dominant move stops other listeners on that node. Unlike the other scripts, a
        // repeat run returns without reporting, and its observer rewraps only tables.
        String js =
                "(function(){try{"
                        + "if(window.__hzEnhancerInstalled) return;"
                        + "var HEAD=document.head||document.getElementsByTagName('head')[0];"
                        + "if(HEAD){"
                        +   "var id='__hz_css__';"
                        +   "if(!document.getElementById(id)){ "
                        +     "var css="
                        +       "'.__sara_tbl_wrap{position:relative;display:block;max-width:100%!important;overflow-x:auto!important;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x;scrollbar-width:thin;}"
                        +       ".__sara_tbl_wrap>table{width:auto!important;max-width:none!important;border-collapse:collapse;}"
                        +       "table.__sara_no_wrap td,table.__sara_no_wrap th{white-space:nowrap!important;}"
                        +       "'+'.__hz_x{overflow-x:auto;overflow-y:hidden;-webkit-overflow-scrolling:touch;overscroll-behavior-x:contain;touch-action:pan-x;scrollbar-width:thin;}';"
                        +     "var st=document.createElement('style');st.id=id;st.type='text/css';"
                        +     "if(st.styleSheet){st.styleSheet.cssText=css;}else{st.innerHTML=css;}"
                        +     "HEAD.appendChild(st);"
                        +   "}"
                        + "}"
                        + "function wrapTables(scope){(scope||document).querySelectorAll('table').forEach(function(t){"
                        +   "if(t.closest('.__sara_tbl_wrap')) return;"
                        +   "var vw=Math.max(document.documentElement.clientWidth,window.innerWidth||0);"
                        +   "var rect=t.getBoundingClientRect();var looksWide=rect.width>vw || t.scrollWidth>t.clientWidth;"
                        +   "if(!looksWide) return;"
                        +   "var w=document.createElement('div');w.className='__sara_tbl_wrap';t.parentNode.insertBefore(w,t);w.appendChild(t);"
                        +   "t.classList.add('__sara_no_wrap');markHorizontal(w);});}"
                        + "function markHorizontal(n){try{"
                        +   "var cs=getComputedStyle(n);var ox=cs.overflowX;var needs=((ox==='auto'||ox==='scroll')&&n.scrollWidth>n.clientWidth)||(n.scrollWidth>n.clientWidth+2);"
                        +   "if(needs){ n.classList.add('__hz_x'); attachGestureGuards(n); }} catch(_e){}}"
                        + "function attachGestureGuards(node){"
                        +   "var sx=0, sy=0;"
                        +   "node.addEventListener('touchstart',function(e){var t=e.touches[0];sx=t.clientX;sy=t.clientY;   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(true);}catch(_e){} },{passive:true,capture:true});"
                        +   "node.addEventListener('touchmove',function(e){var t=e.touches[0];var dx=Math.abs(t.clientX-sx),dy=Math.abs(t.clientY-sy);   if(dx>dy){ e.stopImmediatePropagation(); try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setHorizontalGestureActive(true);}catch(_e){} } },{passive:false,capture:true});"
                        +   "node.addEventListener('touchend',function(){   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){} },{passive:true,capture:true});"
                        +   "node.addEventListener('touchcancel',function(){   try{window.NativeBridgeGestures&&window.NativeBridgeGestures.setInHorizontalArea(false);window.NativeBridgeGestures.setHorizontalGestureActive(false);}catch(_e){} },{passive:true,capture:true});"
                        + "}"
                        + "wrapTables(document);"
                        + "document.querySelectorAll('*').forEach(function(n){ "
                        +   "try{ if(n!==document.documentElement && n!==document.body){ "
                        +     "var cs=getComputedStyle(n); if((cs.overflowX==='auto'||cs.overflowX==='scroll')||n.scrollWidth>n.clientWidth+2){ markHorizontal(n); } "
                        +   "}}catch(_e){}});"
                        + "if(!window.__hzObs){ "
                        +   "window.__hzObs=new MutationObserver(function(){  "
                        +     "if(window.__hzTick) return; window.__hzTick=true; requestAnimationFrame(function(){ window.__hzTick=false; wrapTables(document); });"
                        +   "}); "
                        +   "window.__hzObs.observe(document.documentElement,{childList:true,subtree:true});"
                        + "}"
                        + "window.__hzEnhancerInstalled=true;"
                        + "}catch(e){}})();";
        // Fire-and-forget; gesture state arrives later through NativeBridgeGestures.
        webView.evaluateJavascript(js, null);
    }

    /** SPA/pull-to-refresh bridges */
    private class TopStateBridge { @JavascriptInterface public void setAtTop(boolean atTop) { pageAtTop.set(atTop); } }
    /**
     * Called from page script on a WebView background thread; each method only stores into the
     * shared atomic flags read by the touch listener.
     */
    private class GestureBridge {
        @JavascriptInterface public void setInHorizontalArea(boolean inside) { inHorizontalArea.set(inside); }
        @JavascriptInterface public void setHorizontalGestureActive(boolean active) { horizontalGestureActive.set(active); }
    }
    /**
     * Records what the injected tracker reports about the page's own back stack after each change.
     */
    private class BackStateBridge { @JavascriptInterface public void setCanGoBack(boolean canGoBack) { spaCanGoBack.set(canGoBack); } }

    /** Hardware back handling */
    @Override public void onBackPressed() { handleBackNavigation(); }

    /**
     * Order matters: a visible page back control wins, then the injected URL stack, and only then
     * WebView history.
     */
    private void handleBackNavigation() {
        if (webView == null) return;
        // The callback runs on the main thread with the result JSON-encoded, so a match arrives as
        // a quoted string; this is why contains is used rather than equals.
        webView.evaluateJavascript(
                "(function(){try{"
                        + "if(window.__nativeTryPageBack&&window.__nativeTryPageBack())return 'page';"
                        + "if(window.__nativeGoBack&&window.__nativeGoBack())return 'spa';"
                        + "return 'none';"
                        + "}catch(e){return 'none';}})();",
                result -> {
                    // A null result becomes the text null, which matches neither marker and so
                    // falls back to WebView history.
                    String value = String.valueOf(result);
                    if (!value.contains("page") && !value.contains("spa")) goWebViewBackOrStay();
                }
        );
    }

    /**
     * Never steps back onto the home page. With history home then orders and the current page
     * orders, the previous entry is home, so a message is shown instead of going back.
     */
    private void goWebViewBackOrStay() {
        String previousUrl = getPreviousHistoryUrl();
        if (webView.canGoBack() && !isHomeUrl(previousUrl)) {
            webView.goBack();
        } else {
            showBackUnavailable();
        }
    }

    /**
     * Reads a snapshot of the history list. At the first entry the previous index is -1, giving
     * null, which isHomeUrl treats as not home.
     */
    private String getPreviousHistoryUrl() {
        try {
            WebBackForwardList list = webView.copyBackForwardList();
            int previous = list.getCurrentIndex() - 1;
            if (previous >= 0 && list.getItemAtIndex(previous) != null) {
                return list.getItemAtIndex(previous).getUrl();
            }
        } catch (Exception ignored) {}
        return null;
    }

    private void showBackUnavailable() {
        Toast.makeText(this, "Home screen par hain", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only host and path are compared, so the root path with a query string still counts as home,
     * whatever the scheme.
     */
    private static boolean isHomeUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
            String path = uri.getPath() != null ? uri.getPath() : "";
            return "app.partners.example".equals(host) && (path.isEmpty() || "/".equals(path));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The WebView is stopped and destroyed before the activity's own teardown runs.
     */
    @Override protected void onDestroy() { if (webView != null) { webView.stopLoading(); webView.destroy(); } super.onDestroy(); }
}
