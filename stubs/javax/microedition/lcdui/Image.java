// Stands in for the J2ME-on-Android runtime: MIDP's Image over a java.awt BufferedImage
// (TYPE_INT_ARGB); PNG and the other formats ImageIO reads are decoded with ImageIO.
package javax.microedition.lcdui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class Image {

    final BufferedImage buf;
    private final boolean mutable;

    private Image(BufferedImage buf, boolean mutable) {
        this.buf = buf;
        this.mutable = mutable;
    }

    /** A mutable image, white and opaque, as MIDP makes it. */
    public static Image createImage(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] white = new int[width * height];
        java.util.Arrays.fill(white, 0xFFFFFFFF);
        b.setRGB(0, 0, width, height, white, 0, width);
        return new Image(b, true);
    }

    /**
     * An immutable image from a resource on the class path ("/new/bg.png"; a name without the
     * leading slash is taken from the root too). Missing or undecodable: IOException.
     */
    public static Image createImage(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        String path = name.startsWith("/") ? name.substring(1) : name;
        InputStream in = null;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            in = context.getResourceAsStream(path);
        }
        if (in == null) {
            in = Image.class.getClassLoader() != null
                    ? Image.class.getClassLoader().getResourceAsStream(path)
                    : ClassLoader.getSystemResourceAsStream(path);
        }
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        try {
            return decode(in.readAllBytes());
        } finally {
            in.close();
        }
    }

    /** An immutable image decoded from data[offset..offset+length); undecodable: IllegalArgumentException. */
    public static Image createImage(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " length " + length);
        }
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        try {
            return decode(bytes);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** An immutable image from ARGB pixels, row after row; without processAlpha it is opaque. */
    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        if (rgb.length < width * height) {
            throw new ArrayIndexOutOfBoundsException("rgb holds " + rgb.length);
        }
        int[] px = new int[width * height];
        for (int i = 0; i < px.length; i++) {
            px[i] = processAlpha ? rgb[i] : rgb[i] | 0xFF000000;
        }
        BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, width, height, px, 0, width);
        return new Image(b, false);
    }

    private static Image decode(byte[] bytes) throws IOException {
        ImageIO.setUseCache(false);
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes));
        if (read == null) {
            throw new IOException("cannot decode the image");
        }
        BufferedImage b = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(read, 0, 0, null);
        g.dispose();
        return new Image(b, false);
    }

    /** A new Graphics over a mutable image; an immutable one throws IllegalStateException. */
    public Graphics getGraphics() {
        if (!mutable) {
            throw new IllegalStateException("immutable image");
        }
        return new Graphics(buf);
    }

    public int getWidth() {
        return buf.getWidth();
    }

    public int getHeight() {
        return buf.getHeight();
    }

    /** MIDP's getRGB: ARGB pixels of the region (x, y, width, height) into rgbData. */
    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        if (x < 0 || y < 0 || x + width > buf.getWidth() || y + height > buf.getHeight()) {
            throw new IllegalArgumentException("region outside the image");
        }
        if (Math.abs(scanlength) < width) {
            throw new IllegalArgumentException("scanlength " + scanlength);
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                rgbData[offset + row * scanlength + col] = buf.getRGB(x + col, y + row);
            }
        }
    }
}
