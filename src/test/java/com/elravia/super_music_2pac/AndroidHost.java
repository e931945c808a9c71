/*
 * Sets up a Robolectric host for the tests. It starts a local media server and routes HTTP to it
 * as a proxy, gives every media data source a fixed duration, and binds the app's two services so
 * that tests can reach their instances. run alternates between idling the main looper and
 * delivering the service starts that Robolectric recorded, leaving out the intents that the Binds
 * shadow noted as used only for binding. A test builds one host before its activities and calls
 * stop afterwards.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;

/**
 * Does the Android host's part for the section tests and the launcher, under Robolectric: the
 * stand-in media server serves the remote tracks (localhost:8000 points at it), the media player is
 * told the duration of each data source, the services that the app binds are created and bound
 * (Robolectric's real bound services), and each intent that the app starts is delivered to its
 * service, as the system would. A test that uses it runs with its shadows:
 * {@code @Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class})}.
 */
public class AndroidHost {
    /** How long every track lasts for Robolectric's media player. */
    public static final int DURATION = 180000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the bound service instances, keyed by class name and filled when each connection
     * receives its binder. deliver looks here first.
     */
    private final Map<String, Service> bound = new HashMap<>();
    /** The host's own bindings keep the bound services alive, as the system keeps a started one. */
    private final List<ServiceConnection> connections = new ArrayList<>();
    /**
     * Counts up across every delivery, so each onStartCommand gets a new start id.
     */
    private int startId;
    public final MediaServer server;

    public AndroidHost() throws IOException {
        // Port 0 lets the server take any free port, and proxyTo then points HTTP at that port.
        server = new MediaServer(0, new File("stubs/media")).start();
        proxyTo(server.getPort());
        // Every data source reports DURATION and no preparation delay, whatever its URL or file.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // each run is a new process: no cache maps are loaded yet
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // This must be set before the binds below, so that Robolectric creates the real service
        // and hands its real binder to the connection.
        System.setProperty("robolectric.bindRealServices", "true");
        bind(AudioService.class);
        bind(AudioCacheService.class);
        // Idling delivers the onServiceConnected callbacks, so service() works as soon as the
        // constructor returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bind(Class<? extends Service> type) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be the app's ServiceBinder, or the cast throws. Its
                // serviceReference leads back to the service, which is stored under its class
                // name.
                bound.put(name.getClassName(), (Service) ((ServiceBinder<?>) binder).serviceReference.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        connections.add(connection);
        app.bindService(new Intent(app, type), connection, Context.BIND_AUTO_CREATE);
    }

    public <S extends Service> S service(Class<S> type) {
        // Returns null for a service that was never bound. The cast checks the type.
        return type.cast(bound.get(type.getName()));
    }

    /** Runs the main looper and delivers each started intent to its service, until none is left. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started;
        // Each delivery may post more work or start more services, so the loop continues until a
        // pass starts nothing.
        while (!(started = takeStarted()).isEmpty()) {
            deliver(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The intents started since the last call; Robolectric also lists those bound with, which are not. */
    private List<Intent> takeStarted() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so each intent is seen once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Bind intents appear among the started ones too. Matching by identity removes exactly
            // the instance that Binds noted, so an equal intent that was really started still
            // counts.
            if (!removeSame(Binds.intents, intent)) {
                started.add(intent);
            }
        }
        return started;
    }

    private static boolean removeSame(List<Intent> intents, Intent intent) {
        for (int i = 0; i < intents.size(); i++) {
            if (intents.get(i) == intent) {
                intents.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Managed dialogs as Android keeps them (Robolectric keeps its own list, which a rotation
     * loses): prepared each time they are shown, saved and restored with the activity. A test that
     * uses the host runs with this in its shadows, as with Binds.
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }

        @Override
        public Dialog getDialogById(int id) {
            // Reads the activity's own managed-dialog table. It is null until a dialog has been
            // managed, and an id with no entry gives null.
            SparseArray<?> dialogs = ReflectionHelpers.getField(realActivity, "mManagedDialogs");
            Object managed = dialogs == null ? null : dialogs.get(id);
            return managed == null ? null : (Dialog) ReflectionHelpers.getField(managed, "mDialog");
        }
    }

    /** Notes each intent bound with; a test that uses the host runs with it in its shadows. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Binds extends ShadowContextImpl {
        /**
         * Static, because Robolectric creates the shadow instances. stop clears it, so one test's
         * binds do not match another test's starts.
         */
        static final List<Intent> intents = new ArrayList<>();

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            intents.add(service);
            return super.bindService(service, connection, flags);
        }
    }

    /**
     * Each start goes to its service's onStartCommand on the main thread, in order; an
     * IntentService, created for the intents that wait for it, then handles them on its worker.
     */
    private void deliver(List<Intent> started) {
        // Holds the IntentServices made during this pass, by class name, so that several starts of
        // one service reach the same instance.
        Map<String, IntentService> working = new LinkedHashMap<>();
        for (Intent intent : started) {
            String name = intent.getComponent().getClassName();
            // A bound service takes the start directly. Otherwise the class must be an
            // IntentService, or asSubclass throws ClassCastException.
            Service service = bound.get(name);
            if (service == null) {
                service = working.get(name);
            }
            if (service == null) {
                try {
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    IntentService created = Robolectric.buildIntentService(type).create().get();
                    // Pausing the worker looper holds the handling back until every start of this
                    // pass has been queued.
                    worker(created).pause();
                    working.put(name, created);
                    service = created;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        for (IntentService service : working.values()) {
            ShadowLooper worker = worker(service);
            // The queued intents run here, after all starts of the pass. onDestroy then ends the
            // service, as the system would once its last start has been handled.
            worker.idle();
            worker.unPause();
            service.onDestroy();
        }
    }

    private static ShadowLooper worker(IntentService service) {
        return shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
    }

    /** The URLs of the track arrays name localhost:8000; the JVM's proxy setting points them here. */
    public static void proxyTo(int port) {
        // With only the HTTP proxy set and no exempt hosts, every plain-HTTP connection the JVM
        // opens goes to the server, even those to the local machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Runs the host until done holds, for work on other threads (downloads, track info). */
    public void await(BooleanSupplier done) throws InterruptedException {
        await(this::run, done);
    }

    /** Takes the step until done holds, for five seconds at most. */
    public static void await(Runnable step, BooleanSupplier done) throws InterruptedException {
        // 500 steps of at least 10 ms each give the five seconds. Each step runs before done is
        // tested again.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            step.run();
            Thread.sleep(10);
        }
        // One last step runs after the loop, then the assert fails the test if done still does not
        // hold.
        step.run();
        assertTrue(done.getAsBoolean());
    }

    /** A context-menu item of the group for the row, as the section's row menu adds it. */
    public static MenuItem contextItem(int group, int row) {
        // RoboMenuItem's constructor takes the item id, so the row travels as the id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** Long-presses the row of the section's list, picks its item of the group and runs the host. */
    public void choose(Activity activity, int row, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView lays out no children until it is measured and laid out. 1000x2000 gives
        // room for rows, so that findViewByPosition finds the requested one.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group wins. A row with no such item fails the test below.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("row " + row + " has no item of group " + group);
    }

    public void stop() {
        // Unbinding lets the bound services be destroyed, and idling runs that before the
        // properties are cleared.
        for (ServiceConnection connection : connections) {
            app.unbindService(connection);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
        Binds.intents.clear();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }
}
