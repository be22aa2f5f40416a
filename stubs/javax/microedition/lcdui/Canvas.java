// Stands in for the J2ME-on-Android runtime: MIDP's Canvas, painted into a 480x320 frame that the
// device (org.meteoroid.plugin.device.MIDPDevice) shows and that a test can look at.
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;

public abstract class Canvas extends Displayable {

    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int FIRE = 8;
    public static final int GAME_A = 9;
    public static final int GAME_B = 10;
    public static final int GAME_C = 11;
    public static final int GAME_D = 12;

    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_POUND = 35;

    private static final int WIDTH = 480;
    private static final int HEIGHT = 320;

    private final BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private final Object paintLock = new Object();
    private volatile boolean dirty;
    private volatile int frameCount;

    protected Canvas() {
        // The screen starts black and opaque.
        int[] black = new int[WIDTH * HEIGHT];
        java.util.Arrays.fill(black, 0xFF000000);
        frame.setRGB(0, 0, WIDTH, HEIGHT, black, 0, WIDTH);
    }

    protected abstract void paint(Graphics g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    /** Marks the canvas for painting; serviceRepaints() paints it. */
    public final void repaint() {
        dirty = true;
    }

    /** Marks the canvas for painting; the whole frame is painted again. */
    public final void repaint(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            dirty = true;
        }
    }

    /**
     * If a repaint is pending, calls paint() on the caller's thread with a fresh Graphics over the
     * frame (no translation, full clip, black, default font). One paint runs at a time. As in
     * MIDP, a canvas that is not the Display's current one is not painted.
     */
    public final void serviceRepaints() {
        synchronized (paintLock) {
            if (!dirty || Display.getDisplay(null).getCurrent() != this) {
                return;
            }
            dirty = false;
            paint(new Graphics(frame));
            frameCount++;
        }
    }

    /** Always full screen here. */
    public void setFullScreenMode(boolean mode) {
    }

    /**
     * MIDP game action of a key code: -1..-5 and '2' '8' '4' '6' '5' are UP, DOWN, LEFT, RIGHT,
     * FIRE; '1' '3' '7' '9' are GAME_A..GAME_D; other keys have none (0). 0 is not a key code.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                return UP;
            case -2:
            case KEY_NUM8:
                return DOWN;
            case -3:
            case KEY_NUM4:
                return LEFT;
            case -4:
            case KEY_NUM6:
                return RIGHT;
            case -5:
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM1:
                return GAME_A;
            case KEY_NUM3:
                return GAME_B;
            case KEY_NUM7:
                return GAME_C;
            case KEY_NUM9:
                return GAME_D;
            case 0:
                throw new IllegalArgumentException("no key code 0");
            default:
                return 0;
        }
    }

    /** The key code of a game action (the d-pad for directions and fire). */
    public int getKeyCode(int gameAction) {
        switch (gameAction) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
            case GAME_A:
                return KEY_NUM1;
            case GAME_B:
                return KEY_NUM3;
            case GAME_C:
                return KEY_NUM7;
            case GAME_D:
                return KEY_NUM9;
            default:
                throw new IllegalArgumentException("no game action " + gameAction);
        }
    }

    // ---- Device hooks: how the phone (MIDPDevice, or a test) hands input and visibility over ----

    public final void deviceKeyPressed(int keyCode) {
        keyPressed(keyCode);
    }

    public final void deviceKeyReleased(int keyCode) {
        keyReleased(keyCode);
    }

    /** x, y in the canvas's 480x320 coordinates. */
    public final void devicePointerPressed(int x, int y) {
        pointerPressed(x, y);
    }

    public final void devicePointerDragged(int x, int y) {
        pointerDragged(x, y);
    }

    public final void devicePointerReleased(int x, int y) {
        pointerReleased(x, y);
    }

    /** Calls showNotify(). */
    public final void deviceShow() {
        showNotify();
    }

    /** Calls hideNotify(). */
    public final void deviceHide() {
        hideNotify();
    }

    /** A copy of the 480x320 TYPE_INT_ARGB frame, taken between two paints (never half painted). */
    public final BufferedImage getFrame() {
        synchronized (paintLock) {
            BufferedImage copy = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
            copy.setData(frame.getRaster());
            return copy;
        }
    }

    /** How many times paint() has run. */
    public final int getFrameCount() {
        return frameCount;
    }
}
