package com.elravia.super_music_2pac;

/**
 * Delete-result callback that ignores the outcome; the service and path are only stored.
 */
final class NoOpDeleteResultListener implements FileDeleteTask.DeleteResultListener {

    final AudioCacheService service;
    private final String path;

    NoOpDeleteResultListener(AudioCacheService audioCacheService, String path) {
        this.service = audioCacheService;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean deleted) {
    }
}
