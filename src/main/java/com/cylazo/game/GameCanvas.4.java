package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Game screen: a MIDP Canvas that also runs as a Runnable. cameraY and paused are static, so every
 * instance shares them.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public byte actionCounter;
    public boolean endPending;
    public int cooldown;
    public int hitTimer;
    public Player musicFirst;
    public Player musicSecond;
    boolean moved;
    public int count;
    public int primaryIndex = 0;
    public int secondaryIndex = 0;
    public String infoText;
    public String hintText;
    public String statusText;
    /**
     * Level handed to VolumeControl.setLevel before music starts; MMAPI levels run from 0 to 100.
     */
    public int volume;

    // Moves a sprite into a new state and sets up its motion and animation for that state.
    private void changeState(Sprite sprite, Sprite attacker, short code) {
        // pixelOffsetX holds the sprite's current state code. Asking for the state it is already
        // in does nothing, except code 16, which is re-entered while flippedX is set.
        if (sprite.pixelOffsetX == code && (sprite.pixelOffsetX != 16 || !sprite.flippedX)) return;
        // Keep the outgoing code in pixelOffsetY before overwriting pixelOffsetX, so the previous
        // state stays readable after the switch.
        sprite.pixelOffsetY = sprite.pixelOffsetX;
        sprite.pixelOffsetX = code;
        // pivotX restarts at 0 on every accepted transition.
        sprite.pivotX = 0;
        // Dispatch on spriteId. A state code can mean different things for different sprite kinds,
        // so each kind has its own table or handler.
        stateSwitch: switch (sprite.spriteId) {
            case 0:
            case 27:
                // For spriteId 0 and 27, any accepted transition clears actionCounter.
                actionCounter = 0;
                switch (code) {
                    case 0:
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        setFrame(sprite, 0, sprite.getLayerMode(), true);
                        break;
                    case 1:
                        // Layer mode holds direction: 1 is left and 2 is right on X, bit 4 is
                        // negative Z and bit 8 is positive Z. Only an exact 1 or 2 sets X here, so
                        // a combined mode such as 6 gets only its Z speed.
                        if (sprite.getLayerMode() == 2) {
                            sprite.velocityX = 4;
                        } else if (sprite.getLayerMode() == 1) {
                            sprite.velocityX = -4;
                        } else if ((sprite.getLayerMode() & 4) != 0) {
                            sprite.velocityZ = -2;
                        } else if ((sprite.getLayerMode() & 8) != 0) {
                            sprite.velocityZ = 2;
                        }
                        setFrame(sprite, 2, sprite.getLayerMode(), false);
                        break;
                    case 2:
                        // Only a pure left or right mode sets speed here. Combined modes keep the
                        // velocities they already had.
                        if (sprite.getLayerMode() == 2) {
                            sprite.velocityX = 8;
                            sprite.velocityZ = 0;
                        } else if (sprite.getLayerMode() == 1) {
                            sprite.velocityX = -8;
                            sprite.velocityZ = 0;
                        }
                        setFrame(sprite, 3, sprite.getLayerMode(), false);
                        break;
                    case 4:
                    case 5:
                        // In this step frame and animTick are compared with posX and posZ, so they
                        // act as a target point to head for. For example, frame 100 against posX
                        // 50 and animTick 20 against posZ 30 gives mode 2|4 = 6 with speeds (4,
                        // -2).
                        if (sprite.frame > sprite.posX) {
                            sprite.setLayerMode(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setLayerMode(1);
                            sprite.velocityX = -4;
                        }
                        if (sprite.animTick > sprite.posZ) {
                            sprite.setLayerMode(sprite.getLayerMode() | 8);
                            sprite.velocityZ = 2;
                        } else {
                            sprite.setLayerMode(sprite.getLayerMode() | 4);
                            sprite.velocityZ = -2;
                        }
                        // pixelOffsetX already holds the new code here, so this tests the state
                        // being entered. Code 5 doubles the X speed and uses action 3 instead of
                        // 2.
                        if (sprite.pixelOffsetX == 5) {
                            // Doubling keeps the sign: 4 becomes 8 and -4 becomes -8.
                            sprite.velocityX <<= 1;
                            setFrame(sprite, 3, sprite.getLayerMode(), true);
                            break;
                        }
                        setFrame(sprite, 2, sprite.getLayerMode(), true);
                        break;
                    case 7:
                        if (sprite.getLayerMode() == 2) {
                            sprite.velocityX = 14;
                        } else if (sprite.getLayerMode() == 1) {
                            sprite.velocityX = -14;
                        }
                        setFrame(sprite, 5, sprite.getLayerMode(), false);
                        break;
                    case 9:
                        setFrame(sprite, 27, sprite.getLayerMode(), true);
                        System.out.println("**SPT_FREE_KNEEL-----------------------------------------------");
                        break;
                    case 17:
                        if (sprite.getLayerMode() == 2) {
                            sprite.velocityX = 8;
                            sprite.velocityZ = 0;
                        } else if (sprite.getLayerMode() == 1) {
                            sprite.velocityX = -8;
                            sprite.velocityZ = 0;
                        }
                        setFrame(sprite, 36, sprite.getLayerMode(), false);
                        break;
                    case 18:
                        setFrame(sprite, 41, sprite.getLayerMode(), true);
                        break;
                    case 256:
                        setFrame(sprite, 6, sprite.getLayerMode(), true);
                        break;
                    case 257:
                        // Only a pure left or right mode launches the sprite. Any other mode still
                        // gets action 7, with no launch.
                        switch (sprite.getLayerMode()) {
                            case 1:
                                setVelocity(sprite, -8, 0, -20, 3);
                                break;
                            case 2:
                                setVelocity(sprite, 8, 0, -20, 3);
                                break;
                            default:
                                break;
                        }
                        setFrame(sprite, 7, sprite.getLayerMode(), true);
                        break;
                    case 258:
                        sprite.accelY = 3;
                        setFrame(sprite, 8, sprite.getLayerMode(), true);
                        break;
                    case 259:
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        // While flipped is set, the first sprite in spriteList whose parent is the
                        // player is detached, and flipped and alive are cleared on this sprite.
                        if (sprite.flipped) {
                            // Release the sprite that is attached to the player
                            Sprite focus = null;
                            // The search starts at index 1, so the first entry of spriteList is
                            // never detached.
                            for (int index = 1; index < spriteList.size(); index++) {
                                Sprite candidate = getActor(index);
                                if (candidate.parent == player) {
                                    focus = candidate;
                                    break;
                                }
                            }
                            focus.parent = null;
                            sprite.flipped = false;
                            sprite.alive = false;
                        }
                        setFrame(sprite, 10, sprite.getLayerMode(), true);
                        break;
                    case 512:
                        // moved picks which music player starts: music4Player when set, musicSecond
                        // otherwise.
                        if (moved) {
                            // The last VolumeControl the player exposes gets the level before
                            // start, so playback begins at the chosen volume. Any media exception
                            // is swallowed so the state change still completes.
                            try {
                                Control[] controls = music4Player.getControls();
                                for (int ci = 0; ci < controls.length; ci++) {
                                    if (controls[ci] instanceof VolumeControl) {
                                        volumeControl = (VolumeControl) controls[ci];
                                    }
                                }
                                volumeControl.setLevel(volume);
                                music4Player.start();
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                Control[] controls = musicSecond.getControls();
                                for (int ci = 0; ci < controls.length; ci++) {
                                    if (controls[ci] instanceof VolumeControl) {
                                        volumeControl = (VolumeControl) controls[ci];
                                    }
                                }
                                volumeControl.setLevel(volume);
                                musicSecond.start();
                            } catch (Exception e) {
                            }
                        }
                        setFrame(sprite, 15, sprite.getLayerMode(), true);
                        break;
                    case 513:
                        setFrame(sprite, 16, sprite.getLayerMode(), true);
                        break;
                    case 514:
                        setFrame(sprite, 17, sprite.getLayerMode(), true);
                        break;
                    case 515:
                        setFrame(sprite, 18, sprite.getLayerMode(), true);
                        break;
                    case 516:
                        setFrame(sprite, 19, sprite.getLayerMode(), true);
                        break;
                    case 517:
                        markCell(1, 5);
                        updateSpriteFlags(false);
                        setFrame(sprite, 31, sprite.getLayerMode(), true);
                        break;
                    case 518:
                        // In bossMode this state keeps the current X speed. Otherwise the sprite
                        // moves 5 toward its facing side.
                        if (!bossMode) {
                            if ((sprite.getLayerMode() & 2) != 0) {
                                sprite.velocityX = 5;
                            } else {
                                sprite.velocityX = -5;
                            }
                        }
                        markCell(2, 5);
                        updateSpriteFlags(false);
                        setFrame(sprite, 32, sprite.getLayerMode(), true);
                        // musicFirst is started after the action is set. A media failure is
                        // swallowed here too.
                        try {
                            Control[] controls = musicFirst.getControls();
                            for (int ci = 0; ci < controls.length; ci++) {
                                if (controls[ci] instanceof VolumeControl) {
                                    volumeControl = (VolumeControl) controls[ci];
                                }
                            }
                            volumeControl.setLevel(volume);
                            musicFirst.start();
                        } catch (Exception e) {
                        }
                        break;
                    case 520:
                        // Music choice: with gameMode 17, spriteId 0 outside bossMode, or any
                        // sprite but 27 inside it, gets the main track. With other modes, only a
                        // non-27 sprite in bossMode gets it. Everything else gets the alternate
                        // track.
                        if (gameMode == 17) {
                            if (bossMode && sprite.spriteId != 27 || !bossMode && sprite.spriteId == 0) {
                                startMainMusic();
                            } else {
                                startMusic2();
                            }
                        } else if (bossMode && sprite.spriteId != 27) {
                            startMainMusic();
                        } else {
                            startMusic2();
                        }
                        // The sprite is reset before the flags are refreshed and action 35 is set.
                        resetSprite(sprite);
                        updateSpriteFlags(true);
                        setFrame(sprite, 35, sprite.getLayerMode(), true);
                        break;
                    case 521:
                        // Same selection as code 520, with startMusic1 and startMusic3 in place of
                        // the main and alternate tracks.
                        if (gameMode == 17) {
                            if (bossMode && sprite.spriteId != 27 || !bossMode && sprite.spriteId == 0) {
                                startMusic1();
                            } else {
                                startMusic3();
                            }
                        } else if (bossMode && sprite.spriteId != 27) {
                            startMusic1();
                        } else {
                            startMusic3();
                        }
                        resetSprite(sprite);
                        updateSpriteFlags(true);
                        setFrame(sprite, 35, sprite.getLayerMode(), true);
                        break;
                    case 529:
                        // This clears baseFrame and comboTimer on the player field, whichever of the
                        // two sprite kinds is entering the state.
                        player.baseFrame = 0;
                        comboTimer = 0;
                        // The knockback hop starts at 12 upward with accelY 4 pulling back, and
                        // goes 10 toward the facing side.
                        sprite.velocityY = -12;
                        sprite.accelY = 4;
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.velocityX = 10;
                        } else {
                            sprite.velocityX = -10;
                        }
                        // Probe the tile path from the current position to one step ahead. If it
                        // reaches a hostile tile, the X push is cancelled so the sprite does not
                        // slide into it.
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setFrame(sprite, 4, sprite.getLayerMode(), true);
                        break;
                    case 530:
                        player.baseFrame = 0;
                        comboTimer = 0;
                        setFrame(sprite, 11, sprite.getLayerMode(), true);
                        break;
                    case 531:
                        setFrame(sprite, 13, sprite.getLayerMode(), true);
                        break;
                    case 532:
                        setFrame(sprite, 14, sprite.getLayerMode(), true);
                        break;
                    case 546:
                        sprite.velocityX = 10;
                        if ((sprite.getLayerMode() & 2) == 0) {
                            sprite.velocityX = -10;
                        }
                        sprite.velocityY = 0;
                        setFrame(sprite, 33, sprite.getLayerMode(), true);
                        break;
                    case 551:
                        sprite.velocityX = 5;
                        if ((sprite.getLayerMode() & 2) == 0) {
                            sprite.velocityX = -5;
                        }
                        sprite.velocityY = 0;
                        setFrame(sprite, 36, sprite.getLayerMode(), true);
                        break;
                    case 768:
                    case 769:
                        // With no attacker, facing and damage are skipped and only action 22 is
                        // set.
                        if (attacker != null) {
                            // Turn to face the attacker: an attacker facing right (bit 2) leaves
                            // this sprite facing left (mode 1).
                            if ((attacker.getLayerMode() & 2) != 0) {
                                sprite.setLayerMode(1);
                            } else {
                                sprite.setLayerMode(2);
                            }
                            // When applyDamage returns true, the handling ends without action 22
                            // being set, but the new state code is already recorded.
                            if (applyDamage(sprite, attacker)) {
                                break;
                            }
                            attackTarget(attacker, sprite);
                            if (attacker.spriteId != 6 && (attacker.spriteId == 2 || attacker.spriteId == 3)) {
                                placeHudSprite(sprite, true);
                            } else {
                                placeHudSprite(sprite, true);
                            }
                        }
                        setFrame(sprite, 22, sprite.getLayerMode(), true);
                        break;
                    case 770:
                    case 771:
                        // The attacker is dereferenced here, so codes 770 and 771 need a non-null
                        // attacker for this sprite kind.
                        sprite.setLayerMode(attacker.getLayerMode());
                        sprite.velocityZ = 0;
                        sprite.accelY = 3;
                        sprite.velocityY = -13;
                        // Face back toward the attacker while being pushed along the attacker's
                        // facing. For example, attacker mode 2 leaves this sprite at mode 1 with
                        // velocityX 8.
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                            sprite.velocityX = 8;
                        } else if ((sprite.getLayerMode() & 1) != 0) {
                            sprite.setLayerMode(2);
                            sprite.velocityX = -8;
                        }
                        // Velocities are already set before damage is checked. Action 24 and the
                        // HUD sprite are applied only when applyDamage returns false.
                        if (!applyDamage(sprite, attacker)) {
                            // The current cell is tested as well as the path, so a sprite standing
                            // in a hostile cell gets no horizontal push.
                            if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                    + sprite.velocityZ)) || isOne(tileFlagsAt(sprite.posX, sprite.posZ))) {
                                sprite.velocityX = 0;
                            }
                            setFrame(sprite, 24, sprite.getLayerMode(), true);
                            if (attacker.spriteId != 3 && attacker.spriteId != 2) {
                                placeHudSprite(sprite, true);
                            } else {
                                placeHudSprite(sprite, true);
                            }
                        }
                        break;
                    case 772:
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        // Keep the current horizontal direction at a fixed speed of 4. A velocityX
                        // of 0 counts as moving left and becomes -4.
                        if (sprite.velocityX > 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ)) || isOne(tileFlagsAt(sprite.posX, sprite.posZ))) {
                            sprite.velocityX = 0;
                        }
                        setFrame(sprite, 25, sprite.getLayerMode(), true);
                        break;
                    case 773:
                        // Like code 770, this needs a non-null attacker. posZ is also snapped to
                        // the second value of getPositionPair(posX, 15), and the upward launch is
                        // stronger: 15 against accelY 4.
                        sprite.setLayerMode(attacker.getLayerMode());
                        sprite.velocityZ = 0;
                        sprite.accelY = 4;
                        sprite.posZ = getPositionPair(sprite.posX, 15)[1];
                        sprite.velocityY = -15;
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                            sprite.velocityX = 8;
                        } else if ((sprite.getLayerMode() & 1) != 0) {
                            sprite.setLayerMode(2);
                            sprite.velocityX = -8;
                        }
                        setFrame(sprite, 24, sprite.getLayerMode(), true);
                        if (attacker.spriteId != 3 && attacker.spriteId != 2) {
                            placeHudSprite(sprite, true);
                        } else {
                            placeHudSprite(sprite, true);
                        }
                        break;
                    case 1024:
                        setFrame(sprite, 28, sprite.getLayerMode(), true);
                        break;
                    case 1280:
                        setFrame(sprite, 12, sprite.getLayerMode(), true);
                        break;
                    case 2048:
                        // Starts a 50-tick countdown with shooting set.
                        shootTimer = 50;
                        shooting = true;
                        setFrame(sprite, 27, sprite.getLayerMode(), true);
                        break;
                    // Spends one speed, refills health from scaleY and moves posY to viewY. It
                    // then re-enters through state 258, which sets accelY 3 and action 8.
                    case 2816:
                        shootTimer = 50;
                        shooting = true;
                        sprite.speed -= 1;
                        sprite.health = sprite.scaleY;
                        sprite.posY = viewY + 0;
                        // The nested call runs the early-return check and bookkeeping again.
                        // Afterwards pixelOffsetY holds 2816 and pixelOffsetX holds 258.
                        changeState(sprite, null, (short) 258);
                        // This is set after the nested call so it overrides anything that call
                        // changed.
                        sprite.velocityX = 0;
                        break;
                    case 3840:
                        setFrame(sprite, 29, sprite.getLayerMode(), true);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                applyEffect(sprite, attacker, code);
                break;
            case 2:
                switch (code) {
                    case 0:
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        // Drop the Z bits and keep only the pure left or right mode. A mode with
                        // bit 2 becomes 2, and anything else becomes 1.
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(2);
                        } else {
                            sprite.setLayerMode(1);
                        }
                        setFrame(sprite, 0, sprite.getLayerMode(), true);
                        break;
                    case 1:
                        // Combined modes 5, 6, 9 and 10 pair an X of ±4 with a second value of ±2.
                        // Modes with no case launch nothing, but action 1 is still set.
                        switch (sprite.getLayerMode()) {
                            case 1:
                                setVelocity(sprite, -4, 0, 0, 0);
                                break;
                            case 2:
                                setVelocity(sprite, 4, 0, 0, 0);
                                break;
                            case 4:
                                setVelocity(sprite, 0, 2, 0, 0);
                                break;
                            case 5:
                                setVelocity(sprite, -4, -2, 0, 0);
                                break;
                            case 6:
                                setVelocity(sprite, 4, -2, 0, 0);
                                break;
                            case 8:
                                setVelocity(sprite, 0, 2, 0, 0);
                                break;
                            case 9:
                                setVelocity(sprite, -4, 2, 0, 0);
                                break;
                            case 10:
                                setVelocity(sprite, 4, 2, 0, 0);
                                break;
                            default:
                                break;
                        }
                        setFrame(sprite, 1, sprite.getLayerMode(), false);
                        break;
                    case 2:
                        // The X and Z bits are tested separately, so mode 6 gives velocityX 6 and
                        // velocityZ -3. An axis whose bits are both clear keeps its speed.
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.velocityX = 6;
                        } else if ((sprite.getLayerMode() & 1) != 0) {
                            sprite.velocityX = -6;
                        }
                        if ((sprite.getLayerMode() & 4) != 0) {
                            sprite.velocityZ = -3;
                        } else if ((sprite.getLayerMode() & 8) != 0) {
                            sprite.velocityZ = 3;
                        }
                        setFrame(sprite, 1, sprite.getLayerMode(), false);
                        break;
                    case 4:
                    case 5:
                        if (sprite.frame > sprite.posX) {
                            sprite.setLayerMode(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setLayerMode(1);
                            sprite.velocityX = -4;
                        }
                        if (sprite.animTick > sprite.posZ) {
                            sprite.setLayerMode(sprite.getLayerMode() | 8);
                            sprite.velocityZ = 2;
                        } else {
                            sprite.setLayerMode(sprite.getLayerMode() | 4);
                            sprite.velocityZ = -2;
                        }
                        // For this sprite kind, code 5 only doubles the X speed. Both codes use
                        // action 1.
                        if (sprite.pixelOffsetX == 5) {
                            sprite.velocityX <<= 1;
                            setFrame(sprite, 1, sprite.getLayerMode(), true);
                        } else {
                            setFrame(sprite, 1, sprite.getLayerMode(), true);
                        }
                        break;
                    case 6:
                        setFrame(sprite, 1, sprite.getLayerMode(), true);
                        break;
                    case 16:
                        if (!applyDamage(sprite, attacker)) {
                            setFrame(sprite, 14, sprite.getLayerMode(), true);
                            placeHudSprite(sprite, true);
                        }
                        break;
                    // Code 512 only records the state, with no motion or action change.
                    case 512:
                        break;
                    case 517:
                        setFrame(sprite, 15, sprite.getLayerMode(), true);
                        break;
                    case 533: {
                        // The point from getPositionPair(38, 8) is stored in frame and animTick as
                        // the target, and the sprite heads left at 8.
                        int[] pair = getPositionPair(38, 8);
                        sprite.frame = pair[0];
                        sprite.animTick = pair[1];
                        sprite.velocityX = -8;
                        sprite.setLayerMode(1);
                        setFrame(sprite, 2, sprite.getLayerMode(), true);
                        break;
                    }
                    case 545:
                        setFrame(sprite, 16, sprite.getLayerMode(), true);
                        break;
                    case 768:
                        // Needs a non-null attacker. Only a spriteId 0 attacker facing right turns
                        // this sprite to mode 1. Any other attacker leaves it at mode 2.
                        if (attacker.spriteId == 0 && (attacker.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                        } else {
                            sprite.setLayerMode(2);
                        }
                        if (!applyDamage(sprite, attacker)) {
                            attackTarget(attacker, sprite);
                            setFrame(sprite, 4, sprite.getLayerMode(), true);
                            placeHudSprite(sprite, false);
                        }
                        break;
                    case 769:
                        if (attacker.spriteId == 0 && (attacker.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                        } else {
                            sprite.setLayerMode(2);
                        }
                        if (!applyDamage(sprite, attacker)) {
                            attackTarget(attacker, sprite);
                            // moveActor runs before the new action and HUD sprite are applied.
                            moveActor(sprite);
                            setFrame(sprite, 3, sprite.getLayerMode(), true);
                            placeHudSprite(sprite, true);
                        }
                        break;
                    case 770:
                    case 771:
                        // With an attacker, the sprite copies its mode, so the flip below sends it
                        // along the attacker's facing. With no attacker and no damage check, the
                        // mode is bit-complemented instead. ~2 is -3, which has bit 1 set and bit
                        // 2 clear, so it ends at mode 2 with velocityX -8. ~1 is -2, which ends at
                        // mode 1 with velocityX 8.
                        if (attacker != null) {
                            sprite.setLayerMode(attacker.getLayerMode());
                            if (applyDamage(sprite, attacker)) {
                                break;
                            }
                            placeHudSprite(sprite, false);
                        } else {
                            sprite.setLayerMode(~sprite.getLayerMode());
                        }
                        sprite.velocityZ = 0;
                        sprite.accelY = 3;
                        sprite.velocityY = -13;
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                            sprite.velocityX = 8;
                        } else if ((sprite.getLayerMode() & 1) != 0) {
                            sprite.setLayerMode(2);
                            sprite.velocityX = -8;
                        }
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ)) || isOne(tileFlagsAt(sprite.posX, sprite.posZ))) {
                            sprite.velocityX = 0;
                        }
                        // Code 771 uses action 6 and code 770 uses action 5. The motion is the
                        // same for both.
                        if (code == 771) {
                            setFrame(sprite, 6, sprite.getLayerMode(), true);
                        } else {
                            setFrame(sprite, 5, sprite.getLayerMode(), true);
                        }
                        break;
                    case 772:
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        if (sprite.velocityX > 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setFrame(sprite, 11, sprite.getLayerMode(), true);
                        break;
                    // Attach in front of the player: 6 above the player's posY, at the same Z,
                    // half this sprite's width to the player's facing side, and turned back toward
                    // the player. For example, a right-facing player at posX 100 with width 20
                    // puts this sprite at 110 in mode 1.
                    case 1536:
                        sprite.velocityX = 0;
                        sprite.velocityZ = 0;
                        sprite.posY = player.posY - 6;
                        sprite.posZ = player.posZ;
                        if ((player.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                            sprite.posX = player.posX + (sprite.width >> 1);
                        } else {
                            sprite.setLayerMode(2);
                            sprite.posX = player.posX - (sprite.width >> 1);
                        }
                        setFrame(sprite, 7, sprite.getLayerMode(), true);
                        break;
                    case 1537:
                        // Turn the same way as the player and drift away at 4, starting from the
                        // player's X and 12 higher than before.
                        if ((player.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setLayerMode(1);
                            sprite.velocityX = -4;
                        }
                        sprite.posX = player.posX;
                        sprite.posY -= 12;
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setFrame(sprite, 9, sprite.getLayerMode(), true);
                        break;
                    // Thrown: the horizontal speed of 14 follows the player's facing, not this
                    // sprite's mode. accelY 6 pulls a -10 launch back quickly.
                    case 1538:
                        sprite.accelY = 6;
                        sprite.velocityY = -10;
                        if ((player.getLayerMode() & 2) != 0) {
                            sprite.velocityX = 14;
                        } else {
                            sprite.velocityX = -14;
                        }
                        // The throw velocities stay set even when applyDamage returns true. Only
                        // the action is skipped.
                        if (!applyDamage(sprite, attacker)) {
                            setFrame(sprite, 10, sprite.getLayerMode(), true);
                        }
                        break;
                    case 1539:
                        // The cell is marked before the hop velocities are set.
                        markCell(5, 1);
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setFrame(sprite, 11, sprite.getLayerMode(), true);
                        break;
                    case 1542:
                        setFrame(sprite, 8, sprite.getLayerMode(), true);
                        placeHudSprite(sprite, false);
                        // The action and HUD sprite always apply, but damage is dealt only while
                        // phase is below 3.
                        if (phase < 3) {
                            applyDamage(sprite, attacker);
                        }
                        break;
                    case 1792:
                        setFrame(sprite, 11, sprite.getLayerMode(), true);
                        break;
                    case 2048:
                        setFrame(sprite, 12, sprite.getLayerMode(), true);
                        break;
                    case 3840:
                        // rowCounts may be null. Otherwise each entry is played through spawnEffect
                        // before the final action.
                        if (sprite.rowCounts != null) {
                            for (int index = 0; index < sprite.rowCounts.length; index++) {
                                spawnEffect(sprite, sprite.rowCounts[index]);
                            }
                        }
                        setFrame(sprite, 13, sprite.getLayerMode(), true);
                        break;
                    default:
                        setFrame(sprite, 0, sprite.getLayerMode(), true);
                        break;
                }
                break;
            case 3:
            case 6:
                applyStateChange(sprite, attacker, code);
                break;
            case 4:
                applyStateChange(sprite, attacker, code);
                break;
            case 5:
                applyStateChange(sprite, attacker, code);
                break;
            case 8:
                changeState(sprite, attacker, (int) code);
                break;
            case 9:
                applyEffect(sprite, attacker, code);
                break;
            case 10:
                applyAction(sprite, attacker, code);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Shared table for spriteId 11 to 16. Every case except 3842 and 3843 leaves
                // through break stateSwitch. A plain break reaches the common setFrame after this
                // switch.
                switch (code) {
                    case 0:
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(2);
                        } else {
                            sprite.setLayerMode(1);
                        }
                        setFrame(sprite, 0, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 1:
                    case 2:
                        switch (sprite.getLayerMode()) {
                            case 1:
                                setVelocity(sprite, -4, 0, 0, 0);
                                break;
                            case 2:
                                setVelocity(sprite, 4, 0, 0, 0);
                                break;
                            case 4:
                                setVelocity(sprite, 0, 2, 0, 0);
                                break;
                            case 5:
                                setVelocity(sprite, -4, -2, 0, 0);
                                break;
                            case 6:
                                setVelocity(sprite, 4, -2, 0, 0);
                                break;
                            case 8:
                                setVelocity(sprite, 0, 2, 0, 0);
                                break;
                            case 9:
                                setVelocity(sprite, -4, 2, 0, 0);
                                break;
                            case 10:
                                setVelocity(sprite, 4, 2, 0, 0);
                                break;
                            default:
                                break;
                        }
                        setFrame(sprite, 1, sprite.getLayerMode(), false);
                        break stateSwitch;
                    case 4:
                    case 5:
                        if (sprite.frame > sprite.posX) {
                            sprite.setLayerMode(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setLayerMode(1);
                            sprite.velocityX = -4;
                        }
                        if (sprite.animTick > sprite.posZ) {
                            sprite.setLayerMode(sprite.getLayerMode() | 8);
                            sprite.velocityZ = 2;
                        } else {
                            sprite.setLayerMode(sprite.getLayerMode() | 4);
                            sprite.velocityZ = -2;
                        }
                        if (sprite.pixelOffsetX == 5) {
                            sprite.velocityX <<= 1;
                            setFrame(sprite, 2, sprite.getLayerMode(), true);
                            break stateSwitch;
                        }
                        setFrame(sprite, 1, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 6:
                        setFrame(sprite, 1, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 8:
                        setFrame(sprite, 26, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 9:
                        setFrame(sprite, 27, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 16:
                        if (!applyDamage(sprite, attacker)) {
                            setFrame(sprite, 14, sprite.getLayerMode(), true);
                            placeHudSprite(sprite, true);
                        }
                        break stateSwitch;
                    case 18:
                        setFrame(sprite, 31, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 19:
                        setFrame(sprite, 30, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 512:
                        setFrame(sprite, 4, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 517:
                        setFrame(sprite, 19, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 518:
                        setFrame(sprite, 22, sprite.getLayerMode(), true);
                        // Only spriteId 13 gets a speed here. Modes 2, 6 and 10 (bit 2 set with no
                        // Z bit, bit 4 or bit 8) go +10, and every other mode goes -10.
                        if (sprite.spriteId == 13) {
                            sprite.velocityX = sprite.getLayerMode() != 2 && sprite.getLayerMode() != 6
                                    && sprite.getLayerMode() != 10 ? -10 : 10;
                        }
                        break stateSwitch;
                    case 519:
                        setFrame(sprite, 24, sprite.getLayerMode(), true);
                        // Same rule as code 518, but for spriteId 12.
                        if (sprite.spriteId == 12) {
                            sprite.velocityX = sprite.getLayerMode() != 2 && sprite.getLayerMode() != 6
                                    && sprite.getLayerMode() != 10 ? -10 : 10;
                        }
                        break stateSwitch;
                    case 520:
                        setFrame(sprite, 18, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 521:
                        if (sprite.spriteId != 11 && sprite.spriteId != 13 && sprite.spriteId != 14
                                && sprite.spriteId != 15 && sprite.spriteId != 16 && sprite.spriteId != 12) {
                            setFrame(sprite, 19, sprite.getLayerMode(), true);
                            break stateSwitch;
                        }
                        setFrame(sprite, 21, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 528:
                        setFrame(sprite, 25, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 531:
                        setFrame(sprite, 2, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 533: {
                        // Same target set-up as the spriteId 2 table, but moving at -12, and cell
                        // (2, 1) is marked.
                        int[] pair = getPositionPair(38, 8);
                        sprite.frame = pair[0];
                        sprite.animTick = pair[1];
                        sprite.velocityX = -12;
                        sprite.setLayerMode(1);
                        setFrame(sprite, 2, sprite.getLayerMode(), true);
                        markCell(2, 1);
                        break stateSwitch;
                    }
                    case 534:
                        // Forced knock to the left: mode 1, velocityX -9, a -13 launch under
                        // accelY 3, and posZ snapped from getPositionPair. The action is set with
                        // a literal mode of 1.
                        sprite.setLayerMode(1);
                        sprite.velocityZ = 0;
                        sprite.accelY = 3;
                        sprite.posZ = getPositionPair(sprite.posX, 15)[1];
                        sprite.velocityY = -13;
                        sprite.velocityX = -9;
                        setFrame(sprite, 1, 1, true);
                        break stateSwitch;
                    case 545:
                        sprite.velocityX = 0;
                        markCell(2, 2);
                        setFrame(sprite, 20, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 546:
                        // spriteId 11 and 16 charge at ±10 by facing and mark cell (2, 1).
                        // spriteId 13 stops and is launched with zero speed. Others only get
                        // action 23.
                        if (sprite.spriteId != 11 && sprite.spriteId != 16) {
                            if (sprite.spriteId == 13) {
                                sprite.velocityY = 0;
                                sprite.velocityX = 0;
                                setVelocity(sprite, sprite.velocityX, 0, 0, 0);
                            }
                        } else {
                            sprite.velocityX = sprite.getLayerMode() != 2 && sprite.getLayerMode() != 6
                                    && sprite.getLayerMode() != 10 ? -10 : 10;
                            setVelocity(sprite, sprite.velocityX, 0, 0, 0);
                            markCell(2, 1);
                        }
                        setFrame(sprite, 23, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 768:
                        // Needs a non-null attacker, with the same facing rule as the spriteId 2
                        // table.
                        if (attacker.spriteId == 0 && (attacker.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                        } else {
                            sprite.setLayerMode(2);
                        }
                        if (!applyDamage(sprite, attacker)) {
                            attackTarget(attacker, sprite);
                            setFrame(sprite, 7, sprite.getLayerMode(), true);
                            placeHudSprite(sprite, false);
                        }
                        break stateSwitch;
                    case 769:
                        // Facing and damage come from the player, not the attacker, so this code
                        // works with a null attacker.
                        if ((player.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                        } else {
                            sprite.setLayerMode(2);
                        }
                        if (!applyDamage(sprite, player)) {
                            attackTarget(player, sprite);
                            moveActor(sprite);
                            setFrame(sprite, 6, sprite.getLayerMode(), true);
                            placeHudSprite(sprite, true);
                        }
                        break stateSwitch;
                    case 770:
                    case 771:
                        // Same attacker and complement handling as codes 770 and 771 in the
                        // spriteId 2 table. Only the action numbers differ.
                        if (attacker != null) {
                            sprite.setLayerMode(attacker.getLayerMode());
                            if (applyDamage(sprite, attacker)) {
                                break stateSwitch;
                            }
                            placeHudSprite(sprite, false);
                        } else {
                            sprite.setLayerMode(~sprite.getLayerMode());
                        }
                        sprite.velocityZ = 0;
                        sprite.accelY = 3;
                        sprite.velocityY = -13;
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                            sprite.velocityX = 8;
                        } else if ((sprite.getLayerMode() & 1) != 0) {
                            sprite.setLayerMode(2);
                            sprite.velocityX = -8;
                        }
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ)) || isOne(tileFlagsAt(sprite.posX, sprite.posZ))) {
                            sprite.velocityX = 0;
                        }
                        if (code == 771) {
                            setFrame(sprite, 9, sprite.getLayerMode(), true);
                            break stateSwitch;
                        }
                        setFrame(sprite, 8, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 772:
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        if (sprite.velocityX > 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setFrame(sprite, 15, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 1536:
                        sprite.velocityX = 0;
                        sprite.velocityZ = 0;
                        sprite.posY = player.posY - 6;
                        sprite.posZ = player.posZ;
                        if ((player.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(1);
                            sprite.posX = player.posX + (sprite.width >> 1);
                        } else {
                            sprite.setLayerMode(2);
                            sprite.posX = player.posX - (sprite.width >> 1);
                        }
                        setFrame(sprite, 10, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 1537:
                        if ((player.getLayerMode() & 2) != 0) {
                            sprite.setLayerMode(2);
                            sprite.velocityX = 4;
                        } else {
                            sprite.setLayerMode(1);
                            sprite.velocityX = -4;
                        }
                        sprite.posX = player.posX;
                        sprite.posY -= 12;
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setFrame(sprite, 12, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 1538:
                        sprite.accelY = 6;
                        sprite.velocityY = -10;
                        if ((player.getLayerMode() & 2) != 0) {
                            sprite.velocityX = 14;
                        } else {
                            sprite.velocityX = -14;
                        }
                        if (!applyDamage(sprite, attacker)) {
                            setFrame(sprite, 13, sprite.getLayerMode(), true);
                        }
                        break stateSwitch;
                    case 1539:
                        markCell(5, 1);
                        sprite.accelY = 3;
                        sprite.velocityY = -6;
                        if ((sprite.getLayerMode() & 2) != 0) {
                            sprite.velocityX = 4;
                        } else {
                            sprite.velocityX = -4;
                        }
                        if (isOne(firstHitTile(sprite.posX, sprite.posX + sprite.velocityX, sprite.posZ, sprite.posZ
                                + sprite.velocityZ))) {
                            sprite.velocityX = 0;
                        }
                        setFrame(sprite, 15, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 1542:
                        setFrame(sprite, 11, sprite.getLayerMode(), true);
                        placeHudSprite(sprite, false);
                        // Damage is dealt only while phase is below 3. The action and HUD sprite
                        // always apply.
                        if (phase < 3) {
                            applyDamage(sprite, attacker);
                        }
                        break stateSwitch;
                    case 1792:
                        setFrame(sprite, 15, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 2048:
                        // Enemy end uses its own flag and a 40-tick countdown, separate from the
                        // 50-tick one used for the player kinds.
                        flashTicks = 40;
                        flashing = true;
                        setFrame(sprite, 16, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 3840:
                        if (sprite.rowCounts != null) {
                            for (int index = 0; index < sprite.rowCounts.length; index++) {
                                spawnEffect(sprite, sprite.rowCounts[index]);
                            }
                        }
                        setFrame(sprite, 17, sprite.getLayerMode(), true);
                        break stateSwitch;
                    case 3842:
                        setFrame(sprite, 33, sprite.getLayerMode(), true);
                        break;
                    case 3843:
                        break;
                    default:
                        break stateSwitch;
                }
                // Codes 3842 and 3843 both end in action 34
                setFrame(sprite, 34, sprite.getLayerMode(), true);
                break;
            case 20:
            case 24:
                switch (code) {
                    case 1:
                        setFrame(sprite, 1, sprite.getLayerMode(), true);
                        placeHudSprite(sprite, true);
                        // The 20 is taken only while health is positive, so health can end below
                        // zero: 10 becomes -10.
                        if (sprite.health > 0) {
                            sprite.health -= 20;
                        }
                        break;
                    case 3840:
                        setFrame(sprite, 2, sprite.getLayerMode(), true);
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                switch (code) {
                    case 256:
                        // Launches left with a random vertical part, and pushes posZ back by 32
                        // plus randomRange(2, 8) before animation 258 is set.
                        setVelocity(sprite, -8, 0, -randomRange(5, 8), 3);
                        sprite.posZ += randomRange(2, 8) + 32;
                        setFrame(sprite, 1, sprite.getLayerMode(), true);
                        setAnimation(sprite, (short) 258);
                        break;
                    case 258:
                        // Moves on to state 529 only once flippedX is set. Otherwise the sprite
                        // stays in 258.
                        if (sprite.flippedX) {
                            setAnimation(sprite, (short) 529);
                        }
                        break;
                    case 259:
                        setFrame(sprite, 2, sprite.getLayerMode(), true);
                        break;
                    case 529:
                        // Landing state: all motion stops and the idle action is set.
                        sprite.velocityX = 0;
                        sprite.accelY = 0;
                        sprite.velocityY = 0;
                        sprite.velocityZ = 0;
                        setFrame(sprite, 0, sprite.getLayerMode(), true);
                        break;
                    case 3840:
                        setFrame(sprite, 3, sprite.getLayerMode(), true);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
            case 31:
            case 32:
                // These kinds take the code alone. The attacker is not passed on.
                applyCommand(sprite, code);
                break;
            case 48:
                // Codes 0 to 4 map straight to the action with the same number. Any other code
                // only records the state.
                switch (code) {
                    case 0:
                        setFrame(sprite, 0, sprite.getLayerMode(), true);
                        break;
                    case 1:
                        setFrame(sprite, 1, sprite.getLayerMode(), true);
                        break;
                    case 2:
                        setFrame(sprite, 2, sprite.getLayerMode(), true);
                        break;
                    case 3:
                        setFrame(sprite, 3, sprite.getLayerMode(), true);
                        break;
                    case 4:
                        setFrame(sprite, 4, sprite.getLayerMode(), true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
