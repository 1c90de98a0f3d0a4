/*
 * Checks the web page screen and the views and setup it relies on. Its WebView loads the bundled
 * asset page, its WebViewClient routes external links to installed apps or to a toast, and the
 * back key walks the page history. Two tests drive NestedScrollWebView with raw touch events under
 * a parent that joins nested scrolling. The last test applies the manifest's Glide modules to a
 * builder that captures the decode format.
 */
package com.mivorio.dev450419.app798359;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private static final String PAGE = "file:///android_asset/Custompage649732/index.html";
    private static final String PAGE2 = "file:///android_asset/Custompage649732/page2.html";

    /** Installs an app that takes the action on links of the scheme. */
    private static void install(String action, String scheme) {
        // A made-up component per scheme is registered with the shadow package manager, with a
        // filter for the action, the default category and the scheme, so startActivity resolves to
        // it.
        ComponentName app = new ComponentName("app." + scheme, "App");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void thePageLoadsAndItsLinksAreRouted() throws Exception {
        install(Intent.ACTION_DIAL, "tel");
        install(Intent.ACTION_VIEW, "mailto");
        install(Intent.ACTION_VIEW, "market");
        Custompage649732 page = Robolectric.buildActivity(Custompage649732.class).setup().get();
        // With activity checking on, starting an intent that nothing resolves throws as it would
        // on a device, and the screen must handle that.
        shadowOf(page.getApplication()).checkActivities(true);
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        String html;
        // The raw asset is read whole (the \A delimiter) to prove every tested link really appears
        // in the page.
        try (InputStream in = page.getAssets().open("Custompage649732/index.html")) {
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        String[][] links = { { "tel:+15550100", Intent.ACTION_DIAL }, { "mailto:info@example.com?subject=Hello", Intent.ACTION_VIEW },
                { "market://details?id=com.mivorio.dev450419.app798359", Intent.ACTION_VIEW } };
        WebViewClient client = shadow.getWebViewClient();
        for (String[] link : links) {
            assertTrue(html.contains("href=\"" + link[0] + "\""));
            // True means the client took the link itself; the started intent must carry the
            // expected action and the same scheme-specific part.
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(android.net.Uri.parse(link[0]).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
        }
        assertTrue(html.contains("href=\"page2.html\""));
        // A link to another bundled page is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE2));
        assertTrue(html.contains("href=\"mivorio://nowhere\""));
        // An unresolvable scheme is still taken by the client, but starts nothing and shows the
        // failure toast with the URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://nowhere"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://nowhere"), ShadowToast.getTextOfLatestToast());

        // Two history entries let back return to the first page; onKeyDown returns true when back
        // was handled inside the WebView.
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory(PAGE2);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(PAGE, webView.getOriginalUrl());
    }

    @Test
    public void aDragOffersTheConsumedAndUnconsumedAmountsToTheParent() {
        Context context = RuntimeEnvironment.getApplication();
        // Receives the consumed and unconsumed dy the view reports to its parent.
        final int[] offered = new int[2];
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                offered[0] = dyConsumed;
                offered[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(context);
        parent.addView(webView);
        webView.scrollTo(0, 5);
        long t = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 500, 0));
        // The finger moves down 20 px: the view scrolls back 5 px to the top and offers the other 15.
        webView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, 520, 0));
        // Both are negative because dy is the previous y minus the new one: 500 − 520 = −20.
        assertArrayEquals(new int[] { -5, -15 }, offered);
    }

    @Test
    public void aParentThatMovesTheViewLeavesTheCallersEventsAsTheyAre() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(screen) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // Like a collapsing header: it takes 30 px of each move and moves the view up by them.
                consumed[1] = 30;
                target.offsetTopAndBottom(-30);
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(screen);
        parent.addView(webView);
        // Attaching the parent to the activity puts the view in a window before it is moved.
        screen.setContentView(parent);
        long t = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 500, 0));
        // This first 40 px move starts the drag; the second move is the one whose own coordinates
        // are checked.
        webView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, 460, 0));
        MotionEvent move = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 0, 420, 0);
        webView.onTouchEvent(move);
        // Whatever adjustment the view makes for being moved up 30 px, the caller's event must
        // still read 420 afterwards.
        assertEquals(420f, move.getY(), 0f);
    }

    @Test
    public void glideFindsTheModuleThatPrefersArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // Stays null if no module calls setDecodeFormat, and then the assertion fails.
        DecodeFormat[] format = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        // ManifestParser returns the modules declared in the manifest metadata, and each one
        // applies its options to the capturing builder.
        for (GlideModule module : new ManifestParser(context).parse()) {
            module.applyOptions(context, builder);
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
