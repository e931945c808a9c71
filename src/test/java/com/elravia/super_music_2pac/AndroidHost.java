package com.elravia.super_music_2pac;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;

/**
 * Does the Android host's part for the section tests and the launcher, under Robolectric: the
 * stand-in media server serves the remote tracks (localhost:8000 points at it), the media player is
 * told the duration of each data source, the services that the app binds are created, and each
 * intent that the app starts is delivered to its service, as the system would.
 */
public class AndroidHost {
    /** How long every track lasts for Robolectric's media player. */
    public static final int DURATION = 180000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> bound = new HashMap<>();
    public final MediaServer server;

    public AndroidHost() throws IOException {
        server = new MediaServer(0, new File("stubs/media")).start();
        PlaylistManagersTest.proxyTo(server.getPort());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind(AudioCacheService.class, "com.elravia.super_music_2pac.AudioCache.action.START");
        bind(AudioService.class, "com.elravia.super_music_2pac.audio.action.START");
    }

    private void bind(Class<? extends Service> type, String action) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        bound.put(type.getName(), controller);
        IBinder binder = controller.get().onBind(new Intent(app, type));
        // The sections bind each service with its START action; any other bind gets the last one
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), binder);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
    }

    public <S extends Service> S service(Class<S> type) {
        return type.cast(bound.get(type.getName()).get());
    }

    /** Runs the main looper and delivers each started intent to its service, until none is left. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = bound.get(name);
        if (controller != null) {
            controller.withIntent(intent).startCommand(0, 1);
            return;
        }
        try {
            Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the host until done holds, for work on other threads (downloads, track info). */
    public void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            run();
            Thread.sleep(10);
        }
        run();
        assertTrue(done.getAsBoolean());
    }

    public void stop() {
        for (ServiceController<? extends Service> controller : bound.values()) {
            controller.destroy();
        }
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }
}
