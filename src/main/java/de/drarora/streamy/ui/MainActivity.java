/*
 * Main catalog screen. It reads the stored sources and picks the active one. It then either adopts
 * the catalog the application already holds, restores a cached copy, or loads one from the
 * provider. The entries of the live, movies or series tab are filtered, sorted and shown in a
 * RecyclerView. Asynchronous loads capture loadGeneration or dueCheckGeneration, and their
 * callbacks are dropped once a newer request has bumped the counter. The in-flight flags keep
 * duplicate loads from being queued. onResume drives refreshSources and render, and onPause saves
 * the scroll row and tab. A self-rescheduling task posted on the list re-checks EPG progress and
 * whether the source is due for a refresh.
 */
package de.drarora.streamy.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.PathInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.os.ConfigurationCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import de.drarora.streamy.R;
import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.data.CatalogDiskCache;
import de.drarora.streamy.data.CatalogRepository;
import de.drarora.streamy.data.EpgBulkPreloader;
import de.drarora.streamy.data.EpgLoadStatus;
import de.drarora.streamy.model.Catalog;
import de.drarora.streamy.model.MediaEntry;
import de.drarora.streamy.model.SourceConfig;
import de.drarora.streamy.security.SecureStore;
import de.drarora.streamy.settings.StreamyPreferences;
import de.drarora.streamy.update.ReleaseNotes;
import de.drarora.streamy.update.UpdateChecker;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public final class MainActivity extends AppCompatActivity
        implements EpgBulkPreloader.Listener, MediaAdapter.Listener {
    /**
     * The scroll-to-top button appears once the first visible adapter position is at least this
     * value. In a two-column grid that means the list is scrolled down three rows.
     */
    private static final int SCROLL_TO_TOP_MIN_POSITION = 6;
    /**
     * Downward scroll distance, in dp, that must build up in listHeaderScrollAccumulator before
     * the header collapses. At density 2 this is 40 px.
     */
    private static final int LIST_HEADER_HIDE_TRIGGER_DP = 20;
    private static final int LIST_HEADER_SHOW_TRIGGER_DP = 10;
    /**
     * Upward translation, in dp, of the header when it is hidden, and the point an expansion from
     * fully hidden slides in from.
     */
    private static final int LIST_HEADER_SLIDE_DP = 10;
    /**
     * Duration of a full-height header change. Smaller height changes are scaled down from this,
     * but never below LIST_HEADER_MIN_ANIMATION_MS.
     */
    private static final long LIST_HEADER_ANIMATION_MS = 340L;
    private static final long LIST_HEADER_MIN_ANIMATION_MS = 170L;
    private static final int LONG_DPAD_UP_REPEAT_COUNT = 3;

    private enum Tab { LIVE, MOVIES, SERIES }
    /**
     * The tab selects which catalog list baseEntries returns and the grid span count. It also
     * forms part of the preference keys for the scroll position and the custom order.
     */
    private Tab tab = Tab.LIVE;
    private StreamyApplication app;
    private SecureStore secureStore;
    private CatalogRepository repository;
    private StreamyPreferences streamyPreferences;
    private SourceConfig currentSource;
    private Catalog catalog;
    /**
     * Copy of the list last passed to the adapter, in adapter order. Adapter positions are mapped
     * through it when saving the scroll row, moving entries in custom order, and building the live
     * playback queue.
     */
    private List<MediaEntry> visibleEntries = new ArrayList<>();
    /**
     * Set while spinner adapters or selections are changed in code, so the spinner listeners do
     * not render halfway through a category rebuild.
     */
    private boolean updatingFilters;
    /**
     * Ensures settings is opened automatically at most once per activity instance when no source
     * exists.
     */
    private boolean promptedForSource;
    /**
     * True only on a fresh start that ResumeGate allows. maybeResumeLastLive clears it the first
     * time a catalog is available, so the last channel is resumed at most once.
     */
    private boolean pendingAutoResume;
    /**
     * Set by play. When it is set, onResume takes the lighter resumeAfterPlayer path instead of
     * reloading the sources.
     */
    private boolean returningFromPlayer;
    /**
     * Checked by asynchronous callbacks and posted tasks so that nothing updates the UI or
     * schedules new work while the activity is paused.
     */
    private boolean activityResumed;
    private ViewGroup listHeaderContainer;
    private Spinner categorySpinner, sortSpinner;
    private EditText searchInput;
    private TextView emptyText;
    private ProgressBar progressBar;
    private RecyclerView mediaList;
    private MediaAdapter mediaAdapter;
    private MaterialButton scrollToTopButton;
    private boolean scrollToTopVisible;
    /**
     * Target state of the header. While listHeaderAnimator runs, the visible height can still lag
     * behind this value.
     */
    private boolean listHeaderCollapsed;
    private boolean listHeaderAutoCollapseEnabled;
    private int listHeaderScrollAccumulator;
    /**
     * Last natural header height seen while the header was expanded and idle. It scales the
     * animation duration and serves as a fallback when measuring returns zero.
     */
    private int expandedListHeaderHeight;
    private int originalHeaderDescendantFocusability;
    private int originalHeaderAccessibility;
    /**
     * The running header animation, or null when the header is idle. onAnimationEnd compares
     * identity with this field, so a replaced or cancelled animator never applies its end state.
     */
    private ValueAnimator listHeaderAnimator;
    // Held here because NumericChannelController registers itself only weakly.
    private NumericChannelController numericChannelController;
    /**
     * Pending periodic runnable posted on mediaList. Scheduling replaces it, and onPause removes
     * it.
     */
    private Runnable epgDueCheckTask;
    /**
     * Merges EPG progress callbacks: while a UI refresh is posted, further progress does not post
     * another one.
     */
    private boolean epgUiRefreshPending;
    private SharedPreferences orderPreferences, navigationPreferences;
    /**
     * Makes the next render restore the saved scroll row for the current source and tab, then
     * clears itself.
     */
    private boolean restoreScrollOnNextRender;
    // Invalidates pending scroll restores when a newer restore is requested.
    private int scrollRestoreGeneration;
    /**
     * Hash of the current source's JSON form. A source edited under the same id gets a new value,
     * which makes refreshSources and selectSource treat it as a change.
     */
    private int currentSourceSignature;
    /**
     * Accent returned when the theme was applied. onResume passes it to ResumeGate to detect a
     * theme change and recreate the activity.
     */
    private String appliedAccent;
    /**
     * Incremented for every new catalog load. Callbacks compare the value they captured with it
     * and are ignored once a newer load has started.
     */
    private int loadGeneration;
    /**
     * dueCheckInFlight and dueCheckGeneration guard the asynchronous refresh-due query.
     * dueRefreshInFlight guards the reload it may start, and sourceLoadInFlight marks a
     * user-visible source load.
     */
    private boolean dueCheckInFlight;
    private int dueCheckGeneration;
    private boolean dueRefreshInFlight;
    private boolean sourceLoadInFlight;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick up the chosen accent.
        appliedAccent = BrowserTabInstaller.applyThemeAndInstallLater(this);
        super.onCreate(savedInstanceState);
        // Draws behind the system bars. applySystemBarInsets then pads the root so that content
        // stays clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        applySystemBarInsets();
        app=(StreamyApplication)getApplication();secureStore=app.getSecureStore();repository=new CatalogRepository(this);
        streamyPreferences=new StreamyPreferences(this);
        orderPreferences=getSharedPreferences("streamy_orders_v1",MODE_PRIVATE);
        navigationPreferences=getSharedPreferences("streamy_navigation_v1",MODE_PRIVATE);
        // Auto-resume is considered only without saved state, so a recreation does not start
        // playback again. bind must run before list, because list configures the spinners and the
        // RecyclerView it looks up.
        pendingAutoResume=savedInstanceState==null && ResumeGate.shouldAutoResume(this);bind();list();
        // Without an item animator, adapter updates on TV are applied without change animations.
        if(isTelevisionDevice()) mediaList.setItemAnimator(null);
        setupListChrome();
        TextView settings=findViewById(R.id.settingsButton);
        HeaderIconStyler.applySettings(settings);
        actions();
        // Gives D-pad users a starting focus on the first creation only. A recreated activity
        // keeps the focus it restores.
        if(savedInstanceState==null && isTelevisionDevice())findViewById(R.id.liveButton).requestFocus();
        // Release notes and the update check are secondary features; their
        // failures must never prevent the catalog screen from becoming usable.
        try{ReleaseNotes.showAfterUpgradeIfNeeded(this);}catch(Throwable ignored){}
        // Each optional step has its own try block, so a failure in the release notes does not
        // skip the update check.
        try{UpdateChecker.checkIfDue(this);}catch(Throwable ignored){}
    }

    private void applySystemBarInsets(){
        // The XML padding is captured once, so every insets pass adds the bar sizes to the
        // original padding instead of to the previous result. For example, a top padding of 16 and
        // a 24 px status bar always gives 40, never 64 on a second pass. The insets are returned
        // unconsumed so child views still receive them.
        View root=findViewById(R.id.mainRoot);
        int left=root.getPaddingLeft();
        int top=root.getPaddingTop();
        int right=root.getPaddingRight();
        int bottom=root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root,(view,windowInsets)->{
            Insets bars=windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left+bars.left,top+bars.top,right+bars.right,bottom+bars.bottom);
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(root);
    }
    @Override protected void onResume(){
        super.onResume();
        activityResumed=true;
        // A changed accent needs a new activity. Returning here skips the refresh, because the
        // recreated activity runs it again.
        if(ResumeGate.hasThemeChangedAndClear(this,appliedAccent)){recreate();return;}
        // Failures while refreshing the screen must not crash the activity.
        try{
            refreshListHeaderPreference();
            // Grid column settings may have changed in settings, so the layout manager is
            // re-evaluated before rendering.
            applyMediaLayoutForCurrentTab();
            if(returningFromPlayer){
                returningFromPlayer=false;
                resumeAfterPlayer();
            }else{
                refreshSources();render();
            }
        }catch(Throwable ignored){
        }
    }
    @Override protected void onPause(){
        // activityResumed is cleared first, so callbacks arriving during the rest of onPause
        // already see the screen as inactive.
        activityResumed=false;
        if(mediaList!=null && epgDueCheckTask!=null) mediaList.removeCallbacks(epgDueCheckTask);
        epgDueCheckTask=null;
        // Save the row position so the user returns to the same place.
        // Nothing below may prevent the preloader from detaching.
        try{saveScrollPosition();saveCurrentTab();}catch(Throwable ignored){}
        // Stop the bulk EPG preload as soon as we leave the screen.
        try{EpgBulkPreloader.detach(this);}catch(Throwable ignored){}
        super.onPause();
    }


    void keepNumericChannelController(NumericChannelController controller){numericChannelController=controller;}

    @Override public boolean dispatchKeyEvent(KeyEvent event){
        if(NumericChannelController.handleForActivity(this,event))return true;
        // This check runs for both key actions and consumes them. With 10 items and 2 spans,
        // positions 8 and 9 count as the last row, and Down there is swallowed instead of letting
        // focus leave the list.
        if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN){
            int position=focusedAdapterPosition();
            if(position>=0 && mediaAdapter!=null){
                int count=mediaAdapter.getItemCount();
                // Down on the last row keeps focus in the list.
                if(count>0 && position>=count-listSpanCount()) return true;
            }
        }
        if(event.getAction()==KeyEvent.ACTION_DOWN){
            int position=focusedAdapterPosition();
            // The scroll-to-top button counts as part of the list, so Home and Menu also work
            // while it has focus.
            boolean listContext=position!=-1 || scrollToTopButton.hasFocus();
            int keyCode=event.getKeyCode();
            // Right from the rightmost catalogue column enters the floating
            // scroll-to-top button.
            if(position>=0 && keyCode==KeyEvent.KEYCODE_DPAD_RIGHT && scrollToTopVisible){
                int spans=listSpanCount();
                // A position is in the rightmost column when position % spans == spans - 1. With 3
                // spans, these are positions 2, 5 and 8.
                if(spans>0 && position%spans==spans-1 && scrollToTopButton.requestFocus())return true;
            }
            if(listContext && (keyCode==KeyEvent.KEYCODE_MOVE_HOME || keyCode==KeyEvent.KEYCODE_MENU)){
                scrollToBeginning(true);return true;
            }
            // Up from the top row, with the list already at its start and the header collapsed,
            // expands the header and later moves focus into it, instead of letting focus jump
            // elsewhere.
            if(position!=-1 && keyCode==KeyEvent.KEYCODE_DPAD_UP && listHeaderAutoCollapseEnabled
                    && listHeaderCollapsed
                    && position<listSpanCount() && !mediaList.canScrollVertically(-1)){
                setListHeaderCollapsed(false,true);
                requestHeaderFocusAfterExpansion(position);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    private void bind(){listHeaderContainer=findViewById(R.id.listHeaderContainer);categorySpinner=findViewById(R.id.categorySpinner);sortSpinner=findViewById(R.id.sortSpinner);searchInput=findViewById(R.id.searchInput);emptyText=findViewById(R.id.emptyText);progressBar=findViewById(R.id.progressBar);mediaList=findViewById(R.id.mediaList);scrollToTopButton=findViewById(R.id.scrollToTopButton);}
    /**
     * The sort spinner items are fixed by index: 0 is provider order, 1 is alphabetical and 2 is
     * custom order. render relies on these positions. Both spinner listeners ignore selections
     * made in code while updatingFilters is set.
     */
    private void list(){mediaAdapter=new MediaAdapter(this);applyMediaLayoutForCurrentTab();mediaList.setAdapter(mediaAdapter);sortSpinner.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,new String[]{getString(R.string.provider_order),getString(R.string.alphabetical),getString(R.string.custom_order)}){{setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);}});sortSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position->{if(!updatingFilters)render();}));categorySpinner.setOnItemSelectedListener(new SimpleItemSelectedListener(position->{if(!updatingFilters)render();}));}

    /** Wires the collapsible list header and the floating scroll-to-top button. */
    private void setupListChrome(){
        // The original focus and accessibility settings are saved here so that expanding can
        // restore them after collapsing has blocked them.
        originalHeaderDescendantFocusability=listHeaderContainer.getDescendantFocusability();
        originalHeaderAccessibility=listHeaderContainer.getImportantForAccessibility();
        listHeaderContainer.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
            int height=bottom-top;
            // Heights are recorded only when the header is expanded and no animator runs, so
            // intermediate animation frames never become the expanded height.
            if(!listHeaderCollapsed && listHeaderAnimator==null && height>0)expandedListHeaderHeight=height;
        });
        mediaList.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override public void onScrolled(RecyclerView recyclerView,int dx,int dy){
                updateScrollToTopVisibility();
                // The button visibility is updated on every scroll, but the header logic runs only
                // when auto-collapse is enabled and the list actually moved vertically.
                if(!listHeaderAutoCollapseEnabled)return;
                if(dy==0)return;
                // Reaching the top always expands the header and resets the accumulator.
                if(!recyclerView.canScrollVertically(-1)){
                    listHeaderScrollAccumulator=0;
                    setListHeaderCollapsed(false,true);
                    return;
                }
                if(dy>0){
                    // Only downward movement builds up. At density 2 the trigger is 40 px, so
                    // scroll deltas of 15, 15 and 15 collapse the header on the third event, and
                    // the count starts again at 0.
                    listHeaderScrollAccumulator=Math.max(0,listHeaderScrollAccumulator)+dy;
                    if(listHeaderScrollAccumulator>=dp(LIST_HEADER_HIDE_TRIGGER_DP)){
                        listHeaderScrollAccumulator=0;
                        setListHeaderCollapsed(true,true);
                    }
                }
            }
        });
        // Focus moves to the first entry only when the button itself had focus, which is the D-pad
        // case. A touch click leaves focus alone.
        scrollToTopButton.setOnClickListener(button->scrollToBeginning(button.hasFocus()));
    }

    /**
     * Disabling auto-collapse forces the header open. It is animated only if the header has
     * already been laid out.
     */
    private void refreshListHeaderPreference(){listHeaderAutoCollapseEnabled=streamyPreferences.isListHeaderAutoCollapseEnabled();listHeaderScrollAccumulator=0;if(!listHeaderAutoCollapseEnabled)setListHeaderCollapsed(false,ViewCompat.isLaidOut(listHeaderContainer));}
    private void setListHeaderCollapsed(boolean collapsed,boolean animated){
        // TV devices switch the header without animation.
        if(isTelevisionDevice())animated=false;
        // Collapsing is refused while auto-collapse is off, so only expanding passes this point.
        if(collapsed && !listHeaderAutoCollapseEnabled)return;
        if(listHeaderCollapsed==collapsed && listHeaderAnimator!=null)return;
        // A request for the current target never cancels running motion, but
        // still settles a header that is not yet in its end state.
        if(listHeaderCollapsed==collapsed){
            // When the target equals the current state and no animator runs, the call returns only
            // if the header already shows that end state. A collapsed target is done when the
            // header is not visible. An expanded target is done when the header is visible with a
            // non-zero height. Otherwise the code falls through and settles the header.
            if(collapsed?listHeaderContainer.getVisibility()!=View.VISIBLE:
                    listHeaderContainer.getVisibility()==View.VISIBLE &&
                            listHeaderContainer.getLayoutParams().height!=0) return;
        }
        // The field is cleared before cancel, because cancel fires onAnimationEnd and the identity
        // check there must fail so the old end state is not applied.
        ValueAnimator oldAnimator=listHeaderAnimator;
        listHeaderAnimator=null;
        if(oldAnimator!=null)oldAnimator.cancel();
        listHeaderCollapsed=collapsed;

        ViewGroup.LayoutParams layoutParams=listHeaderContainer.getLayoutParams();
        // A reversal starts from the current height, alpha and translation, so an interrupted
        // animation continues smoothly from where it stopped.
        final int initialHeight=listHeaderContainer.getHeight();
        final float initialAlpha=listHeaderContainer.getAlpha();
        float initialTranslation=listHeaderContainer.getTranslationY();
        final int finalHeight;
        final float finalAlpha;
        final float finalTranslation;
        if(collapsed){
            // Focus is moved out before descendants are blocked, so it is not left on a view that
            // can no longer hold it.
            moveFocusFromHeaderToList();
            expandedListHeaderHeight=Math.max(expandedListHeaderHeight,initialHeight);
            finalHeight=0;
            finalAlpha=0f;
            finalTranslation=-dp(LIST_HEADER_SLIDE_DP);
            listHeaderContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            listHeaderContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }else{
            listHeaderContainer.setVisibility(View.VISIBLE);
            if(initialHeight==0&&initialAlpha==0f){
                // Expanding from fully hidden starts from the slid-up position.
                initialTranslation=-dp(LIST_HEADER_SLIDE_DP);
                listHeaderContainer.setTranslationY(initialTranslation);
            }
            listHeaderContainer.setDescendantFocusability(originalHeaderDescendantFocusability);
            listHeaderContainer.setImportantForAccessibility(originalHeaderAccessibility);
            finalHeight=measureExpandedListHeaderHeight(initialHeight);
            finalAlpha=1f;
            finalTranslation=0f;
        }

        // Without animation, before the first layout, or with no height change, the end state is
        // applied at once.
        if(!animated||!ViewCompat.isLaidOut(listHeaderContainer)||initialHeight==finalHeight){
            applyListHeaderEndState(collapsed);
            return;
        }

        final float startAlpha=initialAlpha;
        final float startTranslation=initialTranslation;
        final float endAlpha=finalAlpha;
        final float endTranslation=finalTranslation;
        // For example, with an expanded height of 200 px, collapsing from 200 gives a fraction of
        // 1.0 and 340 ms. Collapsing from 100 gives 0.5 and 170 ms. Collapsing from 40 gives 0.2,
        // which is 68 ms and is raised to the 170 ms minimum.
        int largestMeasuredTravel=Math.max(1,Math.max(expandedListHeaderHeight,
                Math.max(initialHeight,finalHeight)));
        // Duration scales with the height change: the full header takes the
        // maximum duration, smaller changes animate proportionally shorter.
        float distanceFraction=Math.min(1f,Math.abs(finalHeight-initialHeight)
                /(float)largestMeasuredTravel);
        long duration=Math.max(LIST_HEADER_MIN_ANIMATION_MS,
                Math.round(LIST_HEADER_ANIMATION_MS*distanceFraction));
        ValueAnimator animator=ValueAnimator.ofFloat(0f,1f);
        animator.setDuration(duration);
        // Standard ease-in-out curve with control points (0.4, 0) and (0.2, 1).
        animator.setInterpolator(new PathInterpolator(0.4f,0f,0.2f,1f));
        animator.addUpdateListener(animation->{
            float fraction=(float)animation.getAnimatedValue();
            // The height is driven through the layout params on every frame, so the list below
            // relayouts and follows the header.
            layoutParams.height=initialHeight+Math.round((finalHeight-initialHeight)*fraction);
            listHeaderContainer.setLayoutParams(layoutParams);
            listHeaderContainer.setAlpha(startAlpha+(endAlpha-startAlpha)*fraction);
            listHeaderContainer.setTranslationY(startTranslation+
                    (endTranslation-startTranslation)*fraction);
        });
        animator.addListener(new AnimatorListenerAdapter(){
            @Override public void onAnimationEnd(Animator finishedAnimation){
                // Only the animator still stored in the field may finish. An animator that was
                // replaced or cancelled leaves the state alone.
                if(listHeaderAnimator!=animator)return;
                listHeaderAnimator=null;
                applyListHeaderEndState(collapsed);
            }
        });
        listHeaderAnimator=animator;
        animator.start();
    }

    /** Measures the natural header height and restores the current layout height afterwards. */
    private int measureExpandedListHeaderHeight(int fallbackHeight){
        // The header is measured at its exact width and unbounded height with WRAP_CONTENT, then
        // the previous layout height is put back, so measuring does not change the current layout.
        // Before the first layout the parent's width is used. If the measurement yields zero, the
        // last known or the current height is returned instead.
        ViewGroup.LayoutParams layoutParams=listHeaderContainer.getLayoutParams();
        int previousHeight=layoutParams.height;
        layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        int width=listHeaderContainer.getWidth();
        if(width<=0&&listHeaderContainer.getParent() instanceof View)width=((View)listHeaderContainer.getParent()).getWidth();
        listHeaderContainer.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(0,width),View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        int measuredHeight=listHeaderContainer.getMeasuredHeight();
        layoutParams.height=previousHeight;
        if(measuredHeight<=0)measuredHeight=Math.max(expandedListHeaderHeight,fallbackHeight);
        expandedListHeaderHeight=measuredHeight;
        return measuredHeight;
    }

    private void applyListHeaderEndState(boolean collapsed){
        ViewGroup.LayoutParams layoutParams=listHeaderContainer.getLayoutParams();
        // A collapsed header becomes GONE after reaching zero height. An expanded one returns to
        // WRAP_CONTENT, so later content changes can resize it freely.
        if(collapsed){
            layoutParams.height=0;
            listHeaderContainer.setAlpha(0f);
            listHeaderContainer.setTranslationY(-dp(LIST_HEADER_SLIDE_DP));
            listHeaderContainer.setVisibility(View.GONE);
        }else{
            layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            listHeaderContainer.setVisibility(View.VISIBLE);
            listHeaderContainer.setAlpha(1f);
            listHeaderContainer.setTranslationY(0f);
            listHeaderContainer.setDescendantFocusability(originalHeaderDescendantFocusability);
            listHeaderContainer.setImportantForAccessibility(originalHeaderAccessibility);
        }
        listHeaderContainer.setLayoutParams(layoutParams);
    }

    private void requestHeaderFocusAfterExpansion(int listPosition){
        // An item in the first column focuses the category spinner, and any other column focuses
        // the sort spinner. The request waits for the full animation plus a small margin. It
        // happens only if the header is still expanded, focus is still inside the list, and the
        // target is shown.
        boolean firstColumn=listPosition%listSpanCount()==0;
        View target=firstColumn?categorySpinner:sortSpinner;
        listHeaderContainer.postDelayed(()->{
            if(!listHeaderCollapsed && focusedAdapterPosition()!=-1 && target.isShown())target.requestFocus();
        },LIST_HEADER_ANIMATION_MS+24L);
    }

    private void moveFocusFromHeaderToList(){
        // Runs only when focus is inside the header. It goes to the first visible item if that
        // item can take focus, otherwise to the RecyclerView itself.
        if(!listHeaderContainer.hasFocus() || mediaList.getVisibility()!=View.VISIBLE)return;
        RecyclerView.LayoutManager manager=mediaList.getLayoutManager();
        View visibleItem=null;
        if(manager instanceof LinearLayoutManager){
            int firstVisible=((LinearLayoutManager)manager).findFirstVisibleItemPosition();
            if(firstVisible!=RecyclerView.NO_POSITION)visibleItem=manager.findViewByPosition(firstVisible);
        }
        if(visibleItem!=null && visibleItem.isFocusable())visibleItem.requestFocus();
        else mediaList.requestFocus();
    }

    /** Returns the adapter position owning the focused child, or NO_POSITION outside the list. */
    private int focusedAdapterPosition(){
        // The walk climbs from the focused view until it reaches a direct child of mediaList, so
        // focus on a nested view inside an item still maps to that item's position.
        View focused=getCurrentFocus();
        while(focused!=null){
            ViewParent parent=focused.getParent();
            if(parent==mediaList)return mediaList.getChildAdapterPosition(focused);
            if(!(parent instanceof View))break;
            focused=(View)parent;
        }
        return RecyclerView.NO_POSITION;
    }

    private int listSpanCount(){
        RecyclerView.LayoutManager manager=mediaList.getLayoutManager();
        // A plain LinearLayoutManager counts as one span. Callers use this value for row and
        // column arithmetic.
        return manager instanceof GridLayoutManager?((GridLayoutManager)manager).getSpanCount():1;
    }

    /** Shared by the remote keys and the floating scroll-to-top button. */
    private void scrollToBeginning(boolean focusFirstEntry){
        // With nothing to scroll, only the header is reopened.
        if(mediaAdapter==null || mediaAdapter.getItemCount()==0){
            setListHeaderCollapsed(false,true);
            return;
        }
        // A running fling is stopped first, so it cannot carry the list away after the jump. The
        // button is hidden at once. The posted step runs after layout, when the view at position 0
        // exists and can take focus.
        mediaList.stopScroll();
        setListHeaderCollapsed(false,true);
        RecyclerView.LayoutManager manager=mediaList.getLayoutManager();
        if(manager instanceof LinearLayoutManager) ((LinearLayoutManager)manager).scrollToPositionWithOffset(0,0);
        else mediaList.scrollToPosition(0);
        setScrollToTopVisible(false);
        mediaList.post(()->{
            updateScrollToTopVisibility();
            if(!focusFirstEntry)return;
            RecyclerView.LayoutManager layoutManager=mediaList.getLayoutManager();
            View firstItem=layoutManager==null?null:layoutManager.findViewByPosition(0);
            if(firstItem!=null)firstItem.requestFocus();
            else mediaList.requestFocus();
        });
    }

    private void updateScrollToTopVisibility(){
        RecyclerView.LayoutManager manager=mediaList.getLayoutManager();
        // The button is hidden whenever the list is not visible or its layout manager cannot
        // report a first visible position.
        if(!(manager instanceof LinearLayoutManager) || mediaList.getVisibility()!=View.VISIBLE){
            setScrollToTopVisible(false);
            return;
        }
        int firstVisible=((LinearLayoutManager)manager).findFirstVisibleItemPosition();
        setScrollToTopVisible(firstVisible>=SCROLL_TO_TOP_MIN_POSITION);
    }

    private void setScrollToTopVisible(boolean visible){
        // Returning when nothing changed keeps the fade from restarting on every scroll event.
        if(scrollToTopVisible==visible)return;
        scrollToTopVisible=visible;
        scrollToTopButton.animate().cancel();
        if(visible){
            scrollToTopButton.setFocusable(true);
            scrollToTopButton.setClickable(true);
            scrollToTopButton.setVisibility(View.VISIBLE);
            scrollToTopButton.setAlpha(0f);
            scrollToTopButton.setTranslationY(dp(8));
            scrollToTopButton.animate().alpha(1f).translationY(0f).setDuration(160L).start();
            return;
        }
        // A hide request for a button that is already gone needs no animation.
        if(scrollToTopButton.getVisibility()!=View.VISIBLE)return;
        scrollToTopButton.animate().alpha(0f).translationY(dp(8)).setDuration(120L)
                .withEndAction(() -> {
                    // The end action checks the flag again, because the button may have been shown
                    // during the 120 ms fade-out.
                    if(!scrollToTopVisible){
                        scrollToTopButton.setVisibility(View.GONE);
                        scrollToTopButton.setTranslationY(0f);
                    }
                }).start();
    }

    private int dp(int value){
        // For example, at density 2.625 a value of 10 dp gives 26.25, which rounds to 26 px.
        return Math.round(value*getResources().getDisplayMetrics().density);
    }

    private boolean isTelevisionDevice(){
        // A device counts as TV if its UI mode type is television or if it declares the leanback
        // feature.
        return (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
    /**
     * Tab buttons switch tabs and the settings button opens SettingsActivity. Text changes in the
     * search field are handed to SearchMatcher.scheduleRender instead of rendering directly.
     */
    private void actions(){findViewById(R.id.liveButton).setOnClickListener(v->switchTab(Tab.LIVE));findViewById(R.id.moviesButton).setOnClickListener(v->switchTab(Tab.MOVIES));findViewById(R.id.seriesButton).setOnClickListener(v->switchTab(Tab.SERIES));findViewById(R.id.settingsButton).setOnClickListener(v->startActivity(new Intent(this,SettingsActivity.class)));searchInput.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence s,int a,int b,int c){SearchMatcher.scheduleRender(MainActivity.this);}public void afterTextChanged(Editable s){}public void beforeTextChanged(CharSequence s,int a,int b,int c){}});updateTabButtons();}
    private void refreshSources(){
        // There are four outcomes: no sources; the application already holds a matching catalog
        // that this screen does not show; this screen already shows the active source unchanged;
        // or a full selectSource.
        List<SourceConfig> sources=secureStore.loadSources();
        if(sources.isEmpty()){
            // Revoke callbacks for any source that was edited or removed.
            dueCheckGeneration++;
            dueCheckInFlight=dueRefreshInFlight=sourceLoadInFlight=false;
            currentSource=null;catalog=null;app.clearActiveCatalog();
            if(secureStore.hasUnreadableData()){
                // Unreadable stored data gets its own message and does not open settings.
                showEmpty(getString(R.string.stored_sources_unreadable_detail));
                return;
            }
            showEmpty(getString(R.string.add_source_prompt));
            if(!promptedForSource){promptedForSource=true;startActivity(new Intent(this,SettingsActivity.class));}
            return;
        }
        // The stored active id wins. If no source matches it, the first source is used.
        String activeId=secureStore.getActiveSourceId();SourceConfig active=sources.get(0);
        for(SourceConfig source:sources)if(source.getId().equals(activeId)){active=source;break;}
        int activeSignature=sourceSignature(active);
        SourceConfig cachedSource=app.getActiveSource();Catalog cachedCatalog=app.getCatalog();
        // Without an active source in the application, pending callbacks are invalidated.
        if(cachedSource==null){
            loadGeneration++;dueCheckGeneration++;
            sourceLoadInFlight=dueCheckInFlight=dueRefreshInFlight=false;
        }
        // The application holds a catalog for the same source id and the same signature, and this
        // screen shows none or a different object. This happens, for example, after recreation,
        // when this new instance's catalog field is still null. The catalog is adopted without
        // loading, and all pending callbacks are invalidated first.
        if(cachedCatalog!=null && cachedSource!=null && cachedSource.getId().equals(active.getId()) && sourceSignature(cachedSource)==activeSignature && (catalog==null || catalog!=cachedCatalog)){
            loadGeneration++;dueCheckGeneration++;
            sourceLoadInFlight=dueCheckInFlight=dueRefreshInFlight=false;
            boolean sourceChanged=currentSource==null||!currentSource.getId().equals(active.getId());
            // The category is kept only when the source stays the same, because another source has
            // different category names.
            String previousCategory=sourceChanged||categorySpinner.getSelectedItem()==null?"":categorySpinner.getSelectedItem().toString();
            // Do not update currentSource before saving: saveScrollPosition uses
            // it as the key and a changed source must not overwrite the old row.
            if(sourceChanged){saveScrollPosition();tab=storedTab(active);applyMediaLayoutForCurrentTab();updateTabButtons();}
            currentSource=active;currentSourceSignature=activeSignature;catalog=cachedCatalog;restoreScrollOnNextRender=true;
            app.setActiveCatalog(active,catalog);
            if(sourceChanged)refreshCategories();else refreshCategoriesPreserving(previousCategory);
            render();maybeResumeLastLive();
            repository.continueEpg(active,catalog,this);
            scheduleDueRefreshCheck(active,activeSignature);
            return;
        }
        // This screen already shows the active source with an unchanged configuration. Only the
        // EPG continues and the due check is rescheduled; nothing is reloaded.
        if(currentSource!=null && currentSource.getId().equals(active.getId()) && activeSignature==currentSourceSignature && catalog!=null){
            if(app.getActiveSource()==null) app.setActiveCatalog(active,catalog);
            repository.continueEpg(active,catalog,this);
            scheduleDueRefreshCheck(active,activeSignature);
            return;
        }
        selectSource(active,false);
    }
    private void selectSource(SourceConfig source,boolean force){
        // Computed the same way as sourceSignature, so it can be compared with
        // currentSourceSignature.
        int requestedSignature;
        try{requestedSignature=source.toJson().toString().hashCode();}
        catch(Exception e){requestedSignature=source.getId().hashCode();}
        // Reselecting the source that is already being restored must not queue
        // a duplicate cache read or a second provider refresh.
        if(!force && sourceLoadInFlight && currentSource!=null
                && currentSource.getId().equals(source.getId())
                && requestedSignature==currentSourceSignature) return;
        // Without force, reselecting the source that is already shown only schedules the due
        // check.
        if(!force && currentSource!=null && currentSource.getId().equals(source.getId()) && requestedSignature==currentSourceSignature && catalog!=null){
            scheduleDueRefreshCheck(source,requestedSignature);return;
        }
        // A real source change supersedes every asynchronous callback from the
        // previous source before any cached/provider callback can publish.
        dueCheckGeneration++;
        dueCheckInFlight=dueRefreshInFlight=false;
        sourceLoadInFlight=true;
        // The scroll row is saved while currentSource still names the old source, so it is stored
        // under the old key.
        saveScrollPosition();
        boolean sourceChanged=currentSource==null||!currentSource.getId().equals(source.getId());
        if(sourceChanged){tab=storedTab(source);applyMediaLayoutForCurrentTab();updateTabButtons();}
        currentSource=source;currentSourceSignature=requestedSignature;
        // The catalog is cleared and loadGeneration is bumped and captured by the callbacks below.
        // Every callback from an earlier load now fails isCurrentSourceLoad.
        secureStore.setActiveSourceId(source.getId());catalog=null;restoreScrollOnNextRender=true;progressBar.setVisibility(View.VISIBLE);int generation=++loadGeneration;
        // A forced load skips the disk cache and goes straight to the provider.
        if(force){showEmpty(getString(R.string.loading));loadSourceFromProvider(source,true,generation);return;}
        showEmpty(openingSavedContentMessage());
        class CachedLoad implements CatalogRepository.CacheCallback,EpgBulkPreloader.Listener{
            /**
             * onCatalog resets the categories. onEpgRestored publishes the EPG-enriched catalog
             * and keeps the user's category. onMiss hands over to a provider load under the same
             * generation. onComplete and onError end the load and hide the progress bar.
             */
            @Override public void onCatalog(Catalog value){
                if(!isCurrentSourceLoad(generation,source))return;
                publishLoadedCatalog(source,value,false);
            }
            @Override public void onEpgRestored(Catalog value){
                if(!isCurrentSourceLoad(generation,source))return;
                publishLoadedCatalog(source,value,true);
            }
            @Override public void onComplete(){if(!isCurrentSourceLoad(generation,source))return;sourceLoadInFlight=false;progressBar.setVisibility(View.GONE);scheduleDueRefreshCheck(source,currentSourceSignature);}
            @Override public void onMiss(){if(!isCurrentSourceLoad(generation,source))return;progressBar.setVisibility(View.VISIBLE);showEmpty(getString(R.string.loading));loadSourceFromProvider(source,false,generation);}
            @Override public void onError(String message){if(!isCurrentSourceLoad(generation,source))return;sourceLoadInFlight=false;progressBar.setVisibility(View.GONE);showEmpty(message);}
            @Override public void onEpgPreloadProgress(Catalog progressCatalog){if(!activityResumed||isFinishing()||isDestroyed())return;
                if(!isCurrentSourceLoad(generation,source))return;applyEpgProgress(source,progressCatalog);}
        }
        repository.restoreCached(source,new CachedLoad());
        // On TV, fall back to a provider load if the cache has not produced a
        // catalog after five seconds.
        progressBar.postDelayed(()->runTvCacheFallback(source),5000L);
    }

    private void loadSourceFromProvider(SourceConfig source,boolean force,int generation){
        // onLiveReady publishes the catalog it receives but leaves sourceLoadInFlight and the
        // progress bar as they are. onSuccess publishes again, clears both and starts the due
        // check. onError checks only the generation before showing its message.
        class ProviderLoad implements CatalogRepository.CatalogCallback,EpgBulkPreloader.Listener,
                CatalogRepository.LiveReadyCallback{
            @Override public void onSuccess(Catalog value){
                if(!isCurrentSourceLoad(generation,source))return;
                sourceLoadInFlight=false;progressBar.setVisibility(View.GONE);publishLoadedCatalog(source,value,false);
                scheduleDueRefreshCheck(source,currentSourceSignature);
            }
            @Override public void onError(String message){
                if(generation!=loadGeneration)return;
                sourceLoadInFlight=false;progressBar.setVisibility(View.GONE);showEmpty(message);
            }
            @Override public void onEpgPreloadProgress(Catalog progressCatalog){
                if(!activityResumed||isFinishing()||isDestroyed())return;
                if(!isCurrentSourceLoad(generation,source))return;applyEpgProgress(source,progressCatalog);
            }
            @Override public void onLiveReady(Catalog value){if(isCurrentSourceLoad(generation,source))publishLoadedCatalog(source,value,false);}
        }
        repository.load(source,force,new ProviderLoad());
    }

    private boolean isCurrentSourceLoad(int generation,SourceConfig source){
        // For example, switching from source A to B raises loadGeneration from 4 to 5. A's late
        // callbacks still carry 4 and are ignored.
        return generation==loadGeneration && currentSource!=null && currentSource.getId().equals(source.getId());
    }

    private void publishLoadedCatalog(SourceConfig source,Catalog loaded,boolean preserveCategory){
        // The selected category name must be read before refreshCategories resets the spinner to
        // the all-categories entry.
        String previousCategory=preserveCategory&&categorySpinner.getSelectedItem()!=null?
                categorySpinner.getSelectedItem().toString():"";
        // updateSourceExpiry may change currentSourceSignature before the catalog is shared with
        // the application.
        catalog=loaded;updateSourceExpiry(source,loaded);app.setActiveCatalog(source,loaded);
        if(preserveCategory)refreshCategoriesPreserving(previousCategory);else refreshCategories();
        render();maybeResumeLastLive();
    }

    /** Continues a running EPG load, otherwise asks whether the source is due for a refresh. */
    final void scheduleDueRefreshCheck(SourceConfig source,int signature){
        if(currentSource==null||!currentSource.getId().equals(source.getId()))return;
        int activeSignature=currentSourceSignature;
        scheduleNextEpgDueCheck(currentSource,activeSignature);
        if(EpgLoadStatus.isLoading(this)){
            if(catalog!=null)repository.continueEpg(currentSource,catalog,this);
            return;
        }
        if(!activityResumed||catalog==null||sourceLoadInFlight||dueCheckInFlight||dueRefreshInFlight) return;
        dueCheckInFlight=true;int generation=++dueCheckGeneration;String id=currentSource.getId();
        SourceConfig expectedSource=currentSource;
        repository.checkRefreshDue(expectedSource,state->{
            if(generation!=dueCheckGeneration)return;dueCheckInFlight=false;
            if(activityResumed&&isExpectedSource(id,activeSignature)&&state.isAnyDue())
                refreshDueSource(expectedSource,activeSignature);
        });
    }

    /** Reloads the catalog once the repository reports that a refresh is due. */
    private void refreshDueSource(SourceConfig source,int signature){
        if(sourceLoadInFlight||dueRefreshInFlight||!isExpectedSource(source.getId(),signature))return;
        dueRefreshInFlight=true;int generation=++loadGeneration;
        String previousCategory=categorySpinner.getSelectedItem()==null?"":categorySpinner.getSelectedItem().toString();
        class DueRefreshLoad implements CatalogRepository.CatalogCallback,EpgBulkPreloader.Listener,
                CatalogRepository.LiveReadyCallback{
            @Override public void onSuccess(Catalog loaded){
                if(generation!=loadGeneration||!isExpectedSource(source.getId(),signature))return;
                dueRefreshInFlight=false;catalog=loaded;updateSourceExpiry(source,loaded);app.setActiveCatalog(source,loaded);
                refreshCategoriesPreserving(previousCategory);render();
            }
            @Override public void onError(String message){
                if(generation==loadGeneration&&isExpectedSource(source.getId(),signature))dueRefreshInFlight=false;
            }
            @Override public void onEpgPreloadProgress(Catalog progressCatalog){
                if(!activityResumed||isFinishing()||isDestroyed()||generation!=loadGeneration||
                        !isExpectedSource(source.getId(),signature))return;
                applyEpgProgress(source,progressCatalog);
            }
            @Override public void onLiveReady(Catalog ignored){}
        }
        repository.load(source,false,new DueRefreshLoad());
    }

    private boolean isExpectedSource(String sourceId,int signature){
        // Compares the configuration signature as well as the id, so results for an edited source
        // are rejected.
        return currentSource!=null&&currentSource.getId().equals(sourceId)&&
                currentSourceSignature==signature;
    }

    private void updateSourceExpiry(SourceConfig source,Catalog loaded){
        // The expiry is written back only when the stored source still has the same configuration
        // as the one loaded and the catalog reports a positive expiry that differs.
        // currentSourceSignature is then taken from the saved copy, so it keeps matching the
        // stored source that refreshSources signs. A failed save is ignored and leaves the
        // signature as it was.
        SourceConfig stored=secureStore.find(source.getId());if(stored!=null&&
                CatalogDiskCache.isSameConfiguration(source,stored)&&loaded.getAccountExpiryMillis()>0
                &&loaded.getAccountExpiryMillis()!=source.getExpiryMillis()){
            stored.setExpiryMillis(loaded.getAccountExpiryMillis());try{secureStore.upsert(stored);currentSourceSignature=sourceSignature(stored);}
            catch(Exception ignored){}
        }
    }

    private void refreshCategoriesPreserving(String previousCategory){
        // The category is reselected by name. If the name no longer exists, the spinner stays on
        // all categories. The selection is made with updatingFilters set, so callers must render
        // themselves.
        refreshCategories();if(previousCategory==null||previousCategory.isEmpty())return;
        for(int position=0;position<categorySpinner.getCount();position++){Object item=categorySpinner.getItemAtPosition(position);
            if(item!=null&&previousCategory.equals(item.toString())){updatingFilters=true;categorySpinner.setSelection(position,false);updatingFilters=false;return;}}
    }
    /**
     * The scroll row is saved under the old tab before the tab changes. The new tab is persisted,
     * and its saved row is restored on the following render.
     */
    private void switchTab(Tab newTab){if(newTab==tab)return;saveScrollPosition();tab=newTab;applyMediaLayoutForCurrentTab();saveCurrentTab();restoreScrollOnNextRender=true;updateTabButtons();refreshCategories();render();}

    private void updateTabButtons(){setSelected(R.id.liveButton,tab==Tab.LIVE);setSelected(R.id.moviesButton,tab==Tab.MOVIES);setSelected(R.id.seriesButton,tab==Tab.SERIES);}
    /**
     * An unselected tab is dimmed to 58 % alpha with white text. The selected tab uses the theme's
     * colorSecondary.
     */
    private void setSelected(int id,boolean selected){MaterialButton button=findViewById(id);button.setAlpha(selected?1f:.58f);button.setTextColor(selected?resolveThemeColor(com.google.android.material.R.attr.colorSecondary,R.color.purple_light):getColor(R.color.white));}
    /**
     * The attribute may resolve to a color resource, which is read through getColor, or to a
     * literal color in data. An unresolved attribute uses the fallback resource.
     */
    private int resolveThemeColor(int attr,int fallback){TypedValue value=new TypedValue();if(!getTheme().resolveAttribute(attr,value,true))return getColor(fallback);return value.resourceId!=0?getColor(value.resourceId):value.data;}
    /**
     * The all-categories entry is always first, followed by the categories the catalog reports for
     * the current tab's entries. The selection resets to position 0.
     */
    private void refreshCategories(){List<String> names=new ArrayList<>();names.add(getString(R.string.all_categories));if(catalog!=null)names.addAll(catalog.categoriesFor(baseEntries()));updatingFilters=true;ArrayAdapter<String>adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,names);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);categorySpinner.setAdapter(adapter);categorySpinner.setSelection(0,false);updatingFilters=false;}
    /**
     * LIVE is also the default branch, so any other tab value shows live entries.
     */
    private List<MediaEntry> baseEntries(){if(catalog==null)return Collections.emptyList();switch(tab){case MOVIES:return catalog.getMovies();case SERIES:return catalog.getSeries();default:return catalog.getLive();}}
    /**
     * An entry is kept if its category matches, or the all-categories entry is selected, and its
     * normalized searchable text contains every part of the normalized query. Alphabetical sorting
     * uses a PRIMARY collator, which ignores case and accents, so "Arte" and "arte" compare equal
     * and keep their base order. The adapter learns whether custom ordering is active and whether
     * cleartext is accepted. A pending scroll restore runs after the list is submitted.
     */
    private void render(){if(catalog==null)return;List<MediaEntry> entries=new ArrayList<>();Locale locale=currentLocale();String query=SearchMatcher.normalize(searchInput.getText()==null?"":searchInput.getText().toString(),locale);String category=categorySpinner.getSelectedItem()==null?getString(R.string.all_categories):categorySpinner.getSelectedItem().toString();for(MediaEntry entry:baseEntries()){boolean match=category.equals(getString(R.string.all_categories))||category.equals(entry.getCategoryName());String searchable=SearchMatcher.normalize(SearchMatcher.searchableText(entry),locale);if(match&&SearchMatcher.containsAll(searchable,query))entries.add(entry);}int sort=sortSpinner.getSelectedItemPosition();if(sort==1){Collator collator=Collator.getInstance(currentLocale());collator.setStrength(Collator.PRIMARY);Collections.sort(entries,(a,b)->collator.compare(a.getName(),b.getName()));}else if(sort==2){entries=sortCustom(entries);}else{Collections.sort(entries,(a,b)->Integer.compare(a.getProviderOrder(),b.getProviderOrder()));}visibleEntries=new ArrayList<>(entries);mediaAdapter.submit(entries,catalog,sort==2,currentSource!=null&&currentSource.isCleartextAccepted());if(entries.isEmpty())showEmpty(getString(R.string.no_content));else{emptyText.setVisibility(View.GONE);mediaList.setVisibility(View.VISIBLE);mediaList.post(()->{if(activityResumed)updateScrollToTopVisibility();});}if(restoreScrollOnNextRender){restoreScrollOnNextRender=false;restoreScrollPosition();}}

    /** Persists the content position that is currently at the top of the grid. */
    private void saveScrollPosition(){
        // The entry id, the adapter position and the top item's pixel offset are stored under
        // scroll_<source id>_<TAB>. The offset is negative when the top item is partly scrolled
        // out of view.
        if(currentSource==null||mediaList==null||visibleEntries.isEmpty())return;
        RecyclerView.LayoutManager manager=mediaList.getLayoutManager();
        if(!(manager instanceof LinearLayoutManager))return;
        LinearLayoutManager layoutManager=(LinearLayoutManager)manager;
        int adapterPosition=layoutManager.findFirstVisibleItemPosition();
        if(adapterPosition<0||adapterPosition>=visibleEntries.size())return;
        View firstView=layoutManager.findViewByPosition(adapterPosition);
        int offset=firstView==null?0:layoutManager.getDecoratedTop(firstView)-mediaList.getPaddingTop();
        String key=scrollKey(currentSource,tab);
        navigationPreferences.edit()
                .putString(key+"_entry",visibleEntries.get(adapterPosition).getId())
                .putInt(key+"_position",adapterPosition)
                .putInt(key+"_offset",offset).apply();
    }

    /** Restores the saved row, resolved from the saved entry id and position. */
    private void restoreScrollPosition(){
        // The target row is resolved from the saved entry id and position by ScrollStateResolver.
        // The scroll is posted so it runs after the adapter update. The captured generation,
        // source id and tab drop the post if a newer restore, source or tab has arrived in the
        // meantime.
        if(currentSource==null||visibleEntries.isEmpty())return;
        RecyclerView.LayoutManager manager=mediaList.getLayoutManager();
        if(!(manager instanceof LinearLayoutManager))return;
        LinearLayoutManager layoutManager=(LinearLayoutManager)manager;
        String key=scrollKey(currentSource,tab);
        String savedId=navigationPreferences.getString(key+"_entry","");
        int savedPosition=navigationPreferences.getInt(key+"_position",0);
        int target=ScrollStateResolver.resolvePosition(visibleEntries,savedId,savedPosition);
        int offset=navigationPreferences.getInt(key+"_offset",0);
        final int restoreGeneration=++scrollRestoreGeneration;
        final String restoreSourceId=currentSource.getId();
        final Tab restoreTab=tab;
        mediaList.post(()->{
            if(restoreGeneration!=scrollRestoreGeneration||currentSource==null
                    ||!restoreSourceId.equals(currentSource.getId())||tab!=restoreTab
                    ||visibleEntries.isEmpty())return;
            layoutManager.scrollToPositionWithOffset(target,offset);
            mediaList.post(()->{if(activityResumed)updateScrollToTopVisibility();});
        });
    }

    private void saveCurrentTab(){
        if(currentSource==null)return;
        navigationPreferences.edit().putString("last_tab_"+currentSource.getId(),tab.name()).apply();
    }

    private Tab storedTab(SourceConfig source){
        // A missing or unknown stored name falls back to LIVE.
        String stored=navigationPreferences.getString("last_tab_"+source.getId(),Tab.LIVE.name());
        try{return Tab.valueOf(stored==null?Tab.LIVE.name():stored);}
        catch(IllegalArgumentException ignored){return Tab.LIVE;}
    }

    private static String scrollKey(SourceConfig source,Tab value){
        return "scroll_"+source.getId()+"_"+value.name();
    }
    /**
     * Ids in the stored order are ranked by their index. Ids that are not listed rank last, with
     * ties broken by provider order. For example, a stored order [c, a, b] sorts the entries a, b,
     * c into c, a, b.
     */
    private List<MediaEntry> sortCustom(List<MediaEntry> entries){List<String> order=storedOrder();Map<String,Integer>position=new HashMap<>();for(int index=0;index<order.size();index++)position.put(order.get(index),index);List<MediaEntry> sorted=new ArrayList<>(entries);Collections.sort(sorted,(a,b)-> {Integer left=position.get(a.getId());Integer right=position.get(b.getId());int leftPosition=left==null?Integer.MAX_VALUE:left;int rightPosition=right==null?Integer.MAX_VALUE:right;return leftPosition==rightPosition?Integer.compare(a.getProviderOrder(),b.getProviderOrder()):Integer.compare(leftPosition,rightPosition);});return sorted;}
    /**
     * A corrupt stored JSON array is discarded completely. Base entries not yet listed are
     * appended in base order, each once thanks to the set, so every current entry has a rank.
     */
    private List<String> storedOrder(){List<String> order=new ArrayList<>();String json=orderPreferences.getString(orderKey(),"");if(json!=null&&!json.isEmpty()){try{JSONArray array=new JSONArray(json);for(int index=0;index<array.length();index++)order.add(array.optString(index));}catch(Exception ignored){order.clear();}}HashSet<String> seen=new HashSet<>(order);for(MediaEntry entry:baseEntries())if(seen.add(entry.getId()))order.add(entry.getId());return order;}
    /**
     * Moves are computed in the visible, possibly filtered list, but applied as a swap in the full
     * order. For example, with visible [a, c] and delta +1 on a, a swaps with c even if b lies
     * between them in the full order. Moves out of range or involving unknown ids are ignored. The
     * new order is saved, then rendered.
     */
    @Override public void onMove(MediaEntry entry,int delta){List<String> order=storedOrder();int current=order.indexOf(entry.getId());int visibleCurrent=visibleEntries.indexOf(entry);int target=visibleCurrent+delta;if(current<0||visibleCurrent<0||target<0||target>=visibleEntries.size())return;int swap=order.indexOf(visibleEntries.get(target).getId());if(swap<0)return;Collections.swap(order,current,swap);JSONArray array=new JSONArray();for(String id:order)array.put(id);orderPreferences.edit().putString(orderKey(),array.toString()).apply();render();}
    /**
     * Custom order is stored per source and tab. Without a source the key is "none".
     */
    private String orderKey(){return currentSource==null?"none":"order_"+currentSource.getId()+"_"+tab.name();}
    /**
     * Movies and series open DetailsActivity by entry id. Every other kind is played directly.
     */
    @Override public void onOpen(MediaEntry entry){if(entry.getKind()==MediaEntry.Kind.MOVIE||entry.getKind()==MediaEntry.Kind.SERIES){Intent intent=new Intent(this,DetailsActivity.class);intent.putExtra(DetailsActivity.EXTRA_ENTRY_ID,entry.getId());startActivity(intent);}else play(entry);}
    private void play(MediaEntry entry){if(currentSource==null)return;if(entry.getDirectUrl().toLowerCase(Locale.ROOT).startsWith("http://") && !currentSource.isCleartextAccepted()){new AlertDialog.Builder(this).setTitle(R.string.http_title).setMessage(R.string.http_entry_message).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.edit_source,(d,w)->openSource(currentSource.getId())).show();return;}Intent intent=new Intent(this,PlayerActivity.class);intent.putExtra(PlayerActivity.EXTRA_ENTRY_ID,entry.getId());if(entry.getKind()==MediaEntry.Kind.LIVE)app.setLivePlaybackQueue(visibleEntries);returningFromPlayer=true;startActivity(intent);}
    /**
     * Runs once per launch. It plays only if the saved last-live source is the current source and
     * the saved entry still exists in the catalog as a live entry.
     */
    private void maybeResumeLastLive(){if(!pendingAutoResume||currentSource==null||catalog==null)return;pendingAutoResume=false;SharedPreferences settings=getSharedPreferences("streamy_settings_v1",MODE_PRIVATE);String sourceId=settings.getString("last_live_source_id","");String entryId=settings.getString("last_live_entry_id","");if(!currentSource.getId().equals(sourceId)||entryId==null||entryId.isEmpty())return;MediaEntry entry=catalog.find(entryId);if(entry!=null&&entry.getKind()==MediaEntry.Kind.LIVE)play(entry);}
    /**
     * The header is expanded as well, so the filters stay reachable while the list is hidden.
     */
    private void showEmpty(String message){emptyText.setText(message);emptyText.setVisibility(View.VISIBLE);mediaList.setVisibility(View.GONE);setScrollToTopVisible(false);setListHeaderCollapsed(false,ViewCompat.isLaidOut(listHeaderContainer));}

    /** Returns the configuration locale, falling back to the default locale. */
    private Locale currentLocale(){
        // Search normalization and alphabetical collation both follow this locale.
        Locale applicationLocale=ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);
        return applicationLocale==null?Locale.getDefault():applicationLocale;
    }

    /** Localized message shown while saved content is being restored. */
    private String openingSavedContentMessage(){
        // Any language not listed here, including German, gets the German text.
        switch(currentLocale().getLanguage()){
            case "en": return "Opening saved content …";
            case "es": return "Abriendo el contenido guardado …";
            case "fr": return "Ouverture du contenu enregistré …";
            case "it": return "Apertura dei contenuti salvati …";
            case "pl": return "Otwieranie zapisanych treści …";
            case "tr": return "Kaydedilmiş içerik açılıyor …";
            case "de": default: return "Gespeicherte Inhalte werden geöffnet …";
        }
    }
    /**
     * Without an id, SourceActivity is started with no source extra.
     */
    private void openSource(String id){Intent intent=new Intent(this,SourceActivity.class);if(id!=null)intent.putExtra(SourceActivity.EXTRA_SOURCE_ID,id);startActivity(intent);}

    /** Hash of the source's JSON form, falling back to its id. */
    private static int sourceSignature(SourceConfig source){
        // If the JSON form cannot be built, the id's hash is used, so a configuration change then
        // goes unnoticed.
        try{return source.toJson().toString().hashCode();}
        catch(Exception ignored){return source.getId().hashCode();}
    }

    @Override protected void onDestroy(){
        try{
            // The field is cleared before cancelling, so the end listener does not apply a header
            // state while the activity is being destroyed.
            ValueAnimator animator=listHeaderAnimator;listHeaderAnimator=null;
            if(animator!=null)animator.cancel();EpgBulkPreloader.detach(this);
            if(repository!=null)repository.close();
        }catch(Throwable ignored){}
        super.onDestroy();
    }

    @Override public void onEpgPreloadProgress(Catalog catalog){
        if(!activityResumed||isFinishing()||isDestroyed())return;
        // The activity itself receives preloader progress, and applies it to whatever source is
        // current at that moment.
        SourceConfig source=currentSource;if(source!=null)applyEpgProgress(source,catalog);
    }

    private void applyEpgProgress(SourceConfig source,Catalog progressCatalog){
        // Nothing happens until a catalog is displayed. Progress callbacks arriving within the
        // 2-second window lead to a single adapter update.
        if(catalog==null)return;
        // The displayed catalog stays; only one UI refresh is pending at a time.
        EpgBulkPreloader.attach(source,catalog,this);app.setActiveCatalog(source,catalog);
        if(epgUiRefreshPending)return;epgUiRefreshPending=true;
        mediaList.postDelayed(new Runnable(){public void run(){runEpgUiRefresh();}},2000L);
    }

    /** Switches between list and grid layout for the current tab, keeping the scroll anchor. */
    private void applyMediaLayoutForCurrentTab(){
        // GridLayoutManager is checked first because it is also a LinearLayoutManager. The method
        // returns without change when the current manager already has the wanted span count.
        // Otherwise the top item and its pixel offset are carried over to the new manager.
        if(mediaList==null)return;
        int spans=desiredMediaSpanCount();RecyclerView.LayoutManager current=mediaList.getLayoutManager();
        if(current instanceof GridLayoutManager){
            if(((GridLayoutManager)current).getSpanCount()==spans)return;
        }else if(spans==1&&current instanceof LinearLayoutManager) return;

        int anchor=RecyclerView.NO_POSITION;int offset=0;
        if(current instanceof LinearLayoutManager){
            LinearLayoutManager linear=(LinearLayoutManager)current;anchor=linear.findFirstVisibleItemPosition();
            if(anchor!=RecyclerView.NO_POSITION){View view=linear.findViewByPosition(anchor);
                if(view!=null)offset=linear.getDecoratedTop(view)-mediaList.getPaddingTop();}
        }
        RecyclerView.LayoutManager replacement=spans==1?new LinearLayoutManager(this):new GridLayoutManager(this,spans);
        mediaList.setLayoutManager(replacement);
        if(anchor!=RecyclerView.NO_POSITION)((LinearLayoutManager)replacement).scrollToPositionWithOffset(anchor,offset);
    }

    private int desiredMediaSpanCount(){
        // The live tab uses 2 columns when the smallest screen width is at least 600 dp, otherwise
        // 1. Movies and series use the configured column count, and a value of zero or less falls
        // back to the automatic count. For example, a 411 dp phone shows live entries in 1 column.
        int smallestDp=getResources().getConfiguration().smallestScreenWidthDp;
        int automatic=smallestDp>=600?2:1;int configured=tab==Tab.MOVIES?streamyPreferences.getMovieGridColumns():tab==Tab.SERIES?streamyPreferences.getSeriesGridColumns():automatic;
        if(configured<=0)configured=automatic;return configured;
    }

    /** Reattaches the EPG preloader to the displayed catalog, or reloads the sources. */
    private void resumeAfterPlayer(){
        // If the source changed while the player ran, or no catalog is shown, the sources are
        // reloaded fully. Otherwise the preloader is reattached to the catalog already shown.
        if(currentSource==null||!currentSource.getId().equals(secureStore.getActiveSourceId())||
                catalog==null){refreshSources();render();return;}
        EpgBulkPreloader.attach(currentSource,catalog,this);
        scheduleDueRefreshCheck(currentSource,currentSourceSignature);
    }

    private void scheduleNextEpgDueCheck(SourceConfig source,int signature){
        // At most one task is pending. It runs after 5 seconds while the EPG is loading, otherwise
        // after 60 seconds. Its call to scheduleDueRefreshCheck posts the next task, so the cycle
        // continues until onPause removes it.
        if(!activityResumed||source==null||mediaList==null)return;
        if(epgDueCheckTask!=null)mediaList.removeCallbacks(epgDueCheckTask);
        epgDueCheckTask=new Runnable(){
            @Override public void run(){
                runEpgUiRefresh();
                scheduleDueRefreshCheck(source,signature);
            }
        };
        mediaList.postDelayed(epgDueCheckTask,EpgLoadStatus.isLoading(this)?5000L:60000L);
    }

    /**
     * The pending flag is cleared even when no update happens, so the next EPG progress can
     * schedule another refresh.
     */
    public void runEpgUiRefresh(){epgUiRefreshPending=false;if(activityResumed&&!isFinishing()&&
            !isDestroyed()&&mediaAdapter!=null)mediaAdapter.updateCatalog(catalog);}

    public void runTvCacheFallback(SourceConfig source){
        // Acts only on TV, while the cache load is still in flight, no catalog has arrived, and
        // the current source still has the same signature. The new generation makes any late cache
        // callbacks fail isCurrentSourceLoad. The forced provider load replaces the cache attempt.
        if(!isTelevisionDevice()||isFinishing()||isDestroyed()||sourceLoadInFlight==false||
                catalog!=null||currentSource==null||
                sourceSignature(currentSource)!=sourceSignature(source))return;
        int generation=++loadGeneration;
        dueCheckGeneration++;dueCheckInFlight=dueRefreshInFlight=false;
        loadSourceFromProvider(source,true,generation);
    }
}
