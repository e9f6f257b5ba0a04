/*
 * Stand-in for the TV-casting SDK's MediaControl (the SDK is not served). Playback control of the media a TV plays.
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaControl {
    enum PlayStateStatus { Unknown, Idle, Playing, Paused, Buffering, Finished }

    interface PlayStateListener extends ResponseListener<PlayStateStatus> {
    }

    /** Positions are in milliseconds. */
    interface PositionListener extends ResponseListener<Long> {
    }

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);

    void getPosition(PositionListener listener);

    /** Tells the current state once. */
    void getPlayState(PlayStateListener listener);

    /** Tells every later change of state. */
    void subscribePlayState(PlayStateListener listener);
}
