/*
 * Stand-in for the Nokia UI sound API of the phone (com.nokia.mid.sound), which no Maven
 * registry serves: only the members that SoundPlayer calls. It keeps its state and tells its
 * listener (0 playing, 1 stopped, 3 released, as SoundPlayer reads them); it makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    private int state = 1;
    private int gain;
    private SoundListener listener;

    public int getState() {
        return this.state;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        this.changeState(0);
    }

    public void stop() {
        this.changeState(1);
    }

    public void release() {
        this.changeState(3);
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    private void changeState(int state) {
        this.state = state;
        if (this.listener != null) {
            this.listener.soundStateChanged(this, state);
        }
    }
}
