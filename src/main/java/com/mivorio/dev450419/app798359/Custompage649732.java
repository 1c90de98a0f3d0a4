/*
 * Hosts a WebView that shows either a bundled asset page or a configured URL, and sends links it
 * cannot show to other apps through intents. onCreate sets up the WebView and chooses the first
 * page: a safe asset path from the launch intent, then saved history, then a string resource.
 * PageViewClient routes every link through shouldHandleUrl, and keeps lastUrl so it can recover
 * when the WebView asks for about:blank. PageChromeClient keeps a geolocation callback in the
 * pending fields, and onRequestPermissionsResult completes it under request code 1. Page start and
 * finish toggle loadingPage and the refresh item's action view, and cookies are synced across the
 * lifecycle callbacks.
 */
package com.mivorio.dev450419.app798359;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage649732 extends MivorioActivity {

    /**
     * -1 means unset; onCreate replaces it with the index from NavigationIndexer.
     */
    int navigationId = -1;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Both location permissions are requested together under request code 1, and the result grants
     * access only if every entry was granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    WebView webView;
    private int lastIndex = -1;
    /**
     * When true, any URI that is not a web URI and is not matched by an earlier scheme branch is
     * normalized and opened in another app.
     */
    private boolean externalSchemesEnabled = true;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can show the loading state at once.
     */
    private boolean loadingPage = false;
    /**
     * As false, onCreate leaves WebView geolocation off and every page prompt is denied.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation request while the system permission dialog is open;
     * onRequestPermissionsResult answers it and resets both fields to null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If we don't have a navigation Id, try to find one
        if (navigationId == -1)
            navigationId = NavigationIndexer.getIndex(this);

        setToolbarTitle(R.string.Custompage649732_activity_title);

        // To sync cookies between sessions
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        // Installing this client routes database quota requests and geolocation prompts through
        // PageChromeClient.
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable database
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package com.example gives
        // /data/data/com.example/databases/.
        webView.getSettings().setDatabasePath("/data/data/"
                + getPackageName() + "/databases/");

        // Enable local storage.
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and third-party cookies on Lollipop and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure subresources load inside secure pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        //noinspection ConstantConditions
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works through the built-in controls, but their on-screen buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as a view intent with the URL and MIME type. If no
        // activity accepts it, IntentLauncher.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // The first page is chosen in this order: a nonblank extra that passes isWithinAssetFolder
        // loads from assets, otherwise saved WebView history is restored, otherwise the default
        // URL resource loads. getStringExtra can return null, hence the null check.
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("com.mivorio.dev450419.app798359.NAVIGATION_PAGE");
        }

        if (startPage != null && !startPage.equals("")
                && isWithinAssetFolder("file:///android_asset/Custompage649732" + startPage)) {
            webView.loadUrl("file:///android_asset/Custompage649732" + startPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage649732_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        AdConfig.AdPlacement adPlacement = AdConfig.AdPlacement.NONE;
        AdManager.init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The item is kept so the page callbacks can expand and collapse its action view later; if
        // a load began before the menu existed, it is expanded now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loadingPage) {
            invalidateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returns true even when webView is null, so the selection is consumed either way.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's own history first; only when there is none does the activity's
        // default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Checks that a file URL has no parent-directory segments
    private static boolean isWithinAssetFolder(String url) {
        // getPath returns the decoded path, so percent-encoded dots are checked too; an opaque URI
        // has a null path and is rejected.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        // Backslashes are treated as separators and segments are trimmed, so both "a/../b" and "a\
        // .. \b" are rejected.
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // The method is looked up by name at run time; if it is missing or fails, the call
                // is skipped with no error.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView work is paused after the activity, and cookie syncing stops until onResume
        // starts it again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved history is what onCreate restores when the intent carries no usable start
        // page.
        webView.saveState(outState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage649732_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the item.
     */
    protected final void invalidateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        /**
         * The quota is set to twice the estimate whatever the current quota is, so an estimate of
         * 5 MB grants 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            // If both permissions are already held, the origin is allowed at once. Otherwise the
            // callback is stored, and either a rationale dialog is shown or the permissions are
            // requested directly. The final false asks the WebView not to remember the decision.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage649732.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage649732.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The rationale dialog is used only when the system says one is due. OK
                    // requests the permissions; Cancel or dismissing the dialog denies the pending
                    // origin. Both listeners share one switch because each receives its own button
                    // id.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage649732.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage649732.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String prompt = getString(R.string.location_permission_request);
                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage649732.this);
                        builder.setMessage(prompt)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        switch (whichButton) {
                                            case Dialog.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions( Custompage649732.this, locationPermissions, 1 );
                                                break;
                                            case Dialog.BUTTON_NEGATIVE:
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        switch (whichButton) {
                                            case Dialog.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions( Custompage649732.this, locationPermissions, 1 );
                                                break;
                                            case Dialog.BUTTON_NEGATIVE:
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create().show();
                    } else {
                        // The answer arrives in onRequestPermissionsResult under request code 1.
                        ActivityCompat.requestPermissions(Custompage649732.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is disabled for this page, so deny the request.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a pending callback is handled here. Anything else, or code 1 with
        // nothing pending, goes to the superclass.
        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // allowed starts true only when there are results, and the loop stops at the
                    // first one not granted. So [GRANTED, DENIED] gives false, and an empty array
                    // from an interrupted request also gives false.
                    boolean allowed = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        allowed = grantResult == PackageManager.PERMISSION_GRANTED;
                        if (!allowed) {
                            break;
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    // Clearing both fields stops a later result from answering the same callback
                    // twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // No pending request: fall through to the default handling

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private final class PageViewClient extends WebViewClient {
        /**
         * The last URL routed here. If the WebView later asks for about:blank, this URL is
         * relaunched or reloaded instead.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On newer API levels the request form is routed through the same logic as the string
            // form.
            return shouldHandleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView does not load it.
            if (url==null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return shouldHandleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the app took the URL, so the WebView must not load it, and false to
         * let the WebView load it. Branch order matters: intent URIs first, then the named
         * schemes, then the catch-all for URIs that are not web URIs, and only then the asset,
         * about:blank and plain-link cases.
         */
        private boolean shouldHandleUrl(WebView view, Uri uri) {
            boolean handled = true;

            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // If we have an Intent uri, launch it here.
            if (UriHelper.isIntentUri(uri)) {
                // If the launch fails, a toast names the URI, and lastUrl is updated whether or
                // not it launched.
                if (!IntentLauncher.launchUri(Custompage649732.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The number is taken from the URI and sent with the dial action, so the user
                // still places the call.
                launchActivityIntent(Intent.ACTION_DIAL, IntentFactory.buildIntent(UriHelper.getTelNumber(uri), 5432), R.string.dialer_not_available);
            } else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.buildIntent(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                // Each scheme has its own failure message, shown when no app accepts the intent.
                launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.buildIntent(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.buildIntent(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.buildIntent(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivityIntent(Intent.ACTION_VIEW, IntentFactory.buildIntent(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (externalSchemesEnabled) {
                // Is this a non-http scheme
                Uri normalizedUri = null;
                String url = null;
                // A missing handler for the normalized URL only shows a toast. Any other exception
                // goes to the outer catch, which leaves handled true and picks a display name from
                // the original web URI, the normalized URI if one was built, or the raw URI.
                try {
                    if (!UriHelper.isWebUri(uri)) {
                        normalizedUri = IntentFactory.normalizeUri(uri);
                        url = normalizedUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = url;
                    } else {
                        // Just a regular link, do not override.
                        handled = false;
                        lastUrl = uriString;
                    }

                } catch (Exception e) {
                    // Use variables if non-null, otherwise what we have in scope.
                    if (UriHelper.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.decodeName(UriHelper.getDisplayName(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (normalizedUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.getDisplayName(normalizedUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.getDisplayName(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // Let the webkit asset page load in the WebView.
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // If lastUrl used one of these external schemes, it is routed again so the same
                // app opens; otherwise lastUrl is loaded in the WebView in place of the blank
                // page. For example, lastUrl "tel:123" opens the dialer again. The blank load
                // itself is always consumed.
                boolean handledLast = false;
                Uri uriLast = Uri.parse(lastUrl);
                if (uriLast != null) {
                    String schemeLast = uriLast.getScheme();
                    handledLast = "mivorio".equals(schemeLast) || "tel".equals(schemeLast) || "mailto".equals(schemeLast) || "geo".equals(schemeLast) || "market".equals(schemeLast) || "vnd.youtube".equals(schemeLast) || "sms".equals(schemeLast) || "smsto".equals(schemeLast);
                }

                // Replay the last external link, otherwise reload the last page instead of the blank one.
                if (handledLast) {
                    shouldHandleUrl(view, uriLast);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Just a regular link, do not override.
                lastUrl = uriString;
                handled = false;
            }

            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the page as loading and expands the refresh item, which onPageFinished
            // collapses again.
            loadingPage = true;
            invalidateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingPage = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Writes the page's cookies to storage so they outlast the session.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * lastUrl is recorded before the launch, so an about:blank that follows can replay it even
         * if no app was found. Any exception gives a generic toast and a false result.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            boolean launched = false;
            lastUrl = uri.toString();
            try {
                startActivity(IntentLauncher.createIntent(uri, scheme));
                launched = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return launched;
        }

        /**
         * A stringId of 0 suppresses the toast. lastUrl is set first, as in launchUriIntent.
         */
        private boolean launchActivityIntent(String action, Uri uri, int stringId) {
            boolean launched = false;
            lastUrl = uri.toString();
            try {
                Custompage649732.this.startActivity(new Intent(action, uri));
                launched = true;
            } catch (Exception e) {
                if (stringId != 0) {
                    Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_SHORT).show();
                }
            }

            return launched;
        }
    }
}
