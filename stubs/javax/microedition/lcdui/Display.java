// Stands in for the J2ME-on-Android runtime: MIDP's Display, one for the process.
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public class Display {

    private static final Display DISPLAY = new Display();

    private volatile Displayable current;

    private Display() {
    }

    /** The one Display of the process, whatever MIDlet asks (null too). */
    public static Display getDisplay(MIDlet m) {
        return DISPLAY;
    }

    public Displayable getCurrent() {
        return current;
    }

    /**
     * Shows d. As MIDP does, the canvas that leaves gets hideNotify and the one that comes gets
     * showNotify; showing the one already current, or null, changes nothing.
     */
    public void setCurrent(Displayable d) {
        Displayable old;
        synchronized (this) {
            old = current;
            if (d == null || d == old) {
                return;
            }
            current = d;
        }
        if (old instanceof Canvas) {
            ((Canvas) old).deviceHide();
        }
        if (d instanceof Canvas) {
            Canvas c = (Canvas) d;
            c.deviceShow();
            c.repaint();
        }
    }
}
