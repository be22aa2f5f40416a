// Stands in for the J2ME-on-Android runtime (the phone): the Android View that shows the current
// canvas's 480x320 frame, scaled to the view, and hands touches and keys to that canvas.
package org.meteoroid.plugin.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.meteoroid.plugin.vd.DefaultVirtualDevice;

public class MIDPDevice extends View {

    private static final int WIDTH = 480;
    private static final int HEIGHT = 320;
    private static final long REDRAW_MS = 40;

    public static boolean is_pb;

    private final int[] pixels = new int[WIDTH * HEIGHT];
    private final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Rect source = new Rect(0, 0, WIDTH, HEIGHT);
    private final Rect dest = new Rect();
    private final Paint paint = new Paint();

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, REDRAW_MS);
        }
    };

    public MIDPDevice(Context ctx) {
        super(ctx);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private static javax.microedition.lcdui.Canvas current() {
        Displayable d = Display.getDisplay(null).getCurrent();
        return d instanceof javax.microedition.lcdui.Canvas ? (javax.microedition.lcdui.Canvas) d : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(redraw);
        post(redraw);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(redraw);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        javax.microedition.lcdui.Canvas c = current();
        if (c == null) {
            canvas.drawColor(0xFF000000);
            return;
        }
        c.getFrame().getRGB(0, 0, WIDTH, HEIGHT, pixels, 0, WIDTH);
        bitmap.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        dest.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bitmap, source, dest, paint);
    }

    /** Touches go to the canvas in its 480x320 coordinates, each with DefaultVirtualDevice.pointerID set. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        javax.microedition.lcdui.Canvas c = current();
        if (c == null || getWidth() <= 0 || getHeight() <= 0) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = event.getActionIndex();
                DefaultVirtualDevice.pointerID = event.getPointerId(i);
                c.devicePointerPressed(toX(event.getX(i)), toY(event.getY(i)));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    DefaultVirtualDevice.pointerID = event.getPointerId(i);
                    c.devicePointerDragged(toX(event.getX(i)), toY(event.getY(i)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int i = event.getActionIndex();
                DefaultVirtualDevice.pointerID = event.getPointerId(i);
                c.devicePointerReleased(toX(event.getX(i)), toY(event.getY(i)));
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    DefaultVirtualDevice.pointerID = event.getPointerId(i);
                    c.devicePointerReleased(toX(event.getX(i)), toY(event.getY(i)));
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int midp = midpKey(keyCode);
        javax.microedition.lcdui.Canvas c = current();
        if (midp == 0 || c == null) {
            return super.onKeyDown(keyCode, event);
        }
        if (event == null || event.getRepeatCount() == 0) {
            c.deviceKeyPressed(midp);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int midp = midpKey(keyCode);
        javax.microedition.lcdui.Canvas c = current();
        if (midp == 0 || c == null) {
            return super.onKeyUp(keyCode, event);
        }
        c.deviceKeyReleased(midp);
        return true;
    }

    private int toX(float x) {
        return (int) (x * WIDTH / getWidth());
    }

    private int toY(float y) {
        return (int) (y * HEIGHT / getHeight());
    }

    /** The MIDP key code of an Android key, or 0 if it has none. */
    static int midpKey(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return javax.microedition.lcdui.Canvas.KEY_NUM0 + keyCode - KeyEvent.KEYCODE_0;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return -7;
            case KeyEvent.KEYCODE_MENU:
                return -6;
            case KeyEvent.KEYCODE_DPAD_UP:
                return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return -5;
            case KeyEvent.KEYCODE_STAR:
                return javax.microedition.lcdui.Canvas.KEY_STAR;
            case KeyEvent.KEYCODE_POUND:
                return javax.microedition.lcdui.Canvas.KEY_POUND;
            default:
                return 0;
        }
    }
}
