/*
 * Shows a full-screen browser dialog built around one WebView, with an address bar, navigation
 * buttons, an ad-block toggle for the session and, on TV devices, an on-screen pointer driven by
 * the remote. Text from the address bar goes through navigate, which loads it as a URL, as an
 * https address or as a search query. ProtectedClient checks requests and link navigations against
 * the ad-block engine while adBlockEnabled is true, and injects hiding CSS when a page becomes
 * visible and again when it finishes. ProtectedChrome drives the progress bar, the fullscreen
 * video view and permission prompts. On TV, dispatchKeyEvent sends D-pad keys either to normal
 * focus movement or, in cursor mode, to CursorOverlay, whose clicks become synthetic touches on
 * the WebView. After dismiss the WebView is null, and the handlers that check it do nothing.
 */
package de.drarora.streamy.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;

/**
 * Can only be built through show, because the constructor is private; each call makes a new
 * instance with its own WebView and ad-block toggle state.
 */
final class BrowserDialog extends Dialog {
    /**
     * The first two base colors are blended toward the palette's dark tone in the constructor;
     * TEXT and MUTED are used unchanged for control text and the address hint.
     */
    private static final int BACKGROUND = Color.rgb(9, 8, 18);
    private static final int SURFACE = Color.rgb(25, 21, 39);
    private static final int TEXT = Color.rgb(247, 244, 255);
    private static final int MUTED = Color.rgb(184, 177, 201);

    /**
     * Adds one style element that hides common ad selectors. The id check at the start makes
     * repeated injection into the same document a no-op. It also replaces window.open with a
     * function that returns null, inside try so a failing assignment does not abort the script.
     */
    private static final String COSMETIC_FILTER_JS =
            "(function(){if(document.getElementById('__streamy_ad_filter'))return;var"
                    + " s=document.createElement('style');s.id='__streamy_ad_filter';"
                    + "s.textContent=\"ins.adsbygoogle,[id^='google_ads_'],[id^='div-gpt-ad']"
                    + ",[class~='adsbygoogle'],[class~='advertisement'],[class~='ad-container']"
                    + ",[class~='ad-banner'],[class~='ad-slot'],[class~='popup-ad']"
                    + ",[class~='overlay-ad'],[class~='sponsored'],[data-ad],[data-ad-slot]"
                    + ",[data-testid='ad'],[aria-label='Anzeige'],[aria-label='Advertisement']"
                    + ",iframe[src*='doubleclick.net'],iframe[src*='googlesyndication.com']"
                    + ",#ads,.ads,.advert,.advertising,.sponsored{display:none!important;"
                    + "visibility:hidden!important;max-height:0!important;min-height:0!important;"
                    + "height:0!important;margin:0!important;padding:0!important}\";"
                    + "(document.head||document.documentElement).appendChild(s);"
                    + "try{window.open=function(){return null}}catch(e){}})();";

    private final Activity activity;
    private final AdBlockEngine adBlock;
    private final AccentPalette palette;
    /**
     * These colors are derived once in the constructor and are used by the window bars, the home
     * page HTML and every control drawable.
     */
    private final int background;
    private final int surface;
    private final int surfaceFocused;
    private final int border;
    /**
     * Decides once, at construction, whether the cursor button, the overlay and the remote key
     * handling are created at all.
     */
    private final boolean television;

    /**
     * Volatile because shouldInterceptRequest reads it on a WebView background thread while the
     * toggle button writes it on the UI thread. It starts at true for every new dialog.
     */
    private volatile boolean adBlockEnabled = true;
    /**
     * Can only become true on TV with an overlay present; see the guards in setCursorMode.
     */
    private boolean cursorMode;
    /**
     * Set when a back key-down leaves cursor mode, so the matching key-up does not also reach the
     * dialog's back handling and go back a page or close the browser.
     */
    private boolean consumeCursorExitKeyUp;

    private FrameLayout root;
    private LinearLayout browserContent;
    private EditText address;
    private ProgressBar progress;
    private WebView webView;
    /**
     * Non-null only while a page's custom fullscreen view is attached to root; fullscreenCallback
     * is held for the same span.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * cursorButton and cursorOverlay are created only on TV and stay null otherwise, so every use
     * of them is null-checked.
     */
    private TextView adBlockButton;
    private TextView cursorButton;
    private CursorOverlay cursorOverlay;

    /**
     * Does nothing for a null or finishing activity, because a dialog cannot be attached to a
     * window that is going away.
     */
    static void show(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            new BrowserDialog(activity).show();
        }
    }

    /**
     * The theme gives a dialog with no action bar; onCreate and show stretch its window to full
     * size. The ad-block engine is fetched and started here, before any page loads.
     */
    private BrowserDialog(Activity activity) {
        super(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        this.activity = activity;
        adBlock = AdBlockEngine.get(activity);
        television = isTelevision(activity);
        palette = AccentPalette.from(activity);
        // background is the blend of BACKGROUND with palette.dark at weight 0.28, and surface is
        // the blend of SURFACE with palette.dark at weight 0.18.
        background = AccentPalette.blend(BACKGROUND, palette.dark, 0.28f);
        surface = AccentPalette.blend(SURFACE, palette.dark, 0.18f);
        surfaceFocused = palette.focusFill(surface);
        border = palette.restingBorder();
        adBlock.start();
    }

    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view tree must exist before configureWebView and showHome run, because both use the
        // webView and address fields set while it is built.
        setContentView(createContent());
        Window window = getWindow();
        if (window != null) {
            // Dialog windows wrap their content by default, so the layout is forced to match the
            // parent to fill the screen.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(background);
            window.setNavigationBarColor(background);
            // With resize mode the keyboard shrinks the layout instead of covering the address
            // bar.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        configureWebView();
        showHome();
        // Posted so focus is requested after the first layout pass; from then on the D-pad starts
        // on the cursor button.
        if (television && cursorButton != null) {
            cursorButton.post(new Runnable() {
                @Override public void run() {
                    cursorButton.requestFocus();
                    Toast.makeText(activity, "Cursor wählen: Pfeile bewegen, OK klickt",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    @Override public void show() {
        // Applies the full-size layout again after the window is shown, on top of the call in
        // onCreate.
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Builds the tree: root is a frame holding the vertical browserContent column (toolbar,
     * navigation row, progress bar, WebView) and, on TV, the cursor overlay above it.
     */
    private View createContent() {
        root = new FrameLayout(activity);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                palette.backgroundGradient()));

        browserContent = new LinearLayout(activity);
        browserContent.setOrientation(LinearLayout.VERTICAL);
        browserContent.setBackgroundColor(Color.TRANSPARENT);
        root.addView(browserContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View view,
                    WindowInsets insets) {
                // Pads the column by the system bar insets plus 4dp, so the toolbar clears the
                // status bar and the WebView clears the navigation bar, which draws over the
                // window background.
                browserContent.setPadding(dp(6), insets.getSystemWindowInsetTop() + dp(4),
                        dp(6), insets.getSystemWindowInsetBottom() + dp(4));
                return insets;
            }
        });

        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);

        address = new EditText(activity);
        address.setSingleLine(true);
        address.setHint("Webadresse oder Suche");
        address.setTextColor(TEXT);
        address.setHintTextColor(MUTED);
        address.setTextSize(14);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setSelectAllOnFocus(true);
        address.setPadding(dp(11), 0, dp(11), 0);
        address.setBackground(surfaceBackground());
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Accepts either the IME's Go action or a hardware Enter key event. Anything else
                // returns false, so the editor handles it normally.
                if (actionId != EditorInfo.IME_ACTION_GO
                        && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }
                navigate(address.getText().toString());
                return true;
            }
        });
        // Width 0 with weight 1 lets the address field take whatever width the two fixed-size
        // buttons leave.
        toolbar.addView(address, new LinearLayout.LayoutParams(0, dp(42), 1));

        toolbar.addView(control("Los", "Adresse öffnen",
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        navigate(address.getText().toString());
                    }
                }), addressButtonParams(dp(48)));
        toolbar.addView(control("✕", "Browser schließen",
                new View.OnClickListener() {
                    @Override public void onClick(View view) { dismiss(); }
                }), addressButtonParams(dp(42)));
        browserContent.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout navigation = new LinearLayout(activity);
        navigation.setOrientation(LinearLayout.HORIZONTAL);
        navigation.setGravity(Gravity.CENTER);
        navigation.setPadding(0, dp(4), 0, dp(4));
        navigation.addView(control("‹", "Zurück",
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (webView != null && webView.canGoBack()) webView.goBack();
                    }
                }), navParams());
        navigation.addView(control("›", "Vor",
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (webView != null && webView.canGoForward()) webView.goForward();
                    }
                }), navParams());
        navigation.addView(control("↻", "Neu laden",
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (webView != null) webView.reload();
                    }
                }), navParams());
        navigation.addView(control("⌂", "Startseite",
                new View.OnClickListener() {
                    @Override public void onClick(View view) { showHome(); }
                }), navParams());
        // The cursor button is wider (70dp) because its label switches between two text forms.
        if (television) {
            cursorButton = control("Cursor", "Fernbedienungs-Cursor",
                    new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            setCursorMode(!cursorMode, true);
                        }
                    });
            navigation.addView(cursorButton, navParams(dp(70)));
        }
        adBlockButton = control("AD✓", "Werbeschutz an oder aus",
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The new value applies to later requests. The reload makes the current
                        // page fetch again with or without blocking.
                        adBlockEnabled = !adBlockEnabled;
                        updateAdBlockButton();
                        Toast.makeText(activity, adBlockEnabled
                                ? "Werbeschutz ist aktiv"
                                : "Werbeschutz ist für diese Sitzung ausgeschaltet",
                                Toast.LENGTH_SHORT).show();
                        if (webView != null) webView.reload();
                    }
                });
        navigation.addView(adBlockButton, navParams());
        browserContent.addView(navigation, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        // The 0–100 range matches the values that onProgressChanged passes in.
        progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(palette.main));
        browserContent.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));

        webView = new WebView(activity);
        webView.setBackgroundColor(background);
        // Height 0 with weight 1 gives the WebView all the height left under the toolbar, the
        // navigation row and the progress bar.
        browserContent.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (television) {
            // Added to root after browserContent, so it draws above the WebView; it stays GONE
            // until cursor mode is switched on.
            cursorOverlay = new CursorOverlay(activity);
            cursorOverlay.setVisibility(View.GONE);
            root.addView(cursorOverlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Runs the insets listener once the tree is attached, so the padding is correct from the
        // first layout.
        root.requestApplyInsets();
        return root;
    }

    /**
     * Makes a focusable, clickable text button. Labels longer than one character get 13sp and
     * single glyphs get 22sp, so "Los" stays small while "‹" or "⌂" is drawn larger.
     */
    private TextView control(String label, String description, View.OnClickListener click) {
        TextView view = new TextView(activity);
        view.setText(label);
        view.setContentDescription(description);
        view.setTextColor(TEXT);
        view.setTextSize(label.length() > 1 ? 13 : 22);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setClickable(true);
        view.setPadding(0, 0, 0, 0);
        view.setBackground(controlBackground());
        view.setOnClickListener(click);
        if (television) {
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View view, boolean focused) {
                    // Cancels any running animation, so quick focus changes do not leave two scale
                    // animations fighting.
                    view.animate().cancel();
                    view.animate().scaleX(focused ? 1.055f : 1f).scaleY(focused ? 1.055f : 1f)
                            .setDuration(focused ? 125 : 100).start();
                    // Elevation lifts the focused control above its neighbors while it is scaled
                    // up.
                    view.setElevation(focused ? dp(7) : 0f);
                }
            });
        }
        return view;
    }

    private LinearLayout.LayoutParams addressButtonParams(int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dp(42));
        params.setMarginStart(dp(4));
        return params;
    }

    /**
     * Navigation buttons are 48dp wide unless a width is given; each has 3dp side margins.
     */
    private LinearLayout.LayoutParams navParams() { return navParams(dp(48)); }

    private LinearLayout.LayoutParams navParams(int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dp(40));
        params.setMargins(dp(3), 0, dp(3), 0);
        return params;
    }

    private void updateAdBlockButton() {
        if (adBlockButton == null) return;
        // Keeps the label and the accessibility text in step with adBlockEnabled after every
        // toggle.
        adBlockButton.setText(adBlockEnabled ? "AD✓" : "AD–");
        adBlockButton.setContentDescription(adBlockEnabled ? "Werbeschutz aktiv" : "Werbeschutz ausgeschaltet");
    }

    private Drawable surfaceBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(surface);
        drawable.setCornerRadius(dp(9));
        drawable.setStroke(dp(1), border);
        return drawable;
    }

    /**
     * StateListDrawable takes the first state set that matches, so the empty default set has to
     * come last. Focused and pressed both use the highlighted fill.
     */
    private Drawable controlBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, controlShape(surfaceFocused));
        states.addState(new int[] {android.R.attr.state_pressed}, controlShape(surfaceFocused));
        states.addState(new int[] {}, controlShape(surface));
        return states;
    }

    private Drawable controlShape(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(9));
        // The stroke is chosen by comparing the fill with surface: the resting fill gets a 1dp
        // border in the resting color, and any other fill gets a 2dp palette.light stroke. If
        // surfaceFocused ever equals surface, focused controls get the resting stroke.
        drawable.setStroke(dp(fill == surface ? 1 : 2), fill == surface ? border : palette.light);
        return drawable;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Off TV, every key follows normal dialog handling.
        if (!television) return super.dispatchKeyEvent(event);
        int key = event.getKeyCode();
        // Swallow the key-up of the back press that just left cursor mode.
        if (event.getAction() == KeyEvent.ACTION_UP && consumeCursorExitKeyUp
                && (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE)) {
            consumeCursorExitKeyUp = false;
            return true;
        }
        // Menu toggles cursor mode only on the first key-down, so holding it does not flip the
        // mode back and forth; its repeats and key-up are consumed too.
        if (key == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                setCursorMode(!cursorMode, true);
            }
            return true;
        }
        // In cursor mode both key-down and key-up of cursor keys are consumed, so they never move
        // focus or reach the page. Only key-down acts. Keys outside the set, such as volume, fall
        // through.
        if (cursorMode && isCursorKey(key)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) handleCursorKey(event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back and Escape are in the set, so in cursor mode they leave cursor mode instead of going
     * back a page or closing the dialog.
     */
    private boolean isCursorKey(int key) {
        return key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_BUTTON_A
                || key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_PAGE_DOWN
                || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN
                || key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE;
    }

    private void handleCursorKey(KeyEvent event) {
        int key = event.getKeyCode();
        // The repeat count is capped at 6, so a step ranges from dp(24) to dp(48). For example,
        // repeat 0 gives dp(24), repeat 3 gives dp(36), and repeat 10 is capped to give dp(48),
        // which is 96px at density 2.
        int repeat = Math.min(event.getRepeatCount(), 6);
        // Step grows while a direction key is held.
        int step = dp(24 + repeat * 4);
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            cursorOverlay.moveBy(-step, 0);
        } else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            cursorOverlay.moveBy(step, 0);
        } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
            cursorOverlay.moveBy(0, -step);
        } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
            cursorOverlay.moveBy(0, step);
        } else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_BUTTON_A) {
            // Clicks only on the first press, so holding OK does not send a burst of taps.
            if (event.getRepeatCount() == 0) clickAtCursor();
        } else if (key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_CHANNEL_UP) {
            if (webView != null) {
                // Scrolls by 78% of the WebView height, but never less than 120dp. A 1000px-tall
                // view scrolls 780px, which leaves some overlap with the previous screen.
                webView.scrollBy(0, -Math.max(dp(120), Math.round(webView.getHeight() * 0.78f)));
            }
        } else if (key == KeyEvent.KEYCODE_PAGE_DOWN || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (webView != null) {
                webView.scrollBy(0, Math.max(dp(120), Math.round(webView.getHeight() * 0.78f)));
            }
        } else if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE) {
            // The flag is set before leaving cursor mode, so dispatchKeyEvent swallows this
            // press's key-up.
            consumeCursorExitKeyUp = true;
            setCursorMode(false, false);
        }
    }

    /**
     * && binds tighter than ||, so turning the mode off always goes through on TV, while turning
     * it on is refused when there is no WebView or while a fullscreen view is showing.
     */
    private void setCursorMode(boolean enabled, boolean announce) {
        if (!television || cursorOverlay == null || enabled && (webView == null || fullscreenView != null)) {
            return;
        }
        cursorMode = enabled;
        cursorOverlay.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            cursorOverlay.bringToFront();
            // Posted so the bounds are measured after the overlay, now visible, has been laid out.
            // The first time, the pointer is centered on the WebView.
            cursorOverlay.post(new Runnable() {
                @Override public void run() { cursorOverlay.updateWebBounds(true); }
            });
        } else if (cursorButton != null) {
            // On exit, focus goes back to the cursor button so the D-pad has a starting point
            // again.
            cursorButton.post(new Runnable() {
                @Override public void run() { cursorButton.requestFocus(); }
            });
        }
        if (cursorButton != null) {
            cursorButton.setText(enabled ? "Cursor✓" : "Cursor");
            cursorButton.setContentDescription(enabled ? "Fernbedienungs-Cursor aktiv" : "Fernbedienungs-Cursor");
        }
        if (announce) {
            Toast.makeText(activity, enabled
                    ? "Cursor aktiv · Pfeile bewegen · OK klickt · Zurück beendet"
                    : "Cursor beendet", Toast.LENGTH_LONG).show();
        }
    }

    // Sends a synthetic tap to the web view at the cursor position.
    private void clickAtCursor() {
        // Bounds are refreshed first, without centering, so the cursor is clamped to the WebView's
        // current position.
        if (webView == null || cursorOverlay == null) return;
        cursorOverlay.updateWebBounds(false);
        int[] webLocation = new int[2];
        int[] overlayLocation = new int[2];
        webView.getLocationOnScreen(webLocation);
        cursorOverlay.getLocationOnScreen(overlayLocation);
        // The cursor is in overlay coordinates, so it is shifted into WebView coordinates through
        // both screen positions. With the overlay at (0,0), the WebView at (12,150) and the cursor
        // at (300,400), the touch lands at (288,250).
        float x = cursorOverlay.cursorX + overlayLocation[0] - webLocation[0];
        float y = cursorOverlay.cursorY + overlayLocation[1] - webLocation[1];
        // Points outside the WebView are dropped instead of sent as touches the view would not
        // expect.
        if (x < 0 || y < 0 || x >= webView.getWidth() || y >= webView.getHeight()) return;
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        webView.dispatchTouchEvent(down);
        down.recycle();
        // The up event's time is 52ms after the down, so the pair reads as a short tap rather than
        // a long press; both are sent right away and recycled after dispatch.
        MotionEvent up = MotionEvent.obtain(time, time + 52, MotionEvent.ACTION_UP, x, y, 0);
        webView.dispatchTouchEvent(up);
        up.recycle();
        cursorOverlay.pulse();
    }

    /**
     * Sets up the single WebView once, before the first page load. JavaScript and DOM storage are
     * on, file and content URLs are off, and scripts may not open windows.
     */
    @SuppressWarnings("deprecation")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        // Lets pages start media playback without a gesture, since a TV remote click arrives as a
        // synthetic touch.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        // Strip the WebView markers so sites serve their regular browser pages.
        String userAgent = settings.getUserAgentString();
        if (userAgent != null) {
            settings.setUserAgentString(userAgent.replace("; wv", "").replace("Version/4.0 ", ""));
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are enabled only for this WebView instance; the CookieManager itself
        // is app-wide.
        cookies.setAcceptThirdPartyCookies(webView, true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The listener only shows a toast and never starts a transfer, so every download the page
        // offers is dropped.
        webView.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimeType, long contentLength) {
                Toast.makeText(activity, "Downloads sind im Streamy Browser gesperrt",
                        Toast.LENGTH_SHORT).show();
            }
        });
        // The clients are installed last, after every setting is in place and before showHome
        // triggers the first load.
        webView.setWebViewClient(new ProtectedClient());
        webView.setWebChromeClient(new ProtectedChrome());
    }

    private void navigate(String raw) {
        if (webView == null) return;
        String input = raw == null ? "" : raw.trim();
        if (input.isEmpty()) {
            showHome();
            return;
        }
        String url;
        if (input.matches("(?i)^https?://.+")) {
            url = input;
        } else if (input.contains(" ") || !input.contains(".")) {
            url = "https://duckduckgo.com/?q=" + encoded(input);
        } else {
            url = "https://" + input;
        }
        webView.loadUrl(url);
    }

    /**
     * Clears the address bar and hides the progress bar before loading the inline page.
     * onPageFinished recognizes the fixed base URL and leaves the address bar empty for it.
     */
    private void showHome() {
        if (webView == null || address == null) {
            return;
        }
        address.setText("");
        progress.setVisibility(View.GONE);
        webView.loadDataWithBaseURL("https://start.streamy.invalid/", homeHtml(),
                "text/html", "UTF-8", null);
    }

    /**
     * Builds the home page with the dialog's background color and the palette's light tone
     * converted to CSS colors, so the page matches the native chrome around it.
     */
    private String homeHtml() {
        return "<!doctype html><html><head><meta name='viewport' "
                + "content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;background:" + AccentPalette.css(background)
                + ";color:#f7f4ff;"
                + "font-family:sans-serif;display:grid;place-items:center;min-height:100vh;"
                + "text-align:center}main{max-width:520px;padding:26px}h1{font-size:28px;"
                + "margin:0 0 10px}p{color:#b8b1c9;font-size:16px;line-height:1.5}b{color:"
                + AccentPalette.css(palette.light) + "}</style></head><body><main>"
                + "<h1>Streamy Browser</h1><p>Oben eine <b>Webadresse oder einen Suchbegriff</b>"
                + " eingeben.</p><p>Werbung und Tracker werden soweit möglich blockiert."
                + " HTML5-Videos und Vollbildwiedergabe werden unterstützt.</p>"
                + "<p><small>Filter: EasyList Germany, EasyList und EasyPrivacy.</small></p>"
                + "</main></body></html>";
    }

    @SuppressWarnings("deprecation")
    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        // A rejected view still gets onCustomViewHidden, so the page leaves its fullscreen state
        // instead of waiting for a view that never appears.
        if (view == null || root == null) {
            if (callback != null) callback.onCustomViewHidden();
            return;
        }
        // Only one fullscreen view is shown at a time; a second request is refused in the same
        // way.
        if (fullscreenView != null) {
            if (callback != null) callback.onCustomViewHidden();
            return;
        }
        fullscreenView = view;
        fullscreenCallback = callback;
        // Cursor mode is turned off first, because setCursorMode refuses to turn it on while
        // fullscreenView is set.
        setCursorMode(false, false);
        ViewParent parent = view.getParent();
        // A view can have only one parent, so it is detached from any current container before it
        // is added to root.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        browserContent.setVisibility(View.GONE);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Immersive sticky hides both system bars and lets a swipe show them for a moment
            // without leaving fullscreen.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @SuppressWarnings("deprecation")
    private void exitFullscreen() {
        // Does nothing when no fullscreen view is shown, which makes calls from dismiss and
        // onHideCustomView harmless.
        if (fullscreenView == null) {
            return;
        }
        if (root != null) {
            root.removeView(fullscreenView);
        }
        fullscreenView = null;
        browserContent.setVisibility(View.VISIBLE);
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // The field is cleared before the callback runs, so if the callback leads back into
        // onHideCustomView, that call finds fullscreenView null and returns.
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Back is handled in priority order: leave cursor mode, then leave fullscreen, then go back in
     * history, and only then close the dialog.
     */
    @Override public void onBackPressed() {
        if (cursorMode) {
            setCursorMode(false, false);
        } else if (fullscreenView != null) {
            exitFullscreen();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves cursor mode and fullscreen first, so the video view goes back to the page. Then it
     * stops and blanks the WebView, destroys it and nulls the field, so any later callback or
     * click hits the null checks.
     */
    @Override public void dismiss() {
        setCursorMode(false, false);
        exitFullscreen();
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.dismiss();
    }

    /**
     * A 204 response with an empty body completes a blocked request at once, without network
     * access. A new stream is built on each call, because a stream can be read only once.
     */
    private static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
                Collections.<String, String>emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Runs on both page-visible and page-finished, so later content is covered too. The per-URL
     * CSS goes into a style element reused by id, so later runs replace its text instead of adding
     * more elements.
     */
    private void injectCosmeticFilter(WebView view, String url) {
        if (view == null || !adBlockEnabled) return;
        view.evaluateJavascript(COSMETIC_FILTER_JS, null);
        String cosmeticCss = adBlock.cosmeticCssFor(url);
        if (!cosmeticCss.isEmpty()) {
            view.evaluateJavascript("(function(){var s=document.getElementById('__streamy_easylist_filter');"
                    + "if(!s){s=document.createElement('style');s.id='__streamy_easylist_filter';"
                    + "(document.head||document.documentElement).appendChild(s);}"
                    + "s.textContent='" + escapeJavaScript(cosmeticCss) + "';})();", null);
        }
    }

    private static String escapeJavaScript(String source) {
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled. The result is safe inside a single-quoted JS string; for example a'b
        // becomes a\'b, and U+2028 and U+2029 are escaped because they end a line in JavaScript
        // source.
        return source.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    private final class ProtectedClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
            // The page context for the engine comes from the request's Referer header and is null
            // when that header is absent.
            String pageUrl = request == null ? null : request.getRequestHeaders().get("Referer");
            if (adBlockEnabled && request != null && adBlock.shouldBlock(request.getUrl(), pageUrl)) {
                return emptyResponse();
            }
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // This older overload has no request headers, so no page URL is passed and anything
            // not blocked falls through to the default behavior.
            if (adBlockEnabled && url != null && adBlock.shouldBlock(Uri.parse(url), null)) {
                return emptyResponse();
            }
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverride(request == null ? null : request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverride(url == null ? null : Uri.parse(url));
        }

        /**
         * Returning true cancels the navigation. A missing URI or a blocked one is cancelled
         * without a message; http and https load normally; any other scheme is cancelled with a
         * toast.
         */
        private boolean shouldOverride(Uri uri) {
            if (uri == null) return true;
            // Link navigations use the WebView's current URL as the page context instead of a
            // Referer header.
            String pageUrl = webView == null ? null : webView.getUrl();
            if (adBlockEnabled && adBlock.shouldBlock(uri, pageUrl)) {
                return true;
            }
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return false;
            }
            Toast.makeText(activity, "Dieser Linktyp wurde aus Sicherheitsgründen blockiert",
                    Toast.LENGTH_SHORT).show();
            return true;
        }

        @Override public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Injecting here hides ads as soon as the page first draws, before onPageFinished
            // injects again.
            injectCosmeticFilter(view, url);
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            injectCosmeticFilter(view, url);
            // The home page's base URL is skipped, so the address bar stays empty on the start
            // page.
            if (url != null && !url.contains("start.streamy.invalid")) {
                address.setText(url);
            }
        }
    }

    private final class ProtectedChrome extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int value) {
            if (progress == null) return;
            // The bar is hidden at 100 and shown for any lower value, so it only appears while a
            // load is running.
            progress.setVisibility(value >= 100
                    ? View.GONE : View.VISIBLE);
            progress.setProgress(value);
        }

        /**
         * Both overloads route to enterFullscreen; the requested orientation is ignored.
         */
        @Override @SuppressWarnings("deprecation") public void onShowCustomView(View view,
                CustomViewCallback callback) {
            enterFullscreen(view, callback);
        }

        @Override public void onShowCustomView(View view, int requestedOrientation,
                CustomViewCallback callback) {
            enterFullscreen(view, callback);
        }

        @Override public void onHideCustomView() {
            exitFullscreen();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override public void onPermissionRequest(PermissionRequest request) {
            if (request == null) return;
            // Grants only the protected-media resource and returns right away; any request without
            // it, including camera or microphone, is denied as a whole.
            for (String permission : request.getResources()) {
                if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(permission)) {
                    request.grant(new String[] {permission});
                    return;
                }
            }
            request.deny();
        }

        @Override public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Geolocation is always refused, and the retain flag is false, so the choice is not
            // remembered for the origin.
            callback.invoke(origin, false, false);
        }

        @Override public boolean onCreateWindow(WebView view, boolean dialog,
                boolean userGesture, Message resultMsg) {
            // Returning false creates no new window, in line with multiple windows being turned
            // off in the settings.
            return false;
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest one. At density 2.75, dp(24) is 66 and dp(2)
     * is 6 (5.5 rounded).
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the TV pointer above the WebView. It is neither clickable nor focusable, so D-pad
     * focus stays on the controls; all its state is in overlay-local pixels.
     */
    private final class CursorOverlay extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pulse = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path pointer = new Path();
        /**
         * The tip of the pointer, in overlay coordinates; after the first centering it always
         * stays within min and max.
         */
        private float cursorX;
        private float cursorY;
        /**
         * The WebView's bounds in overlay coordinates, inset by 1px on each side, so a click point
         * lies strictly inside the view.
         */
        private float minX;
        private float minY;
        private float maxX;
        private float maxY;
        /**
         * False until the first centering; onDraw draws nothing until then.
         */
        private boolean positioned;
        /**
         * Uptime in ms until which the click ring is drawn.
         */
        private long pulseUntil;

        CursorOverlay(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Software rendering is used so the fill paint's shadow layer is drawn on the path,
            // which older hardware renderers do not support for shapes.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            fill.setColor(Color.WHITE);
            fill.setStyle(Paint.Style.FILL);
            fill.setShadowLayer(dp(5), 0, dp(2), Color.argb(190, 0, 0, 0));
            outline.setColor(palette.light);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeJoin(Paint.Join.ROUND);
            outline.setStrokeWidth(dp(2));
            pulse.setColor(AccentPalette.blend(Color.WHITE, palette.main, 0.58f));
            pulse.setStyle(Paint.Style.STROKE);
            pulse.setStrokeWidth(dp(3));
        }

        /**
         * Returns early before either view has been laid out, since zero widths would give useless
         * bounds. With the WebView at screen (12,150), 1000x600, and the overlay at (0,0), the
         * bounds are minX 13, minY 151, maxX 1011, maxY 749, and the first centering puts the
         * cursor at (512,450).
         */
        void updateWebBounds(boolean centerIfNew) {
            if (webView == null || getWidth() == 0 || webView.getWidth() == 0) return;
            int[] webLocation = new int[2];
            int[] selfLocation = new int[2];
            webView.getLocationOnScreen(webLocation);
            getLocationOnScreen(selfLocation);
            minX = webLocation[0] - selfLocation[0] + 1f;
            minY = webLocation[1] - selfLocation[1] + 1f;
            maxX = minX + webView.getWidth() - 2f;
            maxY = minY + webView.getHeight() - 2f;
            if (!positioned && centerIfNew) {
                cursorX = (minX + maxX) / 2f;
                cursorY = (minY + maxY) / 2f;
                positioned = true;
            } else {
                cursorX = clamp(cursorX, minX, maxX);
                cursorY = clamp(cursorY, minY, maxY);
            }
            invalidate();
        }

        void moveBy(float deltaX, float deltaY) {
            // Bounds are refreshed before each move, so the first move centers the pointer and
            // then applies the step.
            updateWebBounds(true);
            cursorX = clamp(cursorX + deltaX, minX, maxX);
            cursorY = clamp(cursorY + deltaY, minY, maxY);
            invalidate();
        }

        void pulse() {
            // The ring is shown for 180ms after a click.
            pulseUntil = SystemClock.uptimeMillis() + 180;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!positioned) return;
            float x = cursorX;
            float y = cursorY;
            pointer.reset();
            // The arrow's tip sits exactly at the cursor point, so what the user points at is
            // where the tap is sent. The fill is drawn before the outline, so the outline stays
            // visible.
            pointer.moveTo(x, y);
            pointer.lineTo(x + dp(2), y + dp(27));
            pointer.lineTo(x + dp(8), y + dp(21));
            pointer.lineTo(x + dp(14), y + dp(33));
            pointer.lineTo(x + dp(20), y + dp(30));
            pointer.lineTo(x + dp(14), y + dp(19));
            pointer.lineTo(x + dp(24), y + dp(17));
            pointer.close();
            canvas.drawPath(pointer, fill);
            canvas.drawPath(pointer, outline);
            if (SystemClock.uptimeMillis() < pulseUntil) {
                canvas.drawCircle(x, y, dp(13), pulse);
                // Keeps redrawing about every 24ms while the ring is active; the first frame after
                // pulseUntil draws no ring and schedules nothing more.
                postInvalidateDelayed(24);
            }
        }

        private float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * UTF-8 is always supported, so the catch is only a fallback. Normal encoding turns "a b&c"
     * into "a+b%26c".
     */
    private static String encoded(String query) {
        try {
            return URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            return query.replace(" ", "+");
        }
    }

    /**
     * && binds tighter than ||, so the leanback feature is still checked when the UiModeManager is
     * null or reports a non-TV mode; either condition alone counts as TV.
     */
    private static boolean isTelevision(Activity activity) {
        UiModeManager manager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || activity.getPackageManager().hasSystemFeature("android.software.leanback");
    }
}
