package com.elravia.super_music_2pac;

/**
 * Delete-result callback that ignores the outcome; the path is only stored.
 */
final class NoOpDeleteResultListener implements FileDeleteTask.DeleteResultListener {

    private final String path;

    NoOpDeleteResultListener(String path) {
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean deleted) {
    }
}
