/*
 * Part of the TV-casting SDK stand-in (the SDK is not served): the player of a stand-in TV. A launch
 * starts the media playing from 0; the position runs on with SystemClock.elapsedRealtime while it
 * plays and holds while paused; seeks move it (not below 0). Play-state subscribers are told each
 * change; a new launch drops the subscribers of the last one.
 */
package com.connectsdk.device;

import android.os.SystemClock;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import java.util.ArrayList;
import java.util.List;

class StandInTvPlayer implements MediaPlayer, MediaControl {
    private final List<PlayStateListener> subscribers = new ArrayList<>();
    private MediaInfo mediaInfo;
    private PlayStateStatus state = PlayStateStatus.Idle;
    private long positionMillis;
    private long runningSince;

    synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * shouldLoop is not read, so the media never plays over, unlike the Connect SDK, where true
     * asks the TV to loop it.
     */
    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        synchronized (this) {
            this.mediaInfo = mediaInfo;
            subscribers.clear();
            positionMillis = 0;
            runningSince = SystemClock.elapsedRealtime();
            state = PlayStateStatus.Playing;
        }
        // Listeners are told on the calling thread before the call returns, unlike the Connect
        // SDK, which answers later, once the TV replies.
        listener.onSuccess(new MediaLaunchObject(this));
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        synchronized (this) {
            if (state != PlayStateStatus.Playing) {
                runningSince = SystemClock.elapsedRealtime();
            }
        }
        changeState(PlayStateStatus.Playing, listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        synchronized (this) {
            positionMillis = currentPosition();
        }
        changeState(PlayStateStatus.Paused, listener);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        synchronized (this) {
            positionMillis = 0;
        }
        changeState(PlayStateStatus.Idle, listener);
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        synchronized (this) {
            positionMillis = Math.max(0, position);
            runningSince = SystemClock.elapsedRealtime();
        }
        listener.onSuccess(null);
    }

    @Override
    public void getPosition(PositionListener listener) {
        long position;
        synchronized (this) {
            position = currentPosition();
        }
        listener.onSuccess(position);
    }

    @Override
    public void getPlayState(PlayStateListener listener) {
        PlayStateStatus now;
        synchronized (this) {
            now = state;
        }
        listener.onSuccess(now);
    }

    @Override
    public synchronized void subscribePlayState(PlayStateListener listener) {
        subscribers.add(listener);
    }

    private long currentPosition() {
        if (state != PlayStateStatus.Playing) return positionMillis;
        return positionMillis + SystemClock.elapsedRealtime() - runningSince;
    }

    private void changeState(PlayStateStatus newState, ResponseListener<Object> listener) {
        List<PlayStateListener> toTell;
        synchronized (this) {
            state = newState;
            toTell = new ArrayList<>(subscribers);
        }
        listener.onSuccess(null);
        for (PlayStateListener subscriber : toTell) {
            subscriber.onSuccess(newState);
        }
    }
}
