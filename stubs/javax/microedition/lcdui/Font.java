// Stands in for the J2ME-on-Android runtime: MIDP's Font, measured and drawn with a java.awt.Font
// (a font that shows Chinese if the machine has one, else SansSerif; a character the font cannot
// show is measured one em wide, as a phone's CJK font would, and drawn as an empty box).
package javax.microedition.lcdui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public final class Font {

    public static final int FACE_SYSTEM = 0;
    public static final int FACE_MONOSPACE = 32;
    public static final int FACE_PROPORTIONAL = 64;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINED = 4;
    public static final int SIZE_SMALL = 8;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_LARGE = 16;

    private static final String FAMILY = pickFamily();
    private static final Graphics2D MEASURE = newMeasure();
    private static final Map<Integer, Font> FONTS = new HashMap<>();

    private final java.awt.Font awt;
    private final FontMetrics metrics;
    private final int em;
    private final boolean underlined;

    private Font(int face, int style, int size) {
        // The pixel size of each SIZE_ constant is fixed here at 12, 14 or 16, whereas MIDP leaves
        // the size of a font to the device.
        em = size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 16 : 14;
        int awtStyle = ((style & STYLE_BOLD) != 0 ? java.awt.Font.BOLD : 0)
                | ((style & STYLE_ITALIC) != 0 ? java.awt.Font.ITALIC : 0);
        String family = face == FACE_MONOSPACE ? java.awt.Font.MONOSPACED : FAMILY;
        awt = new java.awt.Font(family, awtStyle, em);
        underlined = (style & STYLE_UNDERLINED) != 0;
        synchronized (MEASURE) {
            metrics = MEASURE.getFontMetrics(awt);
        }
    }

    /** MIDP's getFont; a bad face, style or size throws IllegalArgumentException. */
    public static Font getFont(int face, int style, int size) {
        if (face != FACE_SYSTEM && face != FACE_MONOSPACE && face != FACE_PROPORTIONAL) {
            throw new IllegalArgumentException("face " + face);
        }
        if ((style & ~(STYLE_BOLD | STYLE_ITALIC | STYLE_UNDERLINED)) != 0) {
            throw new IllegalArgumentException("style " + style);
        }
        if (size != SIZE_SMALL && size != SIZE_MEDIUM && size != SIZE_LARGE) {
            throw new IllegalArgumentException("size " + size);
        }
        Integer key = face << 16 | style << 8 | size;
        synchronized (FONTS) {
            Font f = FONTS.get(key);
            if (f == null) {
                f = new Font(face, style, size);
                FONTS.put(key, f);
            }
            return f;
        }
    }

    /**
     * MIDP's Font.getDefaultFont is public; in this stub it is package-private, so only classes in
     * this package can call it.
     */
    static Font getDefaultFont() {
        return getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
    }

    public int getHeight() {
        return metrics.getAscent() + metrics.getDescent();
    }

    public int stringWidth(String str) {
        int w = 0;
        for (int i = 0; i < str.length(); i++) {
            w += width(str.charAt(i));
        }
        return w;
    }

    public int charsWidth(char[] ch, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > ch.length) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " length " + length);
        }
        int w = 0;
        for (int i = offset; i < offset + length; i++) {
            w += width(ch[i]);
        }
        return w;
    }

    /** Distance from the top of a line to its baseline. */
    int baseline() {
        return metrics.getAscent();
    }

    private int width(char c) {
        return awt.canDisplay(c) ? metrics.charWidth(c) : em;
    }

    /** Draws str with its left end at x and its baseline at y, in device coordinates. */
    void draw(Graphics2D g, String str, int x, int y) {
        g.setFont(awt);
        int start = 0;
        int penX = x;
        for (int i = 0; i <= str.length(); i++) {
            if (i < str.length() && awt.canDisplay(str.charAt(i))) {
                continue;
            }
            if (i > start) {
                String run = str.substring(start, i);
                g.drawString(run, penX, y);
                for (int k = 0; k < run.length(); k++) {
                    penX += metrics.charWidth(run.charAt(k));
                }
            }
            if (i < str.length()) {
                // A box for a character the font cannot show.
                g.drawRect(penX + 1, y - baseline() + 1, em - 3, getHeight() - 3);
                penX += em;
            }
            start = i + 1;
        }
        if (underlined) {
            g.drawLine(x, y + 1, penX - 1, y + 1);
        }
    }

    private static String pickFamily() {
        String sans = java.awt.Font.SANS_SERIF;
        if (new java.awt.Font(sans, java.awt.Font.PLAIN, 12).canDisplay('\u4e2d')) {
            return sans;
        }
        try {
            for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
                java.awt.Font f = new java.awt.Font(name, java.awt.Font.PLAIN, 12);
                if (f.canDisplay('\u4e2d') && f.canDisplay('A')) {
                    return name;
                }
            }
        } catch (RuntimeException | Error e) {
            // No font list on this machine: SansSerif it is.
        }
        return sans;
    }

    private static Graphics2D newMeasure() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }
}
