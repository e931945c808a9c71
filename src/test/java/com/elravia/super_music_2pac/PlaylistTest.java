/*
 * Checks Playlist on its own, without services. Each case builds a four-track playlist from the
 * same resource arrays. The tests cover identity by owner id, cursor movement under each repeat
 * mode and advance reason, and a shuffle that keeps the current item.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the sections rest on: fixed playlists, moving through them, and matching them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Section 669's fixed playlist, built the way the activity builds it. */
    static Playlist fixed(Context context, String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // Every build uses the same key and arrays; only ownerClassName differs between calls, and
        // the test shows that alone decides isSamePlaylist.
        expander.key = "Audio572669/playlist_1012574_879380_572669";
        Playlist.PlaylistExpander filled = expander.addTracks(context, R.array.Audio572669_track_files,
                R.array.Audio572669_track_titles, R.array.Audio572669_track_descriptions, R.array.Audio572669_track_types);
        filled.ownerClassName = id;
        return filled.build();
    }

    /** The same section's playlist by id; the same object only for itself. */
    @Test
    public void theSameSectionsPlaylistIsTheSameById() {
        Playlist playlist = fixed(context, "Audio572667");
        Playlist again = fixed(context, "Audio572667");
        assertTrue(playlist.isSamePlaylist(again));
        // Two builds for one owner are the same playlist yet not equal under isEqualTo, so
        // identity and equality are separate checks.
        assertFalse(playlist.isEqualTo(again));
        assertFalse(playlist.isSamePlaylist(fixed(context, "Audio572669")));
    }

    @Test
    public void nextPreviousAndShuffle() {
        Playlist playlist = fixed(context, "Audio572667");
        // Index 3 is the last of four tracks; with the builder's default repeat mode, a manual
        // next there returns false and leaves the index at 3.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on COMPLETED: the index stays 3, while a MANUAL next from 1 still
        // moves on to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: next from 3 gives 0, and previous from 0 gives 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at index 0 returns false and the index stays 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        // shuffle must keep the very same AudioItem object current, not just one with the same
        // uri.
        assertSame(current, playlist.getCurrentItem());
        // The same four tracks, reordered.
        Playlist before = fixed(context, "Audio572667");
        assertEquals(4, playlist.size());
        for (int i = 0; i < 4; i++) {
            // Each uri of a fresh build is still found, so shuffling only reorders the four
            // tracks.
            assertTrue(playlist.indexOfUri(before.getUri(i)) >= 0);
        }
    }
}
