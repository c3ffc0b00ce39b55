package com.eltano.audiodankifier.utils.ui.mediaplayer;

/**
 * Abstract class which is used by the {@link AudioPlayer} to notify whoever
 * is using it of changes of the playback state: duration, position and completion.
 */
public abstract class PlaybackInfoListener {
    /**
     * All values are milliseconds, as reported by MediaPlayer.
     */
    public abstract void onDurationChanged(int duration);
    public abstract void onPositionChanged(int position);
    public abstract void onPlaybackCompleted();
}
