/*
 * Plays the host's part for Robolectric runs. It resets the local broadcast manager and records
 * the chosen broadcasts into a list that the caller keeps. It then drains the services the app
 * started, one intent at a time, delivering main-looper messages before and after each service.
 * Host.start must be called before Host.run, because start is what makes AsyncTask work run
 * inline.
 */
package com.elbeno.songandlyrics.wahyudev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for tests and the example: hears local broadcasts, and runs each service
 * that the app starts as Android would, one intent at a time.
 */
final class Host {
    private Host() {
    }

    /**
     * The Robolectric application that every test and service here shares as its context.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Records every local broadcast of the given actions. AsyncTasks run at once, and their results
     * come on the main looper.
     */
    static List<Intent> start(String... actions) {
        // Each test is a new process, so it gets a new LocalBroadcastManager with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask background work now runs at once on the calling thread, while onPostExecute
        // still waits on the main looper until it is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The same list is filled by the receiver and returned, so the caller sees broadcasts as
        // they arrive.
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast with no categories matches this filter either way. Adding the default
        // category also lets through broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Delivers what is posted to the main looper, then runs each started IntentService with its
     * intent until none is left.
     */
    static void run() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes intents off the shadow's queue. The loop therefore also
        // picks up services that were started while an earlier service was running.
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
                intent = shadowOf(app()).getNextStartedService()) {
            // The class comes from the intent's explicit component. asSubclass throws if that
            // class is not an IntentService.
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            // Each intent gets a fresh service instance, which is created, handles that one
            // intent, and is then destroyed.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            // Idling after every service means its broadcasts are recorded before the next service
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Keeps only the text after the last dot of each action. For example, a name ending in
     * "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
     */
    static List<String> actions(List<Intent> heard) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
