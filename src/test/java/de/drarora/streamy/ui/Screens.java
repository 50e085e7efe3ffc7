package de.drarora.streamy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.drarora.streamy.R;
import de.drarora.streamy.StandIns;
import de.drarora.streamy.StreamyApplication;
import de.drarora.streamy.model.SourceConfig;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

/** Drives the app's screens the way a user reaches them, for the screen tests. */
final class Screens {
    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();
    private Screens() {
    }

    static StreamyApplication app() {
        return (StreamyApplication) RuntimeEnvironment.getApplication();
    }

    /** The main screen with the playlist stored and active, once its list shows entries. */
    static MainActivity main(SourceConfig source) throws Exception {
        StandIns.start();
        app().getSecureStore().upsert(source);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        RecyclerView list = main.findViewById(R.id.mediaList);
        // Loaded once the list shows the guide, which the load publishes last.
        StandIns.idleUntil(() -> list.getChildCount() > 0 && app().getCatalog() != null
                && app().getCatalog().isEpgLoaded() && ((android.widget.TextView) list.getChildAt(0)
                .findViewById(R.id.subtitleText)).getText().toString().contains("Jetzt: "));
        Thread.sleep(300);
        StandIns.idleUntil(() -> true);
        return main;
    }

    /** Clicks a tab and waits for the list to show it. */
    static void tab(MainActivity main, int tabId) throws Exception {
        main.findViewById(tabId).performClick();
        RecyclerView list = main.findViewById(R.id.mediaList);
        StandIns.idleUntil(() -> list.getChildCount() > 0);
    }

    /** Opens an entry of a tab of the main screen and its details screen. */
    static DetailsActivity details(MainActivity main, int tabId, int position) throws Exception {
        tab(main, tabId);
        row(main, R.id.mediaList, position).performClick();
        return follow(DetailsActivity.class);
    }

    /** The row at a position of a recycler list, laid out. */
    static View row(Activity activity, int listId, int position) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        StandIns.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Starts the activity the app asked for last, as the host would. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(Robolectric.buildActivity(type, intent));
    }

    /** Opens a screen over the current one, which is paused and stopped as Android does. */
    static <T extends Activity> T open(ActivityController<T> controller) {
        ActivityController<? extends Activity> below = top();
        if (below != null) below.pause();
        OPEN.add(controller);
        controller.setup();
        if (below != null) below.stop();
        return controller.get();
    }

    /** Recreates a screen, as a configuration change does, keeping its place in the stack. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreate(T activity) {
        return (T) controllerOf(activity).recreate().get();
    }

    /** Leaves the app from a screen and comes back to it, as the home key and recent apps do. */
    static void leaveAndReturn(Activity activity) {
        controllerOf(activity).pause().stop().restart().resume();
    }

    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : OPEN) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalArgumentException("not open");
    }

    /** The top screen has finished: it goes, and the one below comes back with its result. */
    static void back(int resultCode, Intent data) {
        ActivityController<? extends Activity> finished = top();
        finished.pause();
        ActivityController<? extends Activity> below = top(finished);
        ShadowActivity.IntentForResult request = shadowOf(below.get()).getNextStartedActivityForResult();
        below.restart();
        if (request != null) shadowOf(below.get()).receiveResult(request.intent, resultCode, data);
        below.resume();
        finished.stop().destroy();
    }

    private static ActivityController<? extends Activity> top(ActivityController<?>... except) {
        for (int index = OPEN.size() - 1; index >= 0; index--) {
            ActivityController<? extends Activity> controller = OPEN.get(index);
            if (!controller.get().isDestroyed() && (except.length == 0 || controller != except[0])) return controller;
        }
        return null;
    }

    /** Closes every screen a test opened, newest first, as leaving them would. */
    static void closeAll() {
        for (int index = OPEN.size() - 1; index >= 0; index--) {
            ActivityController<? extends Activity> controller = OPEN.get(index);
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        OPEN.clear();
    }
}
