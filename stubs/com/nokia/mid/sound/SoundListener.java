/*
 * Stand-in for the Nokia UI sound API of the phone (com.nokia.mid.sound), which no Maven
 * registry serves: only the member that SoundPlayer calls.
 */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int state);
}
