/*
 * Shows a loading screen, then prepares either a stage or a scripted sequence when run. Each
 * constructor sets game state 21 and wraps a random tip into creditLines. It also loads three
 * loading images, sets loading true and resets loadProgress to 0. run does the work, then sets
 * loading false and loadProgress to 120.
 */
package com.cylazo.game;

import javax.microedition.lcdui.Image;

final class LoadTask implements Runnable {
   final GameCanvas game;
   int stageIndex;
   public Thread thread;

   /**
    * stageIndex goes to setScene in run, and nextMode is stored as modeAfterLoad.
    */
   public LoadTask(GameCanvas game, int stageIndex, int nextMode, boolean loadingHidden) {
      this.game = game;
      this.game.setState(21);
      // Calling serviceRepaints right after setState lets state 21 paint before the images below
      // load.
      this.game.serviceRepaints();
      this.game.creditLines = TextPages.wrapText(this.game.tips[GameCanvas.randomRange(0, this.game.tips.length - 1)], 470, GameCanvas.font, 'n');
      this.game.loadingImages = new Image[3];

      for(int idx = 0; idx < this.game.loadingImages.length; ++idx) {
         if (idx == 0) {
            // Slot 0 holds bg.png, and slots 1 and 2 hold load1.png and load2.png.
            this.game.loadingImages[idx] = GameCanvas.loadImage("bg.png");
         } else {
            this.game.loadingImages[idx] = GameCanvas.loadImage("load" + idx + ".png");
         }
      }

      this.stageIndex = stageIndex;
      this.game.loading = true;
      this.game.modeAfterLoad = nextMode;
      this.game.loadingHidden = loadingHidden;
      this.game.loadProgress = 0;
   }

   public LoadTask(GameCanvas game, String pendingText, boolean loadingHidden) {
      this.game = game;
      this.game.setState(21);
      this.game.serviceRepaints();
      this.game.creditLines = TextPages.wrapText(this.game.tips[GameCanvas.randomRange(0, this.game.tips.length - 1)], 470, GameCanvas.font, 'n');
      this.game.loadingImages = new Image[3];

      for(int idx = 0; idx < this.game.loadingImages.length; ++idx) {
         if (idx == 0) {
            this.game.loadingImages[idx] = GameCanvas.loadImage("bg.png");
         } else {
            this.game.loadingImages[idx] = GameCanvas.loadImage("load" + idx + ".png");
         }
      }

      this.game.pendingText = pendingText;
      // run treats -1 as the script path, so a stage constructor given -1 would take that path
      // too.
      this.stageIndex = -1;
      this.game.loading = true;
      this.game.modeAfterLoad = 3;
      this.game.loadingHidden = loadingHidden;
      this.game.loadProgress = 0;
   }

   public final void run() {
      try {
         Thread.sleep(30L);
      } catch (Exception e) {
      }

      if (this.stageIndex != -1) {
         this.game.setScene(this.stageIndex);
      } else {
         GameCanvas.scriptPhase = 5;
         this.game.startScript(this.game.parseScript(this.game.pendingText));

         // The loop steps only while scriptPhase differs from the 5 set above. The script must move it
         // away from 5 for any step to run, and back to 5 to end.
         for(this.game.setPhase(3); GameCanvas.scriptPhase != 5; this.game.serviceRepaints()) {
            this.game.advanceScript();
         }
      }

      this.game.loading = false;
      // Both paths end at loadProgress 120.
      this.game.loadProgress = 120;
   }
}
