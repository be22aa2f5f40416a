// Stands in for the J2ME-on-Android runtime: MIDP's Displayable, the base of what a Display shows.
package javax.microedition.lcdui;

public abstract class Displayable {

    /** The screen is 480 wide. */
    public int getWidth() {
        return 480;
    }

    /** The screen is 320 high. */
    public int getHeight() {
        return 320;
    }
}
