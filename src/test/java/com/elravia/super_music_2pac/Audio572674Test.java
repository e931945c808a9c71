/*
 * Checks when Audio572674 asks its playlist manager to load or save, given the status the manager
 * keeps in shared preferences. status() writes that status before a launch, and open() launches
 * the screen and waits for six rows. managerActions() drains Robolectric's queue of started
 * services, keeping the last segment of each action sent to the manager. Because draining consumes
 * intents, each call sees only what was started since the previous one.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The branches of Audio572674 that differ from the first section and were mended. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class})
public class Audio572674Test {
    // Name of the preferences file where the manager's STATUS is stored.
    private static final String MANAGER = "com.elravia.super_music_2pac.Audio572674.PlaylistManager";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ActivityController<Audio572674> open() throws InterruptedException {
        final ActivityController<Audio572674> controller =
                Robolectric.buildActivity(Audio572674.class, new Intent(app, Audio572674.class)).setup();
        host.await(() -> {
            RecyclerView.Adapter<?> rows = ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
            return rows != null && rows.getItemCount() == 6;
        });
        return controller;
    }

    /** The actions of the intents started for the playlist manager, taken from the host. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Audio572674_PlaylistManager.class.getName())) {
                // Only the part after the last dot is kept, so a manager action ending in .SAVE is
                // recorded as SAVE.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private void status(PlaylistStatus status) {
        // commit() writes synchronously, so the status is in place before the activity reads it.
        app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", status.name()).commit();
    }

    /**
     * The screen loads its saved list unless the manager is loading or expanding (a status left
     * at EXPANDED does not stop it), and saves it on leaving unless the manager is saving or
     * expanding (a status left at SAVED does not stop it).
     */
    @Test
    public void managerStatusGatesLoadAndSave() throws Exception {
        status(PlaylistStatus.EXPANDED);
        ActivityController<Audio572674> controller = open();
        // With EXPANDED left over, the launch goes ahead and the status reads SAVED afterwards;
        // the next call discards whatever the launch started.
        assertEquals("SAVED", Audio572674_PlaylistManager.readStatus(app).name());
        managerActions();
        controller.pause().stop();
        assertEquals(Arrays.asList("SAVE"), managerActions());

        status(PlaylistStatus.EXPANDING);
        controller = Robolectric.buildActivity(Audio572674.class, new Intent(app, Audio572674.class)).setup();
        controller.pause().stop();
        // The queue was not drained after this launch, so an empty list means neither a load on
        // start nor a save on stop was sent while EXPANDING.
        assertTrue(managerActions().isEmpty());
    }
}
