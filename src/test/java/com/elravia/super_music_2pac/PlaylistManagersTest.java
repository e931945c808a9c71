/*
 * Drives each of nine playlist manager services directly. A test builds a manager with Robolectric
 * and registers a local receiver for every broadcast it may send. It then runs onHandleIntent on
 * the calling thread by reflection and idles the main looper so the queued broadcasts arrive. Each
 * manager's state is a static current or loaded playlist. The tests set and read it through
 * setPlaylist and getPlaylist around each job. A MediaServer stub, started per test from
 * stubs/media, serves the remote content through AndroidHost.proxyTo. tearDown stops it and clears
 * the JVM-wide http proxy properties so no routing carries into the next test.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MediaServer;

/** LOAD, EXPAND, SAVE and CANCEL through each of the nine PlaylistManagers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * PKG ends with a dot, so class and action names come from plain concatenation, e.g. PKG +
     * "Audio5726" + n.
     */
    static final String PKG = "com.elravia.super_music_2pac.";
    /**
     * Every extra key is this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID.
     */
    static final String EXTRA = PKG + "PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        // The server's port, read back after start, is what the app's HTTP requests are routed to.
        server = new MediaServer(0, new File("stubs/media")).start();
        AndroidHost.proxyTo(server.getPort());
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing all three proxy properties keeps one test's routing out
        // of the next, since system properties are shared by the whole JVM.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /**
     * Managers 70 and 74 keep their playlist through setLoadedPlaylist instead of
     * setCurrentPlaylist, so each number picks its own setter; any number outside 67 to 74 falls
     * to manager 75.
     */
    private static void setPlaylist(int n, Playlist p) {
        switch (n) {
            case 67: Audio572667_PlaylistManager.setCurrentPlaylist(p); break;
            case 68: Audio572668_PlaylistManager.setCurrentPlaylist(p); break;
            case 69: Audio572669_PlaylistManager.setCurrentPlaylist(p); break;
            case 70: Audio572670_PlaylistManager.setLoadedPlaylist(p); break;
            case 71: Audio572671_PlaylistManager.setCurrentPlaylist(p); break;
            case 72: Audio572672_PlaylistManager.setCurrentPlaylist(p); break;
            case 73: Audio572673_PlaylistManager.setCurrentPlaylist(p); break;
            case 74: Audio572674_PlaylistManager.setLoadedPlaylist(p); break;
            default: Audio572675_PlaylistManager.setCurrentPlaylist(p); break;
        }
    }

    /**
     * Reads the same static field that setPlaylist writes, so after a job the test sees what the
     * manager left there.
     */
    private static Playlist getPlaylist(int n) {
        switch (n) {
            case 67: return Audio572667_PlaylistManager.getCurrentPlaylist();
            case 68: return Audio572668_PlaylistManager.getCurrentPlaylist();
            case 69: return Audio572669_PlaylistManager.getCurrentPlaylist();
            case 70: return Audio572670_PlaylistManager.getLoadedPlaylist();
            case 71: return Audio572671_PlaylistManager.getCurrentPlaylist();
            case 72: return Audio572672_PlaylistManager.getCurrentPlaylist();
            case 73: return Audio572673_PlaylistManager.getCurrentPlaylist();
            case 74: return Audio572674_PlaylistManager.getLoadedPlaylist();
            default: return Audio572675_PlaylistManager.getCurrentPlaylist();
        }
    }

    /** The definition a section hands its manager before EXPAND. */
    static Playlist definition(Context context, int n) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The key and owner class name are built from n the same way for every manager; AUTOMATIC
        // expansion and ALL_TRACKS repeat are what the EXPAND test later expects the expansion to
        // keep.
        expander.key = "Audio5726" + n + "/playlist_1012574_879380_5726" + n;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = PKG + "Audio5726" + n;
        return expander.build();
    }

    private IntentService manager(int n) throws Exception {
        // The class is looked up by name so one loop covers all nine managers without naming each
        // type.
        Class<?> type = Class.forName(PKG + "Audio5726" + n + "_PlaylistManager");
        // create() runs onCreate only; no intent is delivered here, jobs are run later through
        // work.
        IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        // Every broadcast the manager may send is registered, so an unexpected one still lands in
        // received and fails the list comparison.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + "Audio5726" + n + ".PlaylistManager.broadcast." + b);
        }
        // With this category in the filter, broadcasts that carry CATEGORY_DEFAULT still match; a
        // filter lacking one of an intent's categories rejects it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A receiver is added on every call and never unregistered, so received gathers broadcasts
        // from all managers built so far; handle clears it before each job.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return service;
    }

    static Intent action(int n, String action, String filename) {
        // The action is the owner prefix, then .PlaylistManager.action., then LOAD, EXPAND, SAVE
        // or CANCEL; filename may be null.
        Intent intent = new Intent(PKG + "Audio5726" + n + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    static Intent expand(Context context, int n, String filename) {
        Intent intent = action(n, "EXPAND", filename);
        String prefix = "Audio5726" + n + "_track_";
        // getIdentifier returns 0 when no array of that name exists, so a missing array reaches
        // the manager as id 0 instead of failing here.
        intent.putExtra(EXTRA + "FILES_RES_ID", context.getResources().getIdentifier(prefix + "files", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier(prefix + "titles", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier(prefix + "descriptions", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(prefix + "types", "array", context.getPackageName()));
        // With this flag a successful EXPAND also writes the file, which is why PLAYLIST_SAVED is
        // expected right after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Runs the job as the worker thread does. */
    static void work(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, hence the reflection; calling it directly runs the job to
        // its end on the current thread instead of IntentService's worker.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Runs the job, then delivers its broadcasts: their names, with the status they carry. */
    private List<String> handle(IntentService service, Intent intent) throws Exception {
        received.clear();
        work(service, intent);
        // Local broadcasts are posted to the main looper, so idling it is what delivers them to
        // the receiver before the names are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // Each name is the last dot-separated part of the action, plus a space and the STATUS
            // extra when present; e.g. ...broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND
            // gives "PLAYLIST_NOT_LOADED NOT_FOUND".
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    @Test
    public void loadExpandSaveThroughEachManager() throws Exception {
        // n runs over the nine managers 67 to 75; the message "" + n names the one that failed.
        for (int n = 67; n <= 75; n++) {
            IntentService service = manager(n);
            String file = "Audio5726" + n + "_playlist.json";
            String id = PKG + "Audio5726" + n;

            // With no definition, EXPAND has nothing to work on and reports ERROR_EXPANDING;
            // nothing has been saved yet, so LOAD reports NOT_FOUND.
            setPlaylist(n, null);
            assertEquals("" + n, Arrays.asList("ERROR ERROR_EXPANDING"), handle(service, expand(context, n, file)));
            assertEquals("" + n, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(service, action(n, "LOAD", file)));

            setPlaylist(n, definition(context, n));
            assertEquals("" + n, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service, expand(context, n, file)));
            assertEquals(id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The saved file lands in the app's files directory under its plain file name.
            assertTrue(new File(context.getFilesDir(), file).isFile());
            Playlist expanded = getPlaylist(n);
            // An entry of type playlist is replaced by the two tracks of its M3U list.
            boolean expands = n != 69;
            assertEquals("" + n, expands ? 6 : 4, expanded.size());
            for (int i = 0; i < expanded.size(); i++) {
                assertFalse(expanded.getItem(i).type == AudioItem.Type.PLAYLIST);
            }
            // The expansion keeps the definition's id, asset folder and modes.
            assertEquals(id, expanded.id);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            // Opening the first track under the expansion's folder in assets proves the folder was
            // carried over; open throws if no such asset exists.
            context.getAssets().open(expanded.folder + "/" + expanded.getItem(0).uri).close();

            // Clearing the static playlist first means whatever LOAD puts there can only come from
            // the saved file.
            setPlaylist(n, null);
            assertEquals("" + n, Arrays.asList("PLAYLIST_LOADED"), handle(service, action(n, "LOAD", file)));
            assertEquals(id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = getPlaylist(n);
            // The loaded copy must keep both the order and the identity of what was saved.
            assertTrue("" + n, loaded.hasSameOrder(expanded));
            assertEquals(expanded.folder, loaded.folder);
            assertTrue(loaded.isSamePlaylist(expanded));

            // Saved two days after its expansion, it is older than the default maximum age of a day.
            loaded.timestamp -= 2 * 86400000L;
            // SAVE writes the manager's playlist, here the back-dated one, so the following LOAD
            // sees its age.
            assertEquals("" + n, Arrays.asList("PLAYLIST_SAVED"), handle(service, action(n, "SAVE", file)));
            assertEquals("" + n, Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(service, action(n, "LOAD", file)));
        }
    }

    /** A playlist file cut short fails its load; an expansion handled after a cancel is reported once, as cancelled. */
    @Test
    public void aFailedLoadAndACancelledExpansionEachEndTheJob() throws Exception {
        for (int n = 67; n <= 75; n++) {
            IntentService service = manager(n);
            String file = "Audio5726" + n + "_playlist.json";
            // The file holds only the opening of a JSON object, so reading it fails with
            // ERROR_LOADING, unlike a missing file, which gives NOT_FOUND.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write("{\"id\": \"".getBytes("UTF-8"));
            }
            assertEquals("" + n, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(service, action(n, "LOAD", file)));
            // The failure is also kept in the manager's SharedPreferences under STATUS, opened
            // here with mode 0, MODE_PRIVATE.
            assertEquals("" + n, "ERROR_LOADING", context.getSharedPreferences(PKG + "Audio5726" + n + ".PlaylistManager", 0).getString("STATUS", null));

            setPlaylist(n, definition(context, n));
            // The CANCEL is delivered through onStartCommand before the EXPAND job runs; that job
            // then ends with a single ERROR CANCELLED_EXPANDING and no PLAYLIST_EXPANDED.
            service.onStartCommand(action(n, "CANCEL", null), 0, 1);
            assertEquals("" + n, Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(service, expand(context, n, file)));
        }
    }

    @Test
    public void cancelDuringExpansion() throws Exception {
        // Section 670's list names a remote M3U; its server answers nothing until the cancel.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Routing requests to the silent socket lets the expansion's remote fetch connect and then
        // block waiting for a reply.
        AndroidHost.proxyTo(silent.getLocalPort());
        final IntentService service = manager(70);
        setPlaylist(70, definition(context, 70));
        final Intent expand = expand(context, 70, "Audio572670_playlist.json");
        // The job runs on its own thread because it blocks; the test thread stays free to accept
        // the connection and send the cancel.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    work(service, expand);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        worker.start();
        // accept returns only once the worker has connected, so the cancel below arrives while the
        // fetch is in progress rather than before it starts.
        Socket fetch = silent.accept();
        // Sent from the test thread while the job is still inside onHandleIntent, as a new start
        // would reach a busy service.
        service.onStartCommand(new Intent(PKG + "Audio572670.PlaylistManager.action.CANCEL"), 0, 2);
        worker.join(20000); // a cancel that comes before the connection is made waits out the read timeout (15 s)
        // If the cancel had not broken the blocked fetch, the worker would still be alive after
        // the 20 s join.
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: the cancelled expansion is reported once, and neither as
        // PLAYLIST_EXPANDED nor as a second error.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNotNull(received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        fetch.close();
        silent.close();
    }
}
