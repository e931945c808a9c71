/*
 * Playback modes, passed between components by ordinal.
 */
package com.elravia.super_music_2pac;

/**
 * How the sections play a track; the PLAYER_TYPE extras carry its ordinal.
 */
public enum PlayerType {
    /**
     * STREAM is ordinal 0; a constant added before it would change what stored ordinals mean.
     */
    STREAM
}
