package de.drarora.streamy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import de.drarora.streamy.R;
import de.drarora.streamy.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTabInstallerTest {
    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Test
    public void mainScreenShowsTheBrowserTabWhichOpensTheBrowser() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.seriesButton).getParent();
        TextView browser = (TextView) tabs.getChildAt(tabs.indexOfChild(main.findViewById(R.id.seriesButton)) + 1);
        assertEquals("Browser", browser.getText().toString());

        browser.performClick();

        assertTrue(ShadowDialog.getLatestDialog() instanceof BrowserDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adBlockerFollowsTheListsFromEasylist() throws Exception {
        StandIns.start();
        AdBlockEngine engine = AdBlockEngine.get(Screens.app());
        engine.start();
        StandIns.idleUntil(() -> engine.shouldBlock(Uri.parse("https://ads.example/banner.js"), "https://news.example/"));

        assertTrue(engine.shouldBlock(Uri.parse("https://cdn.werbung.example/x.gif"), null));
        assertTrue(engine.shouldBlock(Uri.parse("https://metrics.example/m.js"), "https://news.example/"));
        assertFalse(engine.shouldBlock(Uri.parse("https://ads.example/allowed/ok.js"), "https://news.example/"));
        assertFalse(engine.shouldBlock(Uri.parse("https://metrics.example/m.js"), "https://www.metrics.example/"));
        assertFalse(engine.shouldBlock(Uri.parse("https://metrics.example/m.js"), null));
        assertTrue(engine.shouldBlock(Uri.parse("https://beacon.example/b"), "https://news.example/"));
        assertFalse(engine.shouldBlock(Uri.parse("https://beacon.example/b"), "https://shop.news.example/"));
        assertFalse(engine.shouldBlock(Uri.parse("https://news.example/article"), "https://news.example/"));

        String page = engine.cosmeticCssFor("https://www.example.org/page");
        assertTrue(page.contains(".promo{display:none!important}"));
        assertTrue(page.contains("#sponsor-box{display:none!important}"));
        assertFalse(page.contains(".ad-banner"));
        assertTrue(engine.cosmeticCssFor("https://other.example/").contains(".ad-banner{display:none!important}"));
        assertEquals("", engine.cosmeticCssFor(null));
    }

    @Test
    public void numericChannelEntryIsInstalledWithoutAKeyPress() throws Exception {
        MainActivity main = Screens.main(StandIns.xtream());

        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());
    }
}
