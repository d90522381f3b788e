// Stand-in for ExoPlayer 2.10's SimpleExoPlayer: a plain engine that renders nothing. It keeps its
// listeners and state; the code that drives it (the example, a test) changes that state through it,
// and each change reaches the registered listeners as the real engine reports it. While it plays,
// its position advances with android.os.SystemClock.
package com.google.android.exoplayer2;

import android.os.SystemClock;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Every listener is called at once on the calling thread, while the library's player delivers
 * events through its application looper after its playback thread acts. The library has no
 * setPlaybackState, setDuration, setLoading, setTrackGroups or outputMetadata; there the engine
 * changes this state itself.
 */
public class SimpleExoPlayer implements ExoPlayer, Player.AudioComponent, Player.MetadataComponent {
    private final Set<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Set<AnalyticsListener> analyticsListeners = new CopyOnWriteArraySet<>();
    private final Set<AudioListener> audioListeners = new CopyOnWriteArraySet<>();
    private final Set<MetadataOutput> metadataOutputs = new CopyOnWriteArraySet<>();

    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int repeatMode = REPEAT_MODE_OFF;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private float volume = 1f;
    private long durationMs = C.TIME_UNSET;
    private long bufferedPositionMs;
    private long positionMs;
    private long positionUpdatedAtMs = SystemClock.uptimeMillis();

    // Driving the engine

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            settlePosition();
            this.playWhenReady = playWhenReady;
            notifyPlayerStateChanged();
        }
    }

    /** Moves the engine to a Player.STATE_* as loading media, buffering or reaching its end would. */
    public void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            settlePosition();
            this.playbackState = playbackState;
            if (playbackState == STATE_ENDED && durationMs != C.TIME_UNSET) {
                positionMs = durationMs;
            }
            notifyPlayerStateChanged();
        }
    }

    /** Seeks; a ready player buffers at the new position and is then ready again. */
    @Override
    public void seekTo(long positionMs) {
        notify(null, (listener, time) -> listener.onSeekStarted(time));
        settlePosition();
        this.positionMs = positionMs;
        notify(listener -> listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK),
                (listener, time) -> listener.onPositionDiscontinuity(time, DISCONTINUITY_REASON_SEEK));
        boolean wasReady = playbackState == STATE_READY;
        if (wasReady) {
            setPlaybackState(STATE_BUFFERING);
        }
        // onSeekProcessed is reported before seekTo returns, whereas the library reports it only
        // once its playback thread has processed the seek.
        notify(EventListener::onSeekProcessed, AnalyticsListener::onSeekProcessed);
        if (wasReady) {
            setPlaybackState(STATE_READY);
        }
    }

    @Override
    public void setPlaybackParameters(@Nullable PlaybackParameters playbackParameters) {
        settlePosition();
        PlaybackParameters parameters = playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
        this.playbackParameters = parameters;
        notify(listener -> listener.onPlaybackParametersChanged(parameters),
                (listener, time) -> listener.onPlaybackParametersChanged(time, parameters));
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        for (AudioListener listener : audioListeners) {
            listener.onVolumeChanged(volume);
        }
        notify(null, (listener, time) -> listener.onVolumeChanged(time, volume));
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        // Listeners are notified even when the mode does not change, while the library's player
        // reports only a change.
        this.repeatMode = repeatMode;
        notify(listener -> listener.onRepeatModeChanged(repeatMode),
                (listener, time) -> listener.onRepeatModeChanged(time, repeatMode));
    }

    /** Sets the duration of the media, as its source reports it. */
    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }

    /** Starts or stops loading; what is loaded then reaches bufferedPositionMs. */
    public void setLoading(boolean isLoading, long bufferedPositionMs) {
        this.bufferedPositionMs = bufferedPositionMs;
        notify(listener -> listener.onLoadingChanged(isLoading),
                (listener, time) -> listener.onLoadingChanged(time, isLoading));
    }

    /** Reports the track groups of newly prepared media. */
    public void setTrackGroups(TrackGroupArray trackGroups) {
        // The selections are always empty, whereas the library passes the selections its track
        // selector made.
        TrackSelectionArray selections = new TrackSelectionArray();
        notify(listener -> listener.onTracksChanged(trackGroups, selections),
                (listener, time) -> listener.onTracksChanged(time, trackGroups, selections));
    }

    /** Outputs metadata met while playing, such as ID3 or ICY frames. */
    public void outputMetadata(Metadata metadata) {
        for (MetadataOutput output : metadataOutputs) {
            output.onMetadata(metadata);
        }
        notify(null, (listener, time) -> listener.onMetadata(time, metadata));
    }

    // Listeners

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void removeAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.remove(listener);
    }

    @Override
    public void addAudioListener(AudioListener listener) {
        audioListeners.add(listener);
    }

    @Override
    public void removeAudioListener(AudioListener listener) {
        audioListeners.remove(listener);
    }

    @Override
    public void addMetadataOutput(MetadataOutput output) {
        metadataOutputs.add(output);
    }

    @Override
    public void removeMetadataOutput(MetadataOutput output) {
        metadataOutputs.remove(output);
    }

    // State

    @Override
    public AudioComponent getAudioComponent() {
        return this;
    }

    @Override
    public MetadataComponent getMetadataComponent() {
        return this;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getBufferedPosition() {
        return bufferedPositionMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && playbackState == STATE_READY) {
            position += (long) ((SystemClock.uptimeMillis() - positionUpdatedAtMs) * playbackParameters.speed);
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    private void settlePosition() {
        positionMs = getCurrentPosition();
        positionUpdatedAtMs = SystemClock.uptimeMillis();
    }

    private void notifyPlayerStateChanged() {
        notify(listener -> listener.onPlayerStateChanged(playWhenReady, playbackState),
                (listener, time) -> listener.onPlayerStateChanged(time, playWhenReady, playbackState));
    }

    private void notify(@Nullable Consumer<EventListener> event, BiConsumer<AnalyticsListener, EventTime> analyticsEvent) {
        if (event != null) {
            for (EventListener listener : listeners) {
                event.accept(listener);
            }
        }
        // This EventTime holds only a null timeline, while the library's analytics collector fills
        // in the current timeline, window and playback positions.
        EventTime time = new EventTime(null);
        for (AnalyticsListener listener : analyticsListeners) {
            analyticsEvent.accept(listener, time);
        }
    }
}
