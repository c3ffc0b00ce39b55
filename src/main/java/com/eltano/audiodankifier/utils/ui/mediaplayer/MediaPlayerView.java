package com.eltano.audiodankifier.utils.ui.mediaplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.media.TimeFormatter;

import com.eltano.audiodankifier.R;
import com.eltano.audiodankifier.utils.ui.positionmodifier.PositionModifierListener;
import com.eltano.audiodankifier.utils.ui.positionmodifier.PositionModifierView;

import io.apptik.widget.MultiSlider;

/**
 * Plays one audio file. In editor mode the user picks a start/stop range and playback loops inside
 * it. Register with observeLifecycle and set the media path before ON_START.
 */
public class MediaPlayerView extends RelativeLayout implements LifecycleObserver, PositionModifierListener {

    /**
     * Initialized in {@link #init()}
     * References views from layout file
     * {@link ImageButton playButton}
     * {@link MultiSlider multiSlider}
     * {@link SeekBar seekBar}
     * {@link TextView currentPositionTextView}
     * {@link TextView audioLengthTextView}
     */

    private MultiSlider multiSlider;
    private SeekBar seekBar;
    private ImageButton playButton;
    private TextView currentPositionTextView;
    private TextView audioLengthTextView;

    private PlayerControls player;

    // Duration of the audio in milliseconds.
    private int duration;

    // Current position of the playback in milliseconds.
    private int position;

    // Starting position of the playback in milliseconds.
    private int startPosition;

    // Stopping position of the playback in milliseconds.
    private int stopPosition;

    /**
     * True while the user drags the seek bar or the slider. Position reports are ignored then, so
     * the thumb doesn't move under the finger.
     */
    private boolean tracking = false;

    private boolean editorMode = false;

    private String mediaPath;

    public MediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Views are looked up before the listeners that use them are set, and the player is created
     * last.
     */
    private void init() {
        inflate(getContext(), R.layout.view_media_player, this);

        currentPositionTextView = findViewById(R.id.current_position_text_view);
        audioLengthTextView = findViewById(R.id.audio_length_text_view);

        setupPlayButton();
        setupSeekBar();
        setupMultiSlider();

        setupPlaybackListener();
    }

    private void setupMultiSlider() {
        // Setup interactive multislider behavior
        multiSlider = findViewById(R.id.audioMultiSlider);
        MultiSlider.SimpleChangeListener changeListener = new MultiSlider.SimpleChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {
                Log.d("Multislider", "onStartTrackingTouch()");
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                Log.d("Multislider", "onStopTrackingTouch() - Thumb: " + thumb.getValue() + ", Value: " + value);
                tracking = false;
                // Releasing a slider thumb restarts playback from the selection start.
                player.seekTo(startPosition);
            }

            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                Log.d("Multislider", "onValueChanged() - ThumbIndex: " + thumbIndex + ", Value: " + value);
                // Index 0 is the start end and index 1 the stop end. The two text views show the
                // range ends while dragging.
                switch (thumbIndex) {
                    case 0:
                        // Selection start
                        startPosition = value;
                        currentPositionTextView.setText(TimeFormatter.formatTime(value));
                        break;
                    case 1:
                        stopPosition = value;
                        audioLengthTextView.setText(TimeFormatter.formatTime(value));
                        break;
                }
            }
        };
        multiSlider.setOnTrackingChangeListener(changeListener);
        multiSlider.setOnThumbValueChangeListener(changeListener);
    }

    private void setupPlayButton() {
        // Setup playbutton behavior.
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(view -> {
            Log.d("PlayButton", "onClick() - EditorMode: " + editorMode);
            // If media is no playing, play media player.
            if (!player.isPlaying()) {
                // If either not in editor mode or start position is smaller than end position,
                // play audio.
                if (!editorMode || startPosition < stopPosition) {
                    player.play();
                    playButton.setImageResource(R.drawable.ic_pause);
                }
            } else {
                if (editorMode) {
                    // Seeks to the last in-range or dragged position before pausing.
                    player.seekTo(position);
                }
                pause();
            }
        });
    }

    private void setupPlaybackListener() {
        AudioPlayer audioPlayer = new AudioPlayer();

        audioPlayer.setPlaybackListener(new PlaybackInfoListener() {
            @Override
            public void onDurationChanged(int duration) {
                Log.d("PlaybackInfoListener", "onDurationChanged() - Duration: " + duration);

                // If stop position hasn't been changed set it to the new duration of the audio.
                if (stopPosition == MediaPlayerView.this.duration) {
                    stopPosition = duration;
                }

                // Set private duration variable to the new audio duration and update UI.
                MediaPlayerView.this.duration = duration;

                audioLengthTextView.setText(TimeFormatter.formatTime(stopPosition));

                // Update max value of seekbar and multislider to the audio length.
                seekBar.setMax(MediaPlayerView.this.duration);
                multiSlider.setMax(MediaPlayerView.this.duration);

                multiSlider.getThumb(1).setValue(stopPosition);
            }

            @Override
            public void onPositionChanged(int position) {
                Log.d("PlaybackInfoListener", "onPositionChanged() - Position: " + position);

                if (tracking) {
                    return;
                }

                // Positions outside [start, stop) count as the end of the selection while playing.
                // The position 0 sent after preparing or after completion is skipped, because
                // nothing is playing then.
                if (position >= startPosition && position < stopPosition) {
                    MediaPlayerView.this.position = position;
                    seekBar.setProgress(position);
                } else if (player.isPlaying()) {
                    onPlaybackCompleted();
                }
            }

            @Override
            public void onPlaybackCompleted() {
                Log.d("PlaybackInfoListener", "onPlaybackCompleted()");

                // Editor mode loops back to the start and plays again, unless the selection is
                // empty: seeking there would report a position outside it and end up here again.
                if (editorMode) {
                    seekBar.setProgress(startPosition);
                    if (startPosition < stopPosition) {
                        player.seekTo(startPosition);
                        player.play();
                    }
                } else {
                    // Polled positions arrive on the player's thread, and views change on their own.
                    playButton.post(() -> playButton.setImageResource(R.drawable.ic_play));
                }
            }
        });

        player = audioPlayer;
    }

    private void setupPositionModifier() {
        PositionModifierView positionModifierView = findViewById(R.id.position_modifier_view);
        // Outside editor mode the whole selection view is hidden and no modifier listener is set.
        if (editorMode) {
            positionModifierView.setPositionModifierListener(this);
        } else {
            findViewById(R.id.position_selection_view).setVisibility(View.GONE);
        }
    }

    private void setupSeekBar() {
        seekBar = findViewById(R.id.audioSeekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("Seekbar", "onProgressChanged() - Progress: " + progress + ", FromUser: " + fromUser);

                // Progress set by playback already updated position, so only drags change it here.
                if (fromUser) {
                    position = progress;
                }
                currentPositionTextView.setText(TimeFormatter.formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("Seekbar", "onStartTrackingTouch()");
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("Seekbar", "onStopTrackingTouch()");
                tracking = false;
                // The player seeks once on release, not on every progress step.
                player.seekTo(position);
            }
        });
    }

    private void pause() {
        player.pause();
        playButton.setImageResource(R.drawable.ic_play);
    }

    public void observeLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver(this);
    }

    /**
     * Moves one range end by offset milliseconds, keeping 0 <= start <= stop <= duration. For
     * example, start 1000 with offset -1500 gives 0, and stop 3000 with offset +4000 and duration
     * 5000 gives 5000.
     */
    @Override
    public void onPositionModified(int thumbIndex, int offset) {
        // Pause the playback before moving the selected position.
        pause();

        int newValue;
        if (thumbIndex == 0) {
            startPosition = Math.max(startPosition + offset, 0);
            startPosition = Math.min(startPosition, stopPosition);
            newValue = startPosition;
        } else {
            stopPosition = Math.min(stopPosition + offset, duration);
            stopPosition = Math.max(stopPosition, startPosition);
            newValue = stopPosition;
        }

        multiSlider.getThumb(thumbIndex).setValue(newValue);

        // Playback restarts from the start, whichever end moved.
        player.seekTo(startPosition);
    }

    /**
     * @return The selected start position in milliseconds.
     */
    public int getSelectedStartPosition() {
        return startPosition;
    }

    /**
     * @return The selected stop position in milliseconds.
     */
    public int getSelectedStopPosition() {
        return stopPosition;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle built by onSaveInstanceState is unwrapped. The superclass must get back
        // its own state, not the Bundle.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            startPosition = bundle.getInt("START_POSITION_KEY");
            stopPosition = bundle.getInt("STOP_POSITION_KEY");
            state = bundle.getParcelable("SUPER_KEY");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the selection is saved, and duration is reported again when the media is prepared.
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER_KEY", super.onSaveInstanceState());
        bundle.putInt("START_POSITION_KEY", startPosition);
        bundle.putInt("STOP_POSITION_KEY", stopPosition);
        return bundle;
    }

    /**
     * ON_START prepares the player before ON_RESUME, so this seek applies to the prepared media.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        player.seekTo(startPosition);
    }

    /**
     * Releases the MediaPlayer, and the next ON_START prepares a new one from mediaPath.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stop() {
        player.release();
        playButton.setImageResource(R.drawable.ic_play);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void start() {
        // Blocks until prepared and reports the duration, which may move the stop position.
        player.setDataSource(mediaPath);

        multiSlider.getThumb(0).setValue(startPosition);
        multiSlider.getThumb(1).setValue(stopPosition);
    }

    /**
     * Controls whether the selection view is shown, whether an empty selection blocks play, and
     * whether playback loops.
     */
    public void setEditorMode(boolean editorMode) {
        this.editorMode = editorMode;

        setupPositionModifier();
    }

    /**
     * This is read on every ON_START, so set it before the lifecycle reaches that state.
     */
    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }
}
