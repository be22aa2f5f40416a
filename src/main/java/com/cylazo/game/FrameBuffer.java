/*
 * Fills an ARGB pixel buffer with one color and copies it to a Graphics with drawRGB, covering a
 * 480x320 screen. The buffer holds a 480x80 band, so drawFrame normally draws that same band four
 * times down the screen. GameCanvas.lastColor is shared state: the buffer is refilled only when
 * the requested color differs from it, and the new color is then recorded there, so repeated calls
 * with one color cost only the draws.
 */
package com.cylazo.game;

import javax.microedition.lcdui.Graphics;

public final class FrameBuffer {
   public static int width = 480;
   public static int height = 320;
   // One quarter of the screen; the frame is drawn in four bands.
   public static int[] pixels = new int[width * (height >> 2)];
   public static int alpha = 117;
   public static int red = 0;
   public static int green = 0;
   public static int blue = 0;
   /**
    * Set once by the static block from the four channel fields; with the defaults it holds alpha
    * 117 in the top byte and zeros below.
    */
   public static int argb;

   // Unrolled fill of 100 consecutive pixels starting at base.
   private static void fillPixels(int base, int value) {
      // base + 99 must lie inside pixels, or this throws ArrayIndexOutOfBoundsException after the
      // earlier entries are already written.
      pixels[base + 0] = value;
      pixels[base + 1] = value;
      pixels[base + 2] = value;
      pixels[base + 3] = value;
      pixels[base + 4] = value;
      pixels[base + 5] = value;
      pixels[base + 6] = value;
      pixels[base + 7] = value;
      pixels[base + 8] = value;
      pixels[base + 9] = value;
      pixels[base + 10] = value;
      pixels[base + 11] = value;
      pixels[base + 12] = value;
      pixels[base + 13] = value;
      pixels[base + 14] = value;
      pixels[base + 15] = value;
      pixels[base + 16] = value;
      pixels[base + 17] = value;
      pixels[base + 18] = value;
      pixels[base + 19] = value;
      pixels[base + 20] = value;
      pixels[base + 21] = value;
      pixels[base + 22] = value;
      pixels[base + 23] = value;
      pixels[base + 24] = value;
      pixels[base + 25] = value;
      pixels[base + 26] = value;
      pixels[base + 27] = value;
      pixels[base + 28] = value;
      pixels[base + 29] = value;
      pixels[base + 30] = value;
      pixels[base + 31] = value;
      pixels[base + 32] = value;
      pixels[base + 33] = value;
      pixels[base + 34] = value;
      pixels[base + 35] = value;
      pixels[base + 36] = value;
      pixels[base + 37] = value;
      pixels[base + 38] = value;
      pixels[base + 39] = value;
      pixels[base + 40] = value;
      pixels[base + 41] = value;
      pixels[base + 42] = value;
      pixels[base + 43] = value;
      pixels[base + 44] = value;
      pixels[base + 45] = value;
      pixels[base + 46] = value;
      pixels[base + 47] = value;
      pixels[base + 48] = value;
      pixels[base + 49] = value;
      pixels[base + 50] = value;
      pixels[base + 51] = value;
      pixels[base + 52] = value;
      pixels[base + 53] = value;
      pixels[base + 54] = value;
      pixels[base + 55] = value;
      pixels[base + 56] = value;
      pixels[base + 57] = value;
      pixels[base + 58] = value;
      pixels[base + 59] = value;
      pixels[base + 60] = value;
      pixels[base + 61] = value;
      pixels[base + 62] = value;
      pixels[base + 63] = value;
      pixels[base + 64] = value;
      pixels[base + 65] = value;
      pixels[base + 66] = value;
      pixels[base + 67] = value;
      pixels[base + 68] = value;
      pixels[base + 69] = value;
      pixels[base + 70] = value;
      pixels[base + 71] = value;
      pixels[base + 72] = value;
      pixels[base + 73] = value;
      pixels[base + 74] = value;
      pixels[base + 75] = value;
      pixels[base + 76] = value;
      pixels[base + 77] = value;
      pixels[base + 78] = value;
      pixels[base + 79] = value;
      pixels[base + 80] = value;
      pixels[base + 81] = value;
      pixels[base + 82] = value;
      pixels[base + 83] = value;
      pixels[base + 84] = value;
      pixels[base + 85] = value;
      pixels[base + 86] = value;
      pixels[base + 87] = value;
      pixels[base + 88] = value;
      pixels[base + 89] = value;
      pixels[base + 90] = value;
      pixels[base + 91] = value;
      pixels[base + 92] = value;
      pixels[base + 93] = value;
      pixels[base + 94] = value;
      pixels[base + 95] = value;
      pixels[base + 96] = value;
      pixels[base + 97] = value;
      pixels[base + 98] = value;
      pixels[base + 99] = value;
   }

   /**
    * Fills in falling block sizes of 1000, 100, 10 and then single pixels, so each index below
    * width * bandHeight gets color once. With the defaults, totalPixels is 38400: 38 blocks of
    * 1000 reach 38000, then four blocks of 100 reach 38400, and the last two stages find nothing
    * left.
    */
   public static void drawFrame(Graphics g, int color) {
      int bandHeight = height >> 2;
      // With the defaults both tests hold: width is 480 and bandHeight is 80, and the buffer's
      // 38400 entries are fewer than the 480 * 320 = 153600 that the single full-frame draw would
      // read.
      boolean drawInBands = (480 == width && 320 > bandHeight) || 153600 > pixels.length;
      // Refill the buffer only when the color changed since the last call.
      if (GameCanvas.lastColor != color) {
         int totalPixels = width * bandHeight;
         int filled = 0;

         int end;
         for (end = totalPixels / 1000 * 1000; filled < end; filled += 1000) {
            fillPixels(filled + 0, color);
            fillPixels(filled + 100, color);
            fillPixels(filled + 200, color);
            fillPixels(filled + 300, color);
            fillPixels(filled + 400, color);
            fillPixels(filled + 500, color);
            fillPixels(filled + 600, color);
            fillPixels(filled + 700, color);
            fillPixels(filled + 800, color);
            fillPixels(filled + 900, color);
         }

         // end moves to the largest multiple of 100 not past totalPixels, which the next loop
         // fills in steps of 100.
         end += (totalPixels - end) / 100 * 100;

         while (filled < end) {
            fillPixels(filled, color);
            filled += 100;
         }

         // The same step for multiples of 10; the final loop covers the zero to nine pixels still
         // left.
         end += (totalPixels - end) / 10 * 10;

         while (filled < end) {
            pixels[filled + 0] = color;
            pixels[filled + 1] = color;
            pixels[filled + 2] = color;
            pixels[filled + 3] = color;
            pixels[filled + 4] = color;
            pixels[filled + 5] = color;
            pixels[filled + 6] = color;
            pixels[filled + 7] = color;
            pixels[filled + 8] = color;
            pixels[filled + 9] = color;
            filled += 10;
         }

         while (filled < totalPixels) {
            pixels[filled] = color;
            ++filled;
         }

         GameCanvas.lastColor = color;
      }

      if (drawInBands) {
         for (int band = 0; band < 4; ++band) {
            // Each band reads the same pixels from offset 0 with scan length 480 and lands at y 0,
            // 80, 160 and 240; with processAlpha true, a translucent color blends with what is
            // already drawn.
            g.drawRGB(pixels, 0, 480, 0, band * 80 + 0, 480, 80, true);
         }
      } else {
         g.drawRGB(pixels, 0, 480, 0, 0, 480, 320, true);
      }

   }

   static {
      // alpha * 16777216 equals alpha << 24, and 117 * 16777216 = 1962934272 still fits in a
      // positive int; an alpha of 128 or more wraps negative but keeps the same ARGB bit pattern.
      argb = alpha * 16777216 + red * 65536 + green * 256 + blue;
   }
}
