// Stands in for the J2ME-on-Android runtime: MIDP's Graphics, drawing for real with java.awt into
// a BufferedImage (a canvas's frame or a mutable Image). Anchors, clip, translation, drawRegion's
// transforms and drawRGB behave as MIDP defines them.
package javax.microedition.lcdui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class Graphics {

    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;

    private final BufferedImage target;
    private final Graphics2D g2;
    private int tx;
    private int ty;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private int color;
    private Font font = Font.getDefaultFont();

    Graphics(BufferedImage target) {
        this.target = target;
        g2 = target.createGraphics();
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setColor(Color.BLACK);
        setAbsoluteClip(0, 0, target.getWidth(), target.getHeight());
    }

    // ---- state ----

    public void translate(int x, int y) {
        tx += x;
        ty += y;
    }

    /** Sets the clip (in translated coordinates); the part outside the surface is dropped. */
    public void setClip(int x, int y, int width, int height) {
        setAbsoluteClip(x + tx, y + ty, width, height);
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    /** 0xRRGGBB; the top byte is ignored. */
    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
        g2.setColor(new Color(color));
    }

    public int getColor() {
        return color;
    }

    /** null means the default font. */
    public void setFont(Font font) {
        this.font = font == null ? Font.getDefaultFont() : font;
    }

    private void setAbsoluteClip(int x, int y, int w, int h) {
        int x1 = Math.max(x, 0);
        int y1 = Math.max(y, 0);
        int x2 = Math.min(x + Math.max(w, 0), target.getWidth());
        int y2 = Math.min(y + Math.max(h, 0), target.getHeight());
        clipX = x1;
        clipY = y1;
        clipW = Math.max(x2 - x1, 0);
        clipH = Math.max(y2 - y1, 0);
        g2.setClip(clipX, clipY, clipW, clipH);
    }

    // ---- shapes ----

    public void fillRect(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            g2.fillRect(x + tx, y + ty, width, height);
        }
    }

    /** The outline covers width + 1 by height + 1 pixels. */
    public void drawRect(int x, int y, int width, int height) {
        if (width >= 0 && height >= 0) {
            g2.drawRect(x + tx, y + ty, width, height);
        }
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (width > 0 && height > 0) {
            g2.fillRoundRect(x + tx, y + ty, width, height, Math.abs(arcWidth), Math.abs(arcHeight));
        }
    }

    // ---- text ----

    /** Anchors: LEFT/HCENTER/RIGHT with TOP/BASELINE/BOTTOM (0 is TOP|LEFT); VCENTER throws. */
    public void drawString(String str, int x, int y, int anchor) {
        if (str == null) {
            throw new NullPointerException();
        }
        if (anchor == 0) {
            anchor = TOP | LEFT;
        }
        int h = anchor & (LEFT | HCENTER | RIGHT);
        int v = anchor & (TOP | BASELINE | BOTTOM);
        if ((anchor & ~(LEFT | HCENTER | RIGHT | TOP | BASELINE | BOTTOM)) != 0 || !single(h) || !single(v)) {
            throw new IllegalArgumentException("text anchor " + anchor);
        }
        int width = font.stringWidth(str);
        int left = h == HCENTER ? x - width / 2 : h == RIGHT ? x - width : x;
        int baseline = v == TOP ? y + font.baseline() : v == BOTTOM ? y - font.getHeight() + font.baseline() : y;
        font.draw(g2, str, left + tx, baseline + ty);
    }

    // ---- images ----

    /** Anchors: LEFT/HCENTER/RIGHT with TOP/VCENTER/BOTTOM (0 is TOP|LEFT); BASELINE throws. */
    public void drawImage(Image img, int x, int y, int anchor) {
        g2.drawImage(img.buf, x + tx - dx(anchor, img.getWidth()), y + ty - dy(anchor, img.getHeight()), null);
    }

    /**
     * Copies the region (xSrc, ySrc, width, height) of src, transformed (Sprite.TRANS_* values:
     * NONE 0, MIRROR_ROT180 1, MIRROR 2, ROT180 3, MIRROR_ROT270 4, ROT90 5, ROT270 6,
     * MIRROR_ROT90 7), with the anchor placed on the transformed region. A region outside src, a
     * bad transform or src being this Graphics' own image throws IllegalArgumentException.
     */
    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform,
            int xDest, int yDest, int anchor) {
        if (src.buf == target) {
            throw new IllegalArgumentException("source is the destination");
        }
        if (transform < 0 || transform > 7) {
            throw new IllegalArgumentException("transform " + transform);
        }
        if (width < 0 || height < 0 || xSrc < 0 || ySrc < 0
                || xSrc + width > src.getWidth() || ySrc + height > src.getHeight()) {
            throw new IllegalArgumentException("region outside the image");
        }
        boolean swap = transform >= 4;
        int outW = swap ? height : width;
        int outH = swap ? width : height;
        int left = xDest + tx - dx(anchor, outW);
        int top = yDest + ty - dy(anchor, outH);
        if (width == 0 || height == 0) {
            return;
        }
        // Maps a point (u, v) of the region to the transformed box: x' = m00 u + m01 v + m02,
        // y' = m10 u + m11 v + m12.
        double m00, m10, m01, m11, m02, m12;
        switch (transform) {
            case 0: // NONE
                m00 = 1; m01 = 0; m02 = 0; m10 = 0; m11 = 1; m12 = 0;
                break;
            case 2: // MIRROR: (W - u, v)
                m00 = -1; m01 = 0; m02 = width; m10 = 0; m11 = 1; m12 = 0;
                break;
            case 1: // MIRROR_ROT180: (u, H - v)
                m00 = 1; m01 = 0; m02 = 0; m10 = 0; m11 = -1; m12 = height;
                break;
            case 3: // ROT180: (W - u, H - v)
                m00 = -1; m01 = 0; m02 = width; m10 = 0; m11 = -1; m12 = height;
                break;
            case 5: // ROT90 (clockwise): (H - v, u)
                m00 = 0; m01 = -1; m02 = height; m10 = 1; m11 = 0; m12 = 0;
                break;
            case 6: // ROT270: (v, W - u)
                m00 = 0; m01 = 1; m02 = 0; m10 = -1; m11 = 0; m12 = width;
                break;
            case 7: // MIRROR_ROT90: (H - v, W - u)
                m00 = 0; m01 = -1; m02 = height; m10 = -1; m11 = 0; m12 = width;
                break;
            default: // 4, MIRROR_ROT270: (v, u)
                m00 = 0; m01 = 1; m02 = 0; m10 = 1; m11 = 0; m12 = 0;
                break;
        }
        AffineTransform at = new AffineTransform(m00, m10, m01, m11, m02 + left, m12 + top);
        g2.drawImage(src.buf.getSubimage(xSrc, ySrc, width, height), at, null);
    }

    /**
     * MIDP's drawRGB: pixel (x + a, y + b) is rgbData[offset + a + b * scanlength]; without
     * processAlpha every pixel is opaque, with it the pixels blend by their alpha.
     */
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
            boolean processAlpha) {
        if (rgbData == null) {
            throw new NullPointerException();
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] px = new int[width * height];
        for (int b = 0; b < height; b++) {
            int row = offset + b * scanlength;
            if (row < 0 || row + width > rgbData.length) {
                throw new ArrayIndexOutOfBoundsException("row " + b + " outside rgbData");
            }
            for (int a = 0; a < width; a++) {
                int p = rgbData[row + a];
                px[b * width + a] = processAlpha ? p : p | 0xFF000000;
            }
        }
        BufferedImage tmp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        tmp.setRGB(0, 0, width, height, px, 0, width);
        g2.drawImage(tmp, x + tx, y + ty, null);
    }

    // ---- anchors for images and regions ----

    private static int dx(int anchor, int width) {
        checkImageAnchor(anchor);
        if ((anchor & HCENTER) != 0) {
            return width / 2;
        }
        return (anchor & RIGHT) != 0 ? width : 0;
    }

    private static int dy(int anchor, int height) {
        if ((anchor & VCENTER) != 0) {
            return height / 2;
        }
        return (anchor & BOTTOM) != 0 ? height : 0;
    }

    private static void checkImageAnchor(int anchor) {
        if (anchor == 0) {
            return;
        }
        int h = anchor & (LEFT | HCENTER | RIGHT);
        int v = anchor & (TOP | VCENTER | BOTTOM);
        if ((anchor & ~(LEFT | HCENTER | RIGHT | TOP | VCENTER | BOTTOM)) != 0 || !single(h) || !single(v)) {
            throw new IllegalArgumentException("image anchor " + anchor);
        }
    }

    /** Exactly one bit set. */
    private static boolean single(int bits) {
        return bits != 0 && (bits & (bits - 1)) == 0;
    }
}
