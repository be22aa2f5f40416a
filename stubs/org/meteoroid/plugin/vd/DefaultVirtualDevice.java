// Stands in for the J2ME-on-Android runtime: its virtual device, here only the id of the pointer
// of the touch being handled.
package org.meteoroid.plugin.vd;

public class DefaultVirtualDevice {

    /** Set by MIDPDevice before it hands a touch to the canvas. */
    public static int pointerID;
}
