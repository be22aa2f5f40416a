package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: this section advances the intro timer and paints each phase's
// sprites for the current frame.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Counts the frames elapsed in the current intro phase. It is static, so it keeps its value
     * across canvas instances, and here it is reset only when a phase changes.
     */
    public static int holdTimer=0;
    /**
     * Selects which intro phase drawScene paints, 0 to 3. Any other value paints only the black
     * clear, while holdTimer and offset keep counting.
     */
    public static int phase2=0;
    /**
     * Goes up by one every third frame and is reset together with holdTimer at each phase change.
     * Sprite motion in phases 0–2 is expressed as multiples of it.
     */
    public static int offset;
    public Image screenImage = null;
    public int step;
    
    // Intro cutscene: four phases, each played over roughly 83 frames.
    private void drawScene(Graphics g) {
            // The counter goes up before anything is drawn, so the first painted frame of a phase
            // sees holdTimer 1. A phase that switches at holdTimer>=83 therefore paints 83 frames,
            // 1 through 83.
            holdTimer+=1;
// The screen size is fixed at 480×320 here, so centerX is 240 and centerY is 160. Every position
// in the scene is computed from these.
int centerX=480/2;
int centerY=320/2;
// The whole frame is cleared to black each call because every band repaints all of its sprites
// from scratch. A sprite that a band leaves out simply vanishes for those frames.
g.setColor(0);
g.fillRect(0, 0, 480, 320);

            // This must stay after the increment. Within a phase offset equals holdTimer/3:
            // holdTimer 3 gives offset 1, and holdTimer 83 gives offset 27. Moving it above the
            // increment shifts every sprite path by one frame.
            if (holdTimer%3==0) offset+=1;
            switch (phase2) {
              case 0:
                if(holdTimer>=0&&holdTimer<3){
                  // Anchor 3 is HCENTER|VCENTER, so each sprite is centred on the given point.
                  // Here x is 269, and since offset is still 0 this matches the moving formula in
                  // the bands below.
                  g.drawImage(getImage(72), centerX+29, centerY, 3);
                } else
                if(holdTimer>=0&&holdTimer<4){
                  // The first band already takes holdTimer 0–2, so this band only ever matches
                  // holdTimer 3, the first frame where offset is 1. Every phase repeats this
                  // pattern.
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=4&&holdTimer<8){
                  // offset*5/2 multiplies before dividing, so the sprite moves 2.5 pixels per
                  // offset step, truncated. At offset 27 this is 135/2 = 67, which moves sprite 72
                  // from x 269 to 202 over the phase.
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=8&&holdTimer<12){
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=12&&holdTimer<16){
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=16&&holdTimer<20){
                  g.drawImage(getImage(73), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=20&&holdTimer<24){
                  g.drawImage(getImage(74), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=24&&holdTimer<26){
                  g.drawImage(getImage(75), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=26&&holdTimer<32){
                  g.drawImage(getImage(74), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=32&&holdTimer<36){
                  g.drawImage(getImage(73), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=36&&holdTimer<40){
                  g.drawImage(getImage(74), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=40&&holdTimer<42){
                  g.drawImage(getImage(75), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=42&&holdTimer<48){
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                  // Sprite 71 is shown only for holdTimer 42–75. x = centerX-80+3*offset runs from
                  // 202 at holdTimer 42 (offset 14) to 235 at holdTimer 75 (offset 25).
                  g.drawImage(getImage(71), centerX-80+3*offset, centerY-20, 3);
                } else
                if(holdTimer>=48&&holdTimer<52){
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(71), centerX-80+3*offset, centerY-20, 3);
                } else
                if(holdTimer>=52&&holdTimer<56){
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(71), centerX-80+3*offset, centerY-20, 3);
                } else
                if(holdTimer>=56&&holdTimer<60){
                  g.drawImage(getImage(73), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(71), centerX-80+3*offset, centerY-20, 3);
                } else
                if(holdTimer>=60&&holdTimer<64){
                  g.drawImage(getImage(74), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(71), centerX-80+3*offset, centerY-20, 3);
                } else
                if(holdTimer>=64&&holdTimer<66){
                  g.drawImage(getImage(75), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(71), centerX-80+3*offset, centerY-20, 3);
                } else
                if(holdTimer>=66&&holdTimer<72){
                  g.drawImage(getImage(73), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(71), centerX-80+3*offset, centerY-20, 3);
                } else
                if(holdTimer>=72&&holdTimer<76){
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(71), centerX-80+3*offset, centerY-20, 3);
                } else
                if(holdTimer>=76&&holdTimer<80){
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                } else
                if(holdTimer>=80&&holdTimer<84){
                  g.drawImage(getImage(72), centerX+29-offset*5/2, centerY, 3);
                }
                // This runs after the frame's sprites are drawn, so images 71–75 are released only
                // once their last drawImage has run. The next phase starts at holdTimer 0 and
                // offset 0, and its first painted frame is the next call, with holdTimer 1.
                if (holdTimer>=83) { phase2=1; holdTimer=0;offset=0;
                  releaseResource(71);
                  releaseResource(72);
                  releaseResource(73);
                  releaseResource(74);
                  releaseResource(75);
                }
                break;
              case 1:
                if(holdTimer>=0&&holdTimer<3){
                  g.drawImage(getImage(76), centerX+29, centerY, 3);
                  g.drawImage(getImage(76), centerX-40, centerY, 3);
                } else
                if(holdTimer>=0&&holdTimer<4){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                } else
                if(holdTimer>=4&&holdTimer<8){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                } else
                if(holdTimer>=8&&holdTimer<12){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                } else
                if(holdTimer>=12&&holdTimer<16){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                } else
                if(holdTimer>=16&&holdTimer<20){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                } else
                if(holdTimer>=20&&holdTimer<24){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                } else
                if(holdTimer>=24&&holdTimer<26){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                } else
                if(holdTimer>=26&&holdTimer<32){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                } else
                if(holdTimer>=32&&holdTimer<36){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  // Sprite 78 comes in from the right for holdTimer 32–75. Its x is 320-3*offset,
                  // which goes from 290 at offset 10 down to 245 at offset 25.
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=36&&holdTimer<40){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=40&&holdTimer<42){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=42&&holdTimer<48){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=48&&holdTimer<52){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=52&&holdTimer<56){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=56&&holdTimer<60){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=60&&holdTimer<64){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=64&&holdTimer<66){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=66&&holdTimer<72){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=72&&holdTimer<76){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                  g.drawImage(getImage(78), centerX+80-3*offset, centerY-20, 3);
                } else
                if(holdTimer>=76&&holdTimer<80){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                } else
                if(holdTimer>=80&&holdTimer<84){
                  g.drawImage(getImage(77), centerX+29-offset*5/2, centerY, 3);
                  g.drawImage(getImage(76), centerX-40+3*offset, centerY, 3);
                }
                // This is the same hand-off as phase 0: paint, release this phase's images, then
                // reset holdTimer and offset together.
                if (holdTimer>=83) { phase2=2; holdTimer=0;offset=0;
                  releaseResource(76);
                  releaseResource(77);
                  releaseResource(78);
                }
                break;                        
              case 2:
                if(holdTimer>=0&&holdTimer<3){
                  g.drawImage(getImage(80), centerX+10, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35, centerY, 3);
                } else
                if(holdTimer>=0&&holdTimer<4){
                  // offset/2 truncates, so sprite 80 moves one pixel every six frames, from x 250
                  // to 237 by offset 27. Sprite 79 moves right at offset*5/2, from 205 to 272.
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                } else
                if(holdTimer>=4&&holdTimer<8){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                } else
                if(holdTimer>=8&&holdTimer<12){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                } else
                if(holdTimer>=12&&holdTimer<16){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                } else
                if(holdTimer>=16&&holdTimer<20){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                } else
                if(holdTimer>=20&&holdTimer<24){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                } else
                if(holdTimer>=24&&holdTimer<26){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  // Sprite 81 is shown for holdTimer 24–71 at y 195. Its x runs from 184 at offset
                  // 8 to 229 at offset 23.
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=26&&holdTimer<32){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=32&&holdTimer<36){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=36&&holdTimer<40){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=40&&holdTimer<42){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=42&&holdTimer<48){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=48&&holdTimer<52){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=52&&holdTimer<56){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=56&&holdTimer<60){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=60&&holdTimer<64){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=64&&holdTimer<66){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=66&&holdTimer<72){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                  g.drawImage(getImage(81), centerX-80+3*offset, centerY+35, 3);
                } else
                if(holdTimer>=72&&holdTimer<76){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                } else
                if(holdTimer>=76&&holdTimer<80){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                } else
                if(holdTimer>=80&&holdTimer<84){
                  g.drawImage(getImage(80), centerX+10-offset/2, centerY+4, 3);
                  g.drawImage(getImage(79), centerX-35+offset*5/2, centerY, 3);
                }
                if (holdTimer>=83) { phase2=3; holdTimer=0;offset=0;
                  releaseResource(79);
                  releaseResource(80);
                  releaseResource(81);
                }
                break;
              case 3:
                // From here on, positions are absolute pixels and do not depend on offset, which
                // keeps counting but goes unused in this phase. Sprites 85 and 84 step toward
                // 276,110 and 211,151 over the first 26 frames and then hold there.
                if(holdTimer>=0&&holdTimer<3){
                  g.drawImage(getImage(85), 178, 206, 3);
                  g.drawImage(getImage(84), 279, 246, 3);
                } else
                if(holdTimer>=0&&holdTimer<4){
                  g.drawImage(getImage(85), 191, 193, 3);
                  g.drawImage(getImage(84), 265, 226, 3);
                } else
                if(holdTimer>=4&&holdTimer<8){
                  g.drawImage(getImage(85), 203, 181, 3);
                  g.drawImage(getImage(84), 252, 206, 3);
                } else
                if(holdTimer>=8&&holdTimer<12){
                  g.drawImage(getImage(85), 216, 168, 3);
                  g.drawImage(getImage(84), 240, 186, 3);
                } else
                if(holdTimer>=12&&holdTimer<16){
                  g.drawImage(getImage(85), 229, 156, 3);
                  g.drawImage(getImage(84), 230, 171, 3);
                } else
                if(holdTimer>=16&&holdTimer<20){
                  g.drawImage(getImage(85), 242, 146, 3);
                  g.drawImage(getImage(84), 220, 161, 3);
                } else
                if(holdTimer>=20&&holdTimer<24){
                  g.drawImage(getImage(85), 254, 134, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                } else
                if(holdTimer>=24&&holdTimer<26){
                  g.drawImage(getImage(85), 266, 121, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                } else
                if(holdTimer>=26&&holdTimer<32){
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  // The x argument goes 269, 261, 253, 245, 239 while the last argument counts 0
                  // to 4. There is one value per band from holdTimer 26 to 47, and the first band
                  // lasts 6 frames instead of 4.
                  drawSlideImage(g, getImage(87), centerX+29, 0);
                } else
                if(holdTimer>=32&&holdTimer<36){
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  drawSlideImage(g, getImage(87), centerX+21, 1);
                } else
                if(holdTimer>=36&&holdTimer<40){
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  drawSlideImage(g, getImage(87), centerX+13, 2);
                } else
                if(holdTimer>=40&&holdTimer<44){
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  drawSlideImage(g, getImage(87), centerX+5, 3);
                  g.drawImage(getImage(82), 186, 239, 3);
                } else
                if(holdTimer>=44&&holdTimer<48){
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  drawSlideImage(g, getImage(87), centerX-1, 4);
                  g.drawImage(getImage(82), 186, 239, 3);
                  // Sprite 83 slides 10 pixels left per band, from 297 at holdTimer 44 to 257 in
                  // holdTimer 60–63. After the flash it sits at 249.
                  g.drawImage(getImage(83), 297, 243, 3);
                } else
                if(holdTimer>=48&&holdTimer<52){
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  g.drawImage(getImage(82), 186, 239, 3);
                  g.drawImage(getImage(83), 287, 243, 3);
                } else
                if(holdTimer>=52&&holdTimer<56){
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  g.drawImage(getImage(82), 186, 239, 3);
                  g.drawImage(getImage(83), 277, 243, 3);
                } else
                if(holdTimer>=56&&holdTimer<60){
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  g.drawImage(getImage(82), 186, 239, 3);
                  g.drawImage(getImage(83), 267, 243, 3);
                } else
                if(holdTimer>=60&&holdTimer<64){
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  g.drawImage(getImage(82), 186, 239, 3);
                  g.drawImage(getImage(83), 257, 243, 3);
                } else
                if(holdTimer>=64&&holdTimer<66){
                  // This is a two-frame white flash (holdTimer 64–65) with no sprites. The colour
                  // need not be restored, because the clear at the top of the method sets black
                  // again on every frame.
                  g.setColor(0xffffff);
                  g.fillRect(0, 0, 480, 320);
                } else
                if(holdTimer>=66&&holdTimer<72){
                  // Image 88 is drawn first so that the other sprites in this band paint over it.
                  g.drawImage(getImage(88), centerX, centerY, 3);
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  g.drawImage(getImage(82), 186, 239, 3);
                  g.drawImage(getImage(83), 249, 243, 3);
                } else
                if(holdTimer>=72&&holdTimer<76){
                  g.drawImage(getImage(88), centerX, centerY, 3);
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  g.drawImage(getImage(82), 186, 239, 3);
                  g.drawImage(getImage(83), 249, 243, 3);
                } else
                if(holdTimer>=76&&holdTimer<80){
                  g.drawImage(getImage(88), centerX, centerY, 3);
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  g.drawImage(getImage(82), 186, 239, 3);
                  g.drawImage(getImage(83), 249, 243, 3);
                } else
                if(holdTimer>=80&&holdTimer<89){
                  g.drawImage(getImage(88), centerX, centerY, 3);
                  g.drawImage(getImage(85), 276, 110, 3);
                  g.drawImage(getImage(84), 211, 151, 3);
                  g.drawImage(getImage(82), 186, 239, 3);
                  g.drawImage(getImage(83), 249, 243, 3);
                }
                  
                // Phase 3 ends at 86 frames, not 83. This branch leaves holdTimer and phase2
                // unchanged, so any later call that reaches this case with holdTimer at 86 or more
                // runs it again.
                if (holdTimer>=86) {
                  // Images 82–88 are not released one by one as in the earlier phases. The cache
                  // is cleared as a whole before loadLevel runs.
                  clearCache();
                  loadLevel(2, 2,  false);
                }
                break;
              default:
                break;
            }
}
}
