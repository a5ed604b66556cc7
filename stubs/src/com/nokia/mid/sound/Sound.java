/*
 * Stand-in for the Nokia UI API's Sound, the phone's sound device, which no registry serves.
 * It keeps its playing or stopped state and its gain, and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE) {
            throw new IllegalArgumentException("type " + type);
        }
    }

    public void play(int loop) {
        if (loop < 0) {
            throw new IllegalArgumentException("loop " + loop);
        }
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }
}
