/*
 * Stand-in for the phone's Nokia UI sound API, which no registry serves: the listener type that
 * GameCanvas implements. The stand-in Sound keeps the play state and makes no noise.
 */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
