// Stands in for the J2ME-on-Android runtime: MMAPI's Player as a stand-in for the speaker. It holds
// the data it was made from, keeps MMAPI's state, loop count and volume, and plays no sound.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

public final class Player {

    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;
    public static final int CLOSED = 0;

    private final byte[] data;
    private final String contentType;
    private final Volume volume = new Volume();
    private int state = UNREALIZED;
    private int loopCount = 1;

    Player(byte[] data, String contentType) {
        this.data = data;
        this.contentType = contentType;
    }

    /** UNREALIZED, REALIZED, PREFETCHED, STARTED or CLOSED. */
    public synchronized int getState() {
        return state;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        checkOpen();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    /** Realizes and prefetches if needed, then STARTED (and stays so: no sound ever ends). */
    public synchronized void start() throws MediaException {
        checkOpen();
        state = STARTED;
    }

    /** Releases the player; closing twice is allowed. */
    public synchronized void close() {
        state = CLOSED;
    }

    /** -1 loops for ever; 0 throws IllegalArgumentException; not while STARTED. */
    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
    }

    /** The loop count last set (1 by default). */
    public synchronized int getLoopCount() {
        return loopCount;
    }

    /** The controls: one VolumeControl. Not while UNREALIZED or CLOSED. */
    public synchronized Control[] getControls() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
        return new Control[] {volume};
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private static final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public synchronized int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public synchronized int getLevel() {
            return level;
        }

        public synchronized void setMute(boolean mute) {
            muted = mute;
        }

        public synchronized boolean isMuted() {
            return muted;
        }
    }
}
