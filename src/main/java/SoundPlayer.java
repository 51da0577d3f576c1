/*
 * Plays sounds from a fixed number of slots, each holding either an MMAPI Player built by load or
 * a Nokia Sound, plus a loop count. play queues a slot in pendingIndex and calls run at once on
 * the caller's thread. run checks the owner's sound settings, deallocates the previously used
 * Player when the slot changes, and starts the new one. A small Player built from an in-memory
 * sequence is deallocated before each slot starts. It is prefetched again when a slot's Player
 * fails or is released.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements SoundListener, Runnable {
    private BaseScreen owner;
    private int soundCount;
    private volatile boolean stopped;
    private static byte[] fallbackMidi;
    private int pendingIndex;
    private int currentIndex;
    private int[] loopCounts;
    private boolean needsPrefetch;
    private int volume;
    private Sound[] sounds;
    private Sound currentSound;
    private Player[] players;
    private Player currentPlayer;
    private int playingIndex;
    private Player fallbackPlayer;

    /**
     * Any failure creating the Player is swallowed and leaves the slot as it was, but the loop
     * count is stored anyway. The MIME type is always audio/midi, because getDefaultType returns
     * 0.
     */
    public final synchronized void load(int index, int resId, int loops) {
        try {
            this.players[index] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadBytes(resId)), getMimeType(getDefaultType()));
        } catch (Throwable t) {
        }
        this.loopCounts[index] = loops;
    }

    public final synchronized void play(int index) {
        this.pendingIndex = index;
        this.run();
    }

    public final synchronized void shutdown() {
        if (!this.stopped) {
            this.stopped = true;
            this.releaseSound(-1);
        }
    }

    private boolean isReady() {
        this.owner.updateSoundState();
        // updateSoundState runs first so the flags read next are current. musicMode decides
        // whether musicOn or sfxOn gates playback.
        if (!this.stopped && (this.owner.musicMode ? this.owner.musicOn : this.owner.sfxOn)) {
            return true;
        }
        return false;
    }

    private static byte[] getFallbackMidi() { return buildFallbackMidi(); }

    private static String getMimeType(byte type) {
        if (type == 14) {
            return "video/3gp";
        }
        if (type == 16) {
            return "video/h263-2000";
        }
        if (type == 7) {
            return "application/vnd.nokia.ringing-tone";
        }
        if (type == 8) {
            return "audio/x-tone-seq";
        }
        return "audio/midi";
    }

    private static byte getDefaultType() { return 0; }

    // Minimal MIDI sequence used by the fallback player.
    private static byte[] buildFallbackMidi() {
        if (fallbackMidi == null) {
            byte[] h = new byte[37];
            h[0] = 77; h[1] = 84; h[2] = 104; h[3] = 100; h[7] = 6; h[11] = 1; h[12] = 1; h[13] = 40;
            h[14] = 77; h[15] = 84; h[16] = 114; h[17] = 107; h[21] = 15; h[23] = (byte)192;
            h[26] = (byte)144; h[27] = 20; h[28] = 1; h[29] = (byte)143; h[30] = 80; h[31] = 20;
            h[34] = (byte)255; h[35] = 47;
            fallbackMidi = h;
        }
        return fallbackMidi;
    }

    public final synchronized void run() {
        if (!this.isReady()) { return; }
        // run also requires sfxOn, so in music mode both flags must be set for anything to play.
        if (!this.owner.sfxOn) { return; }

        if (this.needsPrefetch) {
            this.needsPrefetch = false;
            // The deferred prefetch flagged by soundStateChanged happens only if three things
            // hold. The fallback is not already prefetched, no current Player is prefetched or
            // started, and the current Sound, if any, reports a state other than 0.
            if (this.fallbackPlayer.getState() != Player.PREFETCHED
                    && (this.currentPlayer == null || this.currentPlayer.getState() != Player.PREFETCHED && this.currentPlayer.getState() != Player.STARTED)
                    && (this.currentSound == null || this.currentSound.getState() != 0)) {
                try { this.fallbackPlayer.prefetch(); } catch (Throwable t) {}
            }
        }

        int n;
        if (this.pendingIndex < 0) {
            return;
        }
        // When the slot changes, the previous slot's Player is deallocated. playingIndex tracks
        // only Player slots, so a Sound slot sets it to -1.
        if (this.playingIndex != (n = this.pendingIndex)) {
            Player player;
            if (this.playingIndex >= 0 && (player = this.players[this.playingIndex]) != null) {
                try { player.deallocate(); } catch (Throwable t) {}
            }
            if (this.sounds[n] != null) {
                this.playingIndex = -1;
            } else {
                this.playingIndex = n;
            }
        }
        // The request is consumed before playback, so a failed start is not retried on the next
        // run.
        this.pendingIndex = -1;

        Player player;
        if ((player = this.players[n]) != null) {
            // The fallback is deallocated before the slot's Player prefetches. If that prefetch
            // fails, the fallback is prefetched again and currentIndex stays unchanged.
            if (this.fallbackPlayer != null && this.fallbackPlayer.getState() == Player.PREFETCHED) {
                this.fallbackPlayer.deallocate();
            }
            try { player.prefetch(); } catch (Throwable t) {
                if (this.fallbackPlayer != null) {
                    try { this.fallbackPlayer.prefetch(); } catch (Throwable t2) {}
                }
                return;
            }
            // Rewinding to 0 lets a slot that already played start again from the beginning.
            try { player.setMediaTime(0L); } catch (Throwable t) {}
            try { player.setLoopCount(this.loopCounts[n]); } catch (Throwable t) {}
            // Set volume
            VolumeControl vc;
            if ((vc = (VolumeControl)player.getControl("VolumeControl")) != null) {
                vc.setLevel(this.volume);
            }
            try { player.start(); } catch (Throwable t) { return; }
            this.currentPlayer = player;
        } else {
            Sound sound;
            if ((sound = this.sounds[n]) != null) {
                // Sound gain runs from 0 to 255, so volume 100 gives 255 and volume 50 gives 127.
                // A loop count of -1, which is MMAPI's value for endless looping, is passed to
                // Sound.play as 0.
                sound.setGain(this.volume * 255 / 100);
                int loopCount = this.loopCounts[n];
                if (this.fallbackPlayer != null && this.fallbackPlayer.getState() == Player.PREFETCHED) {
                    this.fallbackPlayer.deallocate();
                }
                sound.play(loopCount == -1 ? 0 : loopCount);
            }
            this.currentSound = sound;
        }
        this.currentIndex = n;
    }

    private synchronized void releaseSound(int n) {
        // An index of -1 releases every slot by recursing over 0 to soundCount - 1.
        if (n == -1) {
            for (int i = 0; i < this.soundCount; ++i) {
                this.releaseSound(i);
            }
            return;
        }
        // Playback is stopped first if this slot is current or pending. Closing the Player of the
        // playingIndex slot also prefetches the fallback again.
        if (this.currentIndex == n || this.pendingIndex == n) {
            this.stopPlayback();
        }
        if (this.players[n] != null) {
            this.players[n].close();
            if (this.fallbackPlayer != null && this.playingIndex == n) {
                try { this.fallbackPlayer.prefetch(); } catch (Throwable t) {}
            }
            this.players[n] = null;
        }
        if (this.sounds[n] != null) {
            // The listener is cleared before release so no further state callbacks arrive for a
            // released Sound.
            this.sounds[n].setSoundListener(null);
            this.sounds[n].release();
            this.sounds[n] = null;
        }
    }

    public final synchronized void stopPlayback() {
        if (this.currentPlayer != null) {
            try { this.currentPlayer.stop(); } catch (Throwable t) {}
            this.currentPlayer = null;
        }
        if (this.currentSound != null) {
            try { this.currentSound.stop(); } catch (Throwable t) {}
            this.currentSound = null;
        }
        this.pendingIndex = -1;
        this.currentIndex = -1;
    }

    public final void soundStateChanged(Sound sound, int state) {
        switch (state) {
            // This only sets a flag; the fallback prefetch itself happens in the next run call.
            case 1:
            case 3:
                if (this.fallbackPlayer != null) {
                    this.needsPrefetch = true;
                }
        }
    }

    public final synchronized boolean isPrefetched() {
        // Returns true when the playing slot's Player is prefetched. Otherwise playingIndex is
        // cleared and the result is whether the fallback could be prefetched, or true when there
        // is no fallback.
        if (this.playingIndex >= 0 && this.players[this.playingIndex] != null) {
            if (this.players[this.playingIndex].getState() == Player.PREFETCHED) {
                return true;
            }
            this.playingIndex = -1;
        }
        boolean prefetched = false;
        if (this.fallbackPlayer == null) {
            prefetched = true;
        } else {
            try { this.fallbackPlayer.prefetch(); prefetched = this.fallbackPlayer.getState() == Player.PREFETCHED; } catch (Throwable t) {}
        }
        return prefetched;
    }

    public SoundPlayer(final BaseScreen owner, int n) {
        this.volume = 100;
        this.owner = owner;
        this.pendingIndex = -1;
        this.currentIndex = -1;
        this.soundCount = n;
        this.loopCounts = new int[n];
        this.sounds = new Sound[n];
        this.players = new Player[n];
        this.playingIndex = -1;
        // A failure here leaves fallbackPlayer null or not prefetched. The constructor still
        // registers this instance as owner.soundPlayer.
        try {
            this.fallbackPlayer = Manager.createPlayer(new ByteArrayInputStream(getFallbackMidi()), getMimeType(getDefaultType()));
            this.fallbackPlayer.realize();
            this.fallbackPlayer.prefetch();
        } catch (Throwable t) {
        }
        this.owner.soundPlayer = this;
    }
}
