/*
 * Wraps a lazily created MediaPlayer and reports duration, position and completion to one
 * PlaybackInfoListener. setDataSource builds and synchronously prepares the player, then reports
 * its duration and position 0. play starts a background task that polls the position every 100 ms,
 * and pause or completion shuts that task down. release stops polling and drops the player, so the
 * next setDataSource builds a fresh one.
 */
package com.eltano.audiodankifier.utils.ui.mediaplayer;

import android.media.MediaPlayer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Controls the MediaPlayer and maintains the state of the audio playback.
 * Handles calls from the GUI and notifies the UI using the {@link PlaybackInfoListener}
 * callback methods.
 */
public final class AudioPlayer implements PlayerControls {
    /**
     * Null until initPlayer runs and again after release; play, pause, seekTo and isPlaying do
     * nothing or return false while it is null.
     */
    private MediaPlayer mediaPlayer;

    private String dataSource;

    private PlaybackInfoListener listener;

    /**
     * Initialized in {@link #startPositionUpdates()}
     */
    private ScheduledExecutorService positionExecutor;

    private Runnable positionTask;


    private void initPlayer() {
        // Listeners are attached only when a new player is built, so repeated calls reuse the
        // existing one.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Passing true sends position 0 before onPlaybackCompleted.
                    stopPositionUpdates(true);
                    if (listener != null) {
                        listener.onPlaybackCompleted();
                    }
                }
            });

            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // The position is reported once the seek finishes, so listeners see it even
                    // while paused, when nothing polls.
                    notifyPosition();
                }
            });
        }
    }

    private void startPositionUpdates() {
        if (positionExecutor == null) {
            // A single thread keeps pollPosition calls from overlapping, and listener callbacks
            // arrive off the caller's thread.
            positionExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        if (positionTask == null) {
            positionTask = new Runnable() {
                @Override
                public void run() {
                    pollPosition();
                }
            };
        }
        // Zero delay gives an immediate first report, then one every 100 ms.
        positionExecutor.scheduleAtFixedRate(
                positionTask,
                0,
                100,
                TimeUnit.MILLISECONDS
        );
    }

    private void stopPositionUpdates(boolean notifyCallback) {
        if (positionExecutor == null) {
            return;
        }

        positionExecutor.shutdownNow();
        // A shut-down executor rejects new tasks, so clearing it makes the next start build a new
        // one.
        positionExecutor = null;
        positionTask = null;

        if (notifyCallback && listener != null) {
            listener.onPositionChanged(0);
        }
    }

    private void notifyPosition() {
        int currentPosition = mediaPlayer.getCurrentPosition();
        if (listener != null) {
            listener.onPositionChanged(currentPosition);
        }
    }

    /**
     * Shares the lock with release, so the player can't be released between the check and reading
     * its position.
     */
    private synchronized void pollPosition() {
        // Pause stops polling, but a task already running may still find the player paused.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            notifyPosition();
        }
    }

    @Override
    public synchronized void release() {
        stopPositionUpdates(false);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
        initPlayer();
        try {
            mediaPlayer.setDataSource(this.dataSource);
        } catch (Exception e) {
            // On either failure the player is released and no prepared callback is sent.
            e.printStackTrace();
            release();
            return;
        }
        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return;
        }
        notifyPrepared();
    }

    @Override
    public void play() {
        // The guard keeps a second play call from scheduling a second polling task.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            startPositionUpdates();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // False keeps the last reported position instead of resetting it to 0.
            stopPositionUpdates(false);
        }
    }

    @Override
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    public void setPlaybackListener(PlaybackInfoListener listener) {
        this.listener = listener;
    }

    public void notifyPrepared() {
        int duration = mediaPlayer.getDuration();
        if (listener != null) {
            listener.onDurationChanged(duration);
            listener.onPositionChanged(0);
        }
    }
}
