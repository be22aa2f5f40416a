/*
 * Runs a short intro on a full-screen canvas: a splash title, a yes/no sound prompt, then an
 * eight-row scripted animation. A thread started by the constructor steps through these phases
 * using the static flags splashShowing, menuShowing and animating. paint reads the same flags to
 * choose what to draw, and key or pointer input clears menuShowing to leave the prompt. The
 * animation steps frameIndex through frameScript, and music starts only if sound was chosen. When
 * the thread ends, it drops the images and the player and calls GameMidlet.showGame.
 */
package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas2 extends Canvas implements Runnable {
   /**
    * run never reads this field, so clearing it in stopRunner does not end the loop.
    */
   private volatile Thread runner;
   public static boolean soundPlaying = false;
   int areaWidth;
   int areaHeight;
   int screenWidth;
   int screenHeight;
   Image titleImage;
   Image soundPromptImage;
   int okKey;
   int cancelKey;
   public static boolean animating = true;
   public static boolean splashShowing = true;
   public static boolean menuShowing = true;
   /**
    * Minimum gap in ms between frame ends; every row delay is at least 120 ms, so the extra wait
    * in run is reached only if this is raised above them.
    */
   public static int frameDelay = 40;
   public static int frameIndex = 0;
   public Image cachedImage;
   long lastFrameTime;
   Image markerImage;
   Image markerAltImage;
   Player music;
   Image frameImage;
   Image[] sprites;
   int[] columnX;
   int[] markerCodes;
   int[][] frameScript;

   public GameCanvas2() {
      // A new intro starts from the splash again: the flags are static and the last run left
      // them false.
      splashShowing = true;
      menuShowing = true;
      animating = true;
      soundPlaying = false;
      frameIndex = 0;
      // Full-screen mode is set before getWidth and getHeight, so the sizes read are the
      // full-screen ones.
      this.setFullScreenMode(true);
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.areaWidth = this.screenWidth;
      this.areaHeight = this.screenHeight;
      // The soft keys: left answers yes to the sound prompt, right answers no.
      this.okKey = -6;
      this.cancelKey = -7;

      try {
         this.titleImage = Image.createImage("/intro/title.png");
         this.soundPromptImage = Image.createImage("/intro/sound.png");
         this.frameImage = Image.createImage("/intro/frame.png");
         this.markerImage = Image.createImage("/intro/marker.png");
         this.markerAltImage = Image.createImage("/intro/marker2.png");
         this.sprites = new Image[6];

         // Sprite indices 0 to 5 are the type numbers in frameScript, so type 5 draws sprites[5].
         for(int type = 0; type < this.sprites.length; ++type) {
            this.sprites[type] = Image.createImage("/intro/sprite" + type + ".png");
         }
      } catch (Exception e) {
      }

      // Seat x positions inside the 176x208 animation area, and the three type-5 marker codes.
      this.columnX = new int[]{44, 88, 132};
      this.markerCodes = new int[]{1, 2, 3};
      // Rows: (type, value) for seats 0, 1 and 2, then the delay in ms. The three figures drop
      // in, then figures 3 and 4 stand at the outer columns while the middle marker changes.
      this.frameScript = new int[][]{
         {0, 40, -1, 0, -1, 0, 120},
         {0, 20, 1, 40, -1, 0, 120},
         {0, 0, 1, 20, 2, 40, 120},
         {0, 0, 1, 0, 2, 20, 120},
         {0, 0, 1, 0, 2, 0, 200},
         {3, 0, 5, 1, 4, 0, 200},
         {3, 0, 5, 2, 4, 0, 200},
         {3, 0, 5, 3, 4, 0, 400}
      };

      try {
         this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/intro/intro.mid"), "audio/midi");
         // Loading is done here, so start() on the first frame has less to do; if any step fails,
         // music stays null and the intro runs silent.
         this.music.realize();
         this.music.prefetch();
      } catch (Exception e) {
         this.music = null;
      }

      this.runner = new Thread(this);
      this.runner.start();
   }

   /**
    * Only clears the reference under the canvas lock; no thread is interrupted.
    */
   private synchronized void stopRunner() {
      if (this.runner != null) {
         this.runner = null;
      }

   }

   /**
    * On the normal path this runs after all three flags are false, so paint can only reach its
    * last branch, which draws no image.
    */
   private void releaseResources() {
      this.titleImage = null;
      this.soundPromptImage = null;
      this.frameImage = null;
      this.sprites = null;
      this.markerImage = null;
      this.markerAltImage = null;
      if (this.music != null) {
         this.music.close();
         this.music = null;
      }

   }

   public final void keyPressed(int keyCode) {
      // The yes branch sets soundPlaying; animating already starts true, so a no answer also runs
      // the animation, only without music.
      if (!splashShowing && menuShowing) {
         if (keyCode == this.okKey || keyCode == -21 || keyCode == 21) {
            soundPlaying = true;
            animating = true;
            menuShowing = false;
         }

         if (keyCode == this.cancelKey || keyCode == -22 || keyCode == 22) {
            menuShowing = false;
         }
      }

   }

   public final void keyReleased(int keyCode) {
   }

   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setClip(0, 0, this.areaWidth, this.areaHeight);
      if (splashShowing) {
         g.setColor(0);
         g.fillRect(0, 0, this.areaWidth, this.areaHeight);
         if (!menuShowing) {
            // Shift binds looser than minus, so y is (areaHeight - height) / 2.
            g.drawImage(this.titleImage, this.areaWidth >> 1, this.areaHeight - this.titleImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
         } else {
            // During the splash menuShowing is still true, so the title's bottom edge sits 56 px
            // above the bottom of the area.
            g.drawImage(this.titleImage, this.areaWidth >> 1, this.areaHeight - 56 - this.titleImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
         }
      } else if (menuShowing) {
         g.setColor(0);
         g.fillRect(0, 0, this.areaWidth, this.areaHeight);
         g.drawImage(this.titleImage, this.areaWidth >> 1, this.areaHeight - 86 - this.titleImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
         g.drawImage(this.soundPromptImage, this.areaWidth >> 1, this.areaHeight - this.soundPromptImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
         this.cachedImage = null;
      } else if (animating) {
         g.setColor(0);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // Center the 176x208 animation area on the screen.
         g.translate(this.screenWidth - 176 >> 1, this.screenHeight - 208 >> 1);
         g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
         g.setColor(0);
         g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
         g.drawImage(this.frameImage, 0, 0, 0);

         for(int seat = 0; seat < 3; ++seat) {
            // -1 marks an empty seat. Row 0 {0, 40, -1, 0, -1, 0, 120} draws sprite 0 centred at
            // (44, 140) and leaves seats 1 and 2 empty; the later values 20 and 0 put each sprite
            // at y 120 and then 100.
            if (this.frameScript[frameIndex][seat * 2] != -1) {
               int seatX = this.columnX[seat];
               // Types 3 and 4 are pinned to the left and right columns, whichever seat holds
               // them.
               if (this.frameScript[frameIndex][seat * 2] == 3) {
                  seatX = this.columnX[0];
               } else if (this.frameScript[frameIndex][seat * 2] == 4) {
                  seatX = this.columnX[2];
               }

               if (this.frameScript[frameIndex][seat * 2] == 5) {
                  // Row 5 {3, 0, 5, 1, 4, 0, 200} puts markerImage in seat 1 at x 88 + (-1) = 87
                  // with its top at y 73.
                  int[] markerOffsets = new int[3];
                  markerOffsets[1] = -1;
                  markerOffsets[2] = -1;
                  // For type 5 the value is matched against markerCodes to pick the image; it is not
                  // an offset.
                  int markerState = this.frameScript[frameIndex][seat * 2 + 1];
                  if (markerState == this.markerCodes[0]) {
                     g.drawImage(this.markerImage, seatX + markerOffsets[seat], 73, Graphics.TOP | Graphics.HCENTER);
                  } else if (markerState == this.markerCodes[1]) {
                     // For code 2 the image is sprites[5], centred on the seat at y 100 with no
                     // offset.
                     g.drawImage(this.sprites[this.frameScript[frameIndex][seat * 2]], seatX, 100, Graphics.VCENTER | Graphics.HCENTER);
                  } else if (markerState == this.markerCodes[2]) {
                     g.drawImage(this.markerAltImage, seatX + markerOffsets[seat], 72, Graphics.TOP | Graphics.HCENTER);
                  }
               } else {
                  // Otherwise the value is a vertical offset from y = 100, and the sprite is
                  // centred on that point.
                  g.drawImage(this.sprites[this.frameScript[frameIndex][seat * 2]], seatX, this.frameScript[frameIndex][seat * 2 + 1] + 100, Graphics.VCENTER | Graphics.HCENTER);
               }
            }
         }

         g.translate(-(this.screenWidth - 176) >> 1, -(this.screenHeight - 208) >> 1);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      }

   }

   public final void pointerPressed(int x, int y) {
      // The hit boxes are the 40x40 corners at the bottom of a 480x320 screen, with bounds
      // exclusive.
      if (x > 0 && x < 40 && y > 280 && y < 320) {
         this.keyPressed(-6);
      }

      if (x > 440 && x < 480 && y > 280 && y < 320) {
         this.keyPressed(-7);
      }

   }

   public final void run() {
      try {
         // serviceRepaints makes the splash paint before the 2 s sleep begins.
         if (splashShowing) {
            this.repaint();
            this.serviceRepaints();
            Thread.sleep(2000L);
            splashShowing = false;
         }

         while(true) {
            // While the prompt is up, this only repaints every 200 ms; once menuShowing is
            // cleared, it runs the animation and then breaks out.
            if (!menuShowing) {
               while(animating) {
                  // Sound is decided once, on the first frame: yes starts the player, otherwise it
                  // is closed and dropped.
                  if (frameIndex == 0) {
                     try {
                        if (soundPlaying) {
                           if (this.music != null) {
                              this.music.start();
                           }
                        } else {
                           this.music.close();
                           this.music = null;
                        }
                     } catch (Exception ignored) {
                     }
                  }

                  this.repaint();
                  this.serviceRepaints();
                  // Column 6 of the row is its time on screen.
                  Thread.sleep(this.frameScript[frameIndex][6]);
                  ++frameIndex;
                  long now;
                  if (this.lastFrameTime != 0L && (now = System.currentTimeMillis() - this.lastFrameTime) < frameDelay) {
                     Thread.sleep(frameDelay - now);
                  }

                  this.lastFrameTime = System.currentTimeMillis();
                  if (frameIndex >= this.frameScript.length) {
                     animating = false;
                  }
               }
               break;
            }

            this.repaint();
            this.serviceRepaints();
            Thread.sleep(200L);
         }
      } catch (Exception e) {
      } finally {
         // Runs after normal completion and also after any exception, including an interrupted
         // sleep, so the hand-over to the game happens either way.
         this.stopRunner();
         this.releaseResources();
         // The intro is over: the midlet shows the game.
         GameMidlet.showGame();
      }
   }
}
