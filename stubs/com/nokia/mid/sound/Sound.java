/*
 * Stand-in for the Nokia UI API's sound class, a phone's sound device that no registry serves.
 * It keeps the gain and the state that GameData reads (0 while playing) and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    private int gain;
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
