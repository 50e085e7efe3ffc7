/*
 * Robolectric tests for the Browser tab on the main screen and for the AdBlockEngine behind it.
 * They also cover the extra view the main screen adds to its content frame at startup. Tests open
 * the main screen through Screens and find the tab by its position next to the Series button. They
 * then either click it or call the engine and the browser's WebViewClient directly. Tests that ask
 * the engine whether to block first wait with StandIns.idleUntil until a known ad URL is blocked.
 */
package de.drarora.streamy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.drarora.streamy.R;
import de.drarora.streamy.StandIns;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTabInstallerTest {
    /**
     * Closing every screen after each test keeps activities from one test from leaking into the
     * next.
     */
    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    /** The tab the installer puts after Series. */
    private static TextView browserTab(MainActivity main) {
        // The tab is not looked up by id but as the sibling right after the Series button in the
        // same parent, so moving it elsewhere in the row breaks this helper.
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.seriesButton).getParent();
        return (TextView) tabs.getChildAt(tabs.indexOfChild(main.findViewById(R.id.seriesButton)) + 1);
    }

    @Test
    public void mainScreenShowsTheBrowserTabWhichOpensTheBrowser() throws Exception {
        TextView browser = browserTab(Screens.main(StandIns.xtream()));
        assertEquals("Browser", browser.getText().toString());

        browser.performClick();

        // ShadowDialog only reports the most recently shown dialog, so this passes only if the
        // click's last dialog is the BrowserDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BrowserDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void browserLoadsARequestThatAPageScopedExceptionAllows() throws Exception {
        browserTab(Screens.main(StandIns.xtream())).performClick();
        // The WebView sits somewhere below the dialog's decor view, so it is found by a
        // depth-first search rather than by id.
        WebView web = webViewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        WebViewClient client = shadowOf(web).getWebViewClient();
        AdBlockEngine engine = AdBlockEngine.get(Screens.app());
        // Blocking banner.js with no referer serves as the sign that the engine has its lists
        // ready; asserting earlier could see nothing blocked.
        StandIns.idleUntil(() -> engine.shouldBlock(Uri.parse("https://ads.example/banner.js"), null));

        // Same URL, two referers: from other.example the client returns a response and so replaces
        // the request, while from news.example it returns null and the WebView loads it, so the
        // exception applies to that page only.
        assertNotNull(client.shouldInterceptRequest(web, request("https://ads.example/partner/x.js", "https://other.example/")));
        assertNull(client.shouldInterceptRequest(web, request("https://ads.example/partner/x.js", "https://news.example/")));
    }

    /**
     * Returns the view itself if it is a WebView, otherwise the first WebView found among its
     * children in order, or null; for a non-ViewGroup the loop condition fails at once.
     */
    private static WebView webViewIn(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A minimal GET subframe request without redirect or gesture whose only header is Referer,
     * which is how the referer reaches the client here.
     */
    private static WebResourceRequest request(String url, String referer) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", referer); }
        };
    }

    @Test
    public void adBlockerFollowsTheListsFromEasylist() throws Exception {
        // No main screen is opened in this test, so StandIns and the engine are started by hand
        // before the first blocked URL is awaited.
        StandIns.start();
        AdBlockEngine engine = AdBlockEngine.get(Screens.app());
        engine.start();
        StandIns.idleUntil(() -> engine.shouldBlock(Uri.parse("https://ads.example/banner.js"), "https://news.example/"));

        // A URL blocked even with a null referer, so that rule ignores the page.
        assertTrue(engine.shouldBlock(Uri.parse("https://cdn.werbung.example/x.gif"), null));
        assertTrue(engine.shouldBlock(Uri.parse("https://metrics.example/m.js"), "https://news.example/"));
        // ads.example/banner.js is blocked but allowed/ok.js on the same host passes, so an allow
        // rule takes precedence there.
        assertFalse(engine.shouldBlock(Uri.parse("https://ads.example/allowed/ok.js"), "https://news.example/"));
        assertFalse(engine.shouldBlock(Uri.parse("https://metrics.example/m.js"), "https://www.metrics.example/"));
        assertFalse(engine.shouldBlock(Uri.parse("https://metrics.example/m.js"), null));
        // beacon.example is blocked on news.example but allowed on its subdomain
        // shop.news.example, so the page rule does not reach subdomains.
        assertTrue(engine.shouldBlock(Uri.parse("https://beacon.example/b"), "https://news.example/"));
        assertFalse(engine.shouldBlock(Uri.parse("https://beacon.example/b"), "https://shop.news.example/"));
        // A request from news.example to its own host is not blocked.
        assertFalse(engine.shouldBlock(Uri.parse("https://news.example/article"), "https://news.example/"));

        String page = engine.cosmeticCssFor("https://www.example.org/page");
        assertTrue(page.contains(".promo{display:none!important}"));
        assertTrue(page.contains("#sponsor-box{display:none!important}"));
        assertFalse(page.contains(".ad-banner"));
        assertTrue(engine.cosmeticCssFor("https://other.example/").contains(".ad-banner{display:none!important}"));
        // A null page URL yields an empty string, not null.
        assertEquals("", engine.cosmeticCssFor(null));
    }

    @Test
    public void numericChannelEntryIsInstalledWithoutAKeyPress() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());

        ViewGroup content = main.findViewById(android.R.id.content);
        // Two children are expected: the activity's layout plus one view added during startup with
        // no key event sent, so adding any other view to android.R.id.content changes this count.
        assertEquals(2, content.getChildCount());
    }
}
