/*
 * Stand-in for the phone's Nokia UI sound API, which no registry serves. It keeps the play state
 * (0 playing, 1 stopped) and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {
    private int state = 1;

    /**
     * Ignores both arguments, unlike Nokia's Sound.
     */
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
