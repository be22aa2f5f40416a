// Stands in for the J2ME-on-Android runtime: MMAPI's VolumeControl (a level kept, no sound made).
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

    /** Sets the level, held to 0..100, and returns the level set. */
    int setLevel(int level);

    int getLevel();

    void setMute(boolean mute);

    boolean isMuted();
}
