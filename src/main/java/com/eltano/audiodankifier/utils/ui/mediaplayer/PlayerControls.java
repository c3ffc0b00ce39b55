/*
 * Playback operations that the view calls, implemented by AudioPlayer.
 */
package com.eltano.audiodankifier.utils.ui.mediaplayer;

public interface PlayerControls {
    void play();

    void pause();

    void seekTo(int position);

    boolean isPlaying();

    void release();

    void setDataSource(String path);
}
