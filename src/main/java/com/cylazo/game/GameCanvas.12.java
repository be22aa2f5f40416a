package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen and its tick thread. pausing is static, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean pausing = false;
    public int auxValue;
    public int posX = 0;
    public int posZ = 0;
    public int scrollZ = 0;

    /**
     * Per-tick update for one actor. The outer switch picks behaviour by spriteId, and most
     * branches then switch on pixelOffsetX, which holds the current state code. Disabled sprites
     * are skipped entirely.
     */
    private void updateSprites(Sprite sprite) {
        // flag starts at 1. In the walk-to-target branch it becomes "Z already matches". Nowhere
        // else is it changed, so the enemy facingMove checks always read it as 1.
        int flag = 1;
        // This is shared by both drop loops and starts from 0 on every call.
        int dropIndex = 0;
        if (!sprite.flippedY) {
            outer: switch (sprite.spriteId) {
                // Player character
                case 0:
                case 27:
                    // baseFrame on the player is its position in the hit chain. It falls back to 0
                    // after 11 ticks with no new hit, as comboTimer counts from 1 to 11.
                    if (player.baseFrame != 0) {
                        comboTimer++;
                        if (comboTimer > 10) {
                            player.baseFrame = 0;
                            comboTimer = 0;
                        }
                    }
                    // idleTicks counts ticks since the last hit. After 41 ticks the player's
                    // comboCount drops back to 0. Each hit (here in the sweep below) resets
                    // idleTicks, so comboCount keeps climbing while hits land within 40 ticks.
                    idleTicks++;
                    if (idleTicks > 40) {
                        idleTicks = 0;
                        player.comboCount = 0;
                    }
                    // score works as a timer here: state 521 sets it to 1 and it counts up each
                    // tick. In mode 17 the sweep fires on the tenth tick after it was set, when it
                    // passes 10, and only then is it cleared.
                    if (sprite.score > 0) {
                        sprite.score++;
                        if (sprite.score > 10 && gameMode == 17) {
                            int killed = 0;
                            // The loop starts at index 1, so actor 0 is never hit. At most
                            // gameOverCode actors with a valid id are hit per sweep.
                            for (int index = 1; index < spriteList.size(); index++) {
                                Sprite enemy = getActor(index);
                                if (isValidId(enemy.spriteId) && killed < gameOverCode) {
                                    // Ids below 11 are killed outright. Stronger ones lose a fifth
                                    // of scaleY; for example, scaleY 90 costs 18 health.
                                    if (enemy.spriteId < 11) {
                                        enemy.health = -1;
                                    } else {
                                        enemy.health -= enemy.scaleY / 5;
                                    }
                                    // 770 is a group-3 state (770 >> 8 = 3), the airborne-hit
                                    // branch that lands into 1792.
                                    changeState(enemy, player, (short) 770);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    killed++;
                                }
                            }
                            sprite.score = 0;
                        }
                    }
                    // The target is re-chosen every tick before the state runs. The attack group
                    // calls it again after its own transitions.
                    selectTarget();
                    // The high byte of the state selects its group
                    switch ((byte) (sprite.pixelOffsetX >> 8 & ~0)) {
                        case 0:
                            // While not flipped, posY follows posZ and so records the ground
                            // line. The jump and hit states later treat velocityY > 0 with posY
                            // >= posZ as having landed.
                            if (!sprite.flipped) {
                                sprite.posY = sprite.posZ;
                            }
                            actionCounter++;
                            switch (sprite.pixelOffsetX) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 7:
                                    {
                                        // States 4 and 5 walk toward the point stored in
                                        // frame/animTick and skip the tile and blocker checks
                                        // below. Each axis stops once makeRange puts the current
                                        // and target positions in the same cell. When both match,
                                        // effects are cleared and the sprite returns to state 0
                                        // without moving this tick.
                                        if (((sprite.pixelOffsetX == 4 ? 1 : 0) | (sprite.pixelOffsetX == 5 ? 1 : 0)) != 0) {
                                            int[] cellNow = makeRange(sprite.posX, sprite.posZ);
                                            int[] cellTarget = makeRange(sprite.frame, sprite.animTick);
                                            int sameX;
                                            if (cellNow[0] == cellTarget[0]) {
                                                sameX = 1;
                                            } else {
                                                sameX = 0;
                                            }
                                            if (cellNow[1] != cellTarget[1]) {
                                                flag = 0;
                                            }
                                            if (sameX != 0) {
                                                sprite.velocityX = 0;
                                            }
                                            if (flag != 0) {
                                                sprite.velocityZ = 0;
                                            }
                                            if ((sameX & flag) != 0) {
                                                clearEffects();
                                                changeState(sprite, null, (short) 0);
                                                break;
                                            }
                                            moveActor(sprite);
                                            break;
                                        }
                                        // Edge flags in the high half, tile index in the low half
                                        int edge = getRangeTo(sprite);
                                        short edgeFlags = (short) (edge >> 16);
                                        short tileIndex = (short) (edge & 0xffff);
                                        if (edgeFlags >= 0) {
                                            // % binds tighter than <<, so this is the column times
                                            // 16. With 30 columns, tile 65 is column 5, row 2,
                                            // giving left 80 and top 32.
                                            int tileLeft = tileIndex % tileMap[0].length << 4;
                                            int tileTop = tileIndex / tileMap[0].length << 4;
                                            int rightX;
                                            if (tileIndex == -1) {
                                                rightX = sprite.posX;
                                            } else {
                                                // The sprite goes one pixel past the tile's far edge
                                                // on the right and two before its near edge on the
                                                // left, so it ends up outside the tile on either
                                                // side; downZ and upZ do the same in Z.
                                                rightX = tileWidth + tileLeft + 1;
                                            }
                                            int leftX;
                                            if (tileIndex == -1) {
                                                leftX = sprite.posX;
                                            } else {
                                                leftX = tileLeft - 2;
                                            }
                                            int downZ;
                                            if (tileIndex == -1) {
                                                downZ = sprite.posY;
                                            } else {
                                                downZ = tileHeight + tileTop + 1;
                                            }
                                            int upZ;
                                            if (tileIndex == -1) {
                                                upZ = sprite.posY;
                                            } else {
                                                upZ = tileTop - 2;
                                            }
                                            // For example, 30 columns of 16 px give 480; flag 2
                                            // then keeps the sprite 2 px plus half its width
                                            // inside that edge.
                                            int mapWidth = tileMap[0].length * tileWidth;
                                            // Single flags push out along one axis. Combined
                                            // values (65 = 64|1, 144 = 128|16 and so on) zero both
                                            // velocities. In 65, 66, 129 and 130 only X is
                                            // repositioned and posZ is left as is. Values not
                                            // listed change nothing.
                                            switch (edgeFlags) {
                                                case 1:
                                                    sprite.posX = sprite.width >> 1;
                                                    sprite.velocityX = 0;
                                                    break;
                                                case 2:
                                                    sprite.velocityX = 0;
                                                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                                                    break;
                                                // Flags 4 and 8 go through setPosX and use a fixed
                                                // right limit of x 480 instead of the map width.
                                                case 4:
                                                    sprite.setPosX(sprite.width >> 1);
                                                    sprite.velocityX = 0;
                                                    break;
                                                case 8:
                                                    sprite.velocityX = 0;
                                                    sprite.setPosX(480 - (sprite.width >> 1));
                                                    break;
                                                case 16:
                                                    sprite.velocityX = 0;
                                                    sprite.posX = rightX;
                                                    break;
                                                case 32:
                                                    sprite.velocityX = 0;
                                                    sprite.posX = leftX;
                                                    break;
                                                case 64:
                                                    sprite.velocityZ = 0;
                                                    sprite.posZ = downZ;
                                                    break;
                                                case 65:
                                                    sprite.posX = sprite.width >> 1;
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    break;
                                                case 66:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                                                    break;
                                                case 80:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = rightX;
                                                    sprite.posZ = downZ;
                                                    break;
                                                case 96:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = leftX;
                                                    sprite.posZ = downZ;
                                                    break;
                                                case 128:
                                                    sprite.velocityZ = 0;
                                                    sprite.posZ = upZ;
                                                    break;
                                                case 129:
                                                    sprite.posX = sprite.width >> 1;
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    break;
                                                case 130:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = mapWidth - 2 - (sprite.width >> 1);
                                                    break;
                                                case 144:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = rightX;
                                                    sprite.posZ = upZ;
                                                    break;
                                                case 160:
                                                    sprite.velocityX = 0;
                                                    sprite.velocityZ = 0;
                                                    sprite.posX = leftX;
                                                    sprite.posZ = upZ;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // This runs after the tile push-out, using whatever
                                        // velocities survived it.
                                        Sprite blocker = findBlockingSprite(sprite, sprite.velocityX, sprite.velocityZ);
                                        if (blocker != null && inChapterRange(blocker.spriteId) && !sprite.flipped) {
                                            // Stop at the blocker's edge
                                            if (sprite.velocityX > 0) {
                                                sprite.posX = blocker.posX - (blocker.width >> 1) - 1;
                                            } else if (sprite.velocityX < 0) {
                                                sprite.posX = (blocker.width >> 1) + blocker.posX + 1;
                                            } else if (sprite.velocityZ > 0) {
                                                sprite.posZ = blocker.posZ - (blocker.zHeight >> 1) - 1;
                                            } else if (sprite.velocityZ < 0) {
                                                sprite.posZ = (blocker.zHeight >> 1) + blocker.posZ + 1;
                                            }
                                            sprite.velocityZ = 0;
                                            sprite.velocityX = 0;
                                        }
                                        moveActor(sprite);
                                        break;
                                    }
                                // State 17 ends when its animation finishes or once the player is
                                // within 30 px of the camera's left edge. Either way the player
                                // gets layer mode 2, the mode the chase code pairs with positive X
                                // velocity.
                                case 17:
                                    if (sprite.flippedX) {
                                        changeState(sprite, null, (short) 0);
                                        player.setLayerMode(2);
                                    }
                                    if (player.posX - viewX < 30) {
                                        sprite.velocityX = 0;
                                        sprite.flippedX = true;
                                        changeState(sprite, null, (short) 0);
                                        player.setLayerMode(2);
                                    }
                                    break;
                                case 18:
                                    if (sprite.flippedX) {
                                        changeState(sprite, null, (short) 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (sprite.pixelOffsetX) {
                                case 256:
                                    if (sprite.flippedX) {
                                        changeState(sprite, null, (short) 257);
                                    }
                                    break;
                                case 257:
                                case 258:
                                    {
                                        // Attack input (action 53 or 5) while moving vertically
                                        // switches to 530, unless pixelOffsetY holds 2816, 529 or
                                        // 530.
                                        if ((action == 53 || action == 5) && sprite.velocityY != 0 && sprite.pixelOffsetY != 2816
                                                && sprite.pixelOffsetY != 529 && sprite.pixelOffsetY != 530
                                                && sprite.pixelOffsetX != 530) {
                                            changeState(sprite, null, (short) 530);
                                        }
                                        // While falling or at the apex, finished animation rows
                                        // advance from 7 to 8 to 9 and then stay on 9.
                                        if (sprite.velocityY >= 0 && sprite.flippedX) {
                                            if (sprite.frameIndexes[1] == 7) {
                                                setFrame(sprite, 8, sprite.getLayerMode(), false);
                                            } else if (sprite.frameIndexes[1] == 8) {
                                                setFrame(sprite, 9, sprite.getLayerMode(), false);
                                            }
                                        }
                                        applyTileAnchor(sprite);
                                        // This is the landing check: moving down and posZ back at
                                        // or past the ground line kept in posY.
                                        if (sprite.velocityY > 0 && sprite.posY >= sprite.posZ) {
                                            changeState(sprite, null, (short) 259);
                                        }
                                        moveActor(sprite);
                                        break;
                                    }
                                case 259:
                                    if (sprite.flippedX) {
                                        changeState(sprite, null, (short) 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            {
                                // Each finished transition here breaks out before the combo code,
                                // so no combo is queued on that tick.
                                if (sprite.pixelOffsetX == 520) {
                                    if (sprite.flippedX) {
                                        changeState(sprite, null, (short) 517);
                                        break;
                                    }
                                } else if (sprite.pixelOffsetX == 521) {
                                    if (sprite.flippedX) {
                                        // This starts the mode-17 sweep timer read at the top of
                                        // this branch.
                                        sprite.score = 1;
                                        changeState(sprite, null, (short) 518);
                                        break;
                                    }
                                } else if (sprite.pixelOffsetX == 518 && (!bossMode && gameMode != 17 || sprite.spriteId == 27)) {
                                    if (sprite.flippedX) {
                                        changeState(sprite, null, (short) 546);
                                    }
                                    applyTileAnchor(sprite);
                                    moveActor(sprite);
                                } else if (sprite.pixelOffsetX == 546 && (!bossMode || sprite.spriteId == 27)) {
                                    if (sprite.flippedX) {
                                        changeState(sprite, null, (short) 551);
                                    }
                                    applyTileAnchor(sprite);
                                    moveActor(sprite);
                                } else if (sprite.pixelOffsetX == 551) {
                                    applyTileAnchor(sprite);
                                    moveActor(sprite);
                                }
                                selectTarget();
                                // States 529 and 530 skip to the air-attack handling, and 513 to
                                // 515 go to the combo window below. Every other state ends in this
                                // block.
                                if (sprite.pixelOffsetX != 530 && sprite.pixelOffsetX != 529) {
                                    if (sprite.pixelOffsetX != 513 && sprite.pixelOffsetX != 514 && sprite.pixelOffsetX != 515) {
                                        // The state here is never 513 to 515, so both branches
                                        // below end in state 0 and a queued combo is only cleared.
                                        // If a monster is targeted, the player's chain position
                                        // advances and wraps from 3 to 0.
                                        if (sprite.flippedX) {
                                            if (target != null) {
                                                player.baseFrame++;
                                                if (player.baseFrame > 3) {
                                                    player.baseFrame = 0;
                                                }
                                                comboTimer = 0;
                                            }
                                            if (sprite.comboQueued > 0) {
                                                sprite.comboQueued = 0;
                                                if (sprite.pixelOffsetX == 513) {
                                                    changeState(sprite, null, (short) 514);
                                                } else if (sprite.pixelOffsetX == 514) {
                                                    System.out.println("SPT_ATT_COMBO3");
                                                    changeState(sprite, null, (short) 515);
                                                } else if (sprite.pixelOffsetX == 515) {
                                                    System.out.println("SPT_ATT_COMBO4");
                                                    changeState(sprite, null, (short) 516);
                                                } else {
                                                    changeState(sprite, null, (short) 0);
                                                }
                                            } else {
                                                changeState(sprite, null, (short) 0);
                                            }
                                        }
                                        break;
                                    }
                                    // Queue the next combo hit when attack is pressed near the end of the animation
                                    if (action == 53 || action == 5) {
                                        if (sprite.pixelOffsetX == 513) {
                                            if (sprite.frameIndexes[2] > lookupAction(sprite.pixelData).maskFlags[sprite.frameIndexes[1]] - 1 - 5) {
                                                sprite.comboQueued = 1;
                                            }
                                        } else if (sprite.pixelOffsetX == 514) {
                                            if (sprite.frameIndexes[2] > lookupAction(sprite.pixelData).maskFlags[sprite.frameIndexes[1]] - 1 - 4) {
                                                sprite.comboQueued = 2;
                                            }
                                        } else if (sprite.pixelOffsetX == 515 && sprite.frameIndexes[2] > lookupAction(sprite.pixelData).maskFlags[sprite.frameIndexes[1]] - 1 - 2) {
                                            sprite.comboQueued = 3;
                                        }
                                    }
                                    if (sprite.flippedX) {
                                        // The chain runs 513, 514, 515, 516. With nothing queued,
                                        // the combo ends in state 0.
                                        if (sprite.comboQueued > 0) {
                                            sprite.comboQueued = 0;
                                            if (sprite.pixelOffsetX == 513) {
                                                changeState(sprite, null, (short) 514);
                                            } else if (sprite.pixelOffsetX == 514) {
                                                System.out.println("SPT_ATT_COMBO3");
                                                changeState(sprite, null, (short) 515);
                                            } else if (sprite.pixelOffsetX == 515) {
                                                System.out.println("SPT_ATT_COMBO4");
                                                changeState(sprite, null, (short) 516);
                                            } else {
                                                changeState(sprite, null, (short) 0);
                                            }
                                        } else {
                                            changeState(sprite, null, (short) 0);
                                        }
                                    }
                                    break;
                                }
                                // Of the air attacks, 530 returns to the fall state 258 if still
                                // moving vertically. 529 does so only once falling or at the apex,
                                // and forces fall frame 9.
                                if (sprite.flippedX) {
                                    if (sprite.pixelOffsetX == 530 && sprite.velocityY != 0) {
                                        changeState(sprite, null, (short) 258);
                                    } else if (sprite.pixelOffsetX == 529 && sprite.velocityY >= 0) {
                                        changeState(sprite, null, (short) 258);
                                        setFrame(sprite, 9, sprite.getLayerMode(), true);
                                    }
                                }
                                applyTileAnchor(sprite);
                                // Landing during an air attack stops all motion in X and Z and
                                // returns to state 0.
                                if (sprite.velocityY > 0 && sprite.posY >= sprite.posZ) {
                                    sprite.velocityZ = 0;
                                    sprite.velocityX = 0;
                                    changeState(sprite, null, (short) 0);
                                }
                                moveActor(sprite);
                                break;
                            }
                        case 3:
                            switch (sprite.pixelOffsetX) {
                                case 768:
                                case 769:
                                    if (sprite.flippedX) {
                                        changeState(sprite, null, (short) 0);
                                    }
                                    break;
                                case 770:
                                case 771:
                                case 772:
                                    {
                                        // On landing, row 24 bounces into 772, row 25 switches to
                                        // row 26 and keeps the state, and any other row goes down
                                        // into 1792.
                                        applyTileAnchor(sprite);
                                        if (sprite.velocityY > 0 && sprite.posY >= sprite.posZ) {
                                            if (sprite.frameIndexes[1] == 24) {
                                                changeState(sprite, null, (short) 772);
                                            } else if (sprite.frameIndexes[1] == 25) {
                                                setFrame(sprite, 26, sprite.getLayerMode(), true);
                                            } else {
                                                changeState(sprite, null, (short) 1792);
                                            }
                                        }
                                        moveActor(sprite);
                                        break;
                                    }
                                case 773:
                                    // 773 skips applyTileAnchor, and lands from row 24 into row 26
                                    // rather than bouncing.
                                    if (sprite.velocityY > 0 && sprite.posY >= sprite.posZ) {
                                        if (sprite.frameIndexes[1] == 24) {
                                            setFrame(sprite, 26, sprite.getLayerMode(), true);
                                        } else {
                                            changeState(sprite, null, (short) 1792);
                                        }
                                    }
                                    moveActor(sprite);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            if (sprite.flippedX) {
                                changeState(sprite, null, (short) 0);
                            }
                            break;
                        case 5:
                            // 1280 waits for input. 3/52 or 4/54 pick layer mode 1 or 2 and play
                            // 531, while 5/53 plays 532 and counts it in phase.
                            switch (sprite.pixelOffsetX) {
                                case 531:
                                    if (sprite.flippedX) {
                                        phase = 0;
                                        player.baseFrame = 0;
                                        comboTimer = 0;
                                        changeState(sprite, null, (short) 0);
                                    }
                                    break;
                                case 532:
                                    if (sprite.flippedX) {
                                        // phase counts the 532 hits started from 1280. The third
                                        // one (phase 3) finishes the chain and clears it; earlier
                                        // ones return to 1280.
                                        if (phase > 2) {
                                            phase = 0;
                                            player.baseFrame = 0;
                                            comboTimer = 0;
                                            changeState(sprite, null, (short) 0);
                                        } else {
                                            changeState(sprite, null, (short) 1280);
                                        }
                                    }
                                    break;
                                case 1280:
                                    if (action != 3 && action != 52) {
                                        if (action != 4 && action != 54) {
                                            if (action != 5 && action != 53) {
                                                break;
                                            }
                                            changeState(sprite, null, (short) 532);
                                            phase++;
                                            break;
                                        }
                                        sprite.setLayerMode(2);
                                        changeState(sprite, null, (short) 531);
                                        break;
                                    }
                                    sprite.setLayerMode(1);
                                    changeState(sprite, null, (short) 531);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            // Any state in group 7 gives way to 3840 once health is gone. 3840 is
                            // group 15, which switches screens when its animation ends.
                            if (sprite.health <= 0) {
                                changeState(sprite, null, (short) 3840);
                                break;
                            }
                            switch (sprite.pixelOffsetX) {
                                case 1792:
                                    // 1792 waits while pixelOffsetY holds 773. After that it moves
                                    // to 2048 (group 8), which returns to state 0 once its
                                    // animation ends.
                                    if (sprite.pixelOffsetY != 773 && sprite.flippedX) {
                                        changeState(sprite, null, (short) 2048);
                                    }
                                    break;
                                case 1793:
                                    if (sprite.flippedX) {
                                        changeState(sprite, null, (short) 2049);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            if (sprite.flippedX) {
                                changeState(sprite, null, (short) 0);
                            }
                            break;
                        case 15:
                            if (sprite.flippedX) {
                                loadLevel(18, 18, false);
                            }
                            break;
                        case 127:
                            // Group 127 states are all nonzero, so this always resets physics,
                            // pins posY to the current posZ and returns to state 0.
                            if (sprite.pixelOffsetX != 0) {
                                sprite.accelY = 0;
                                sprite.velocityY = 0;
                                sprite.velocityZ = 0;
                                sprite.velocityX = 0;
                                sprite.posY = sprite.posZ;
                                changeState(sprite, null, (short) 0);
                            }
                            switch (sprite.pixelOffsetX) {
                                default:
                                    break outer;
                            }
                        default:
                            break;
                    }
                    break;
                case 1:
                    onActorDied(sprite);
                    break;
                // Basic enemy AI
                case 2:
                    // pivotX counts ticks. A new decision in state 0 needs it to be above a random
                    // value from 2 to 6.
                    sprite.pivotX++;
                    // Stage 7 (comboCount 7) marks an attack started by a sprite whose
                    // shadowSprite.isChild is set. It checks collision against the player each
                    // tick and ends after 51 ticks, using score as the counter.
                    if (sprite.comboCount == 7) {
                        sprite.score++;
                        resolveCollision(sprite, player);
                        if (sprite.score > 50) {
                            sprite.score = 0;
                            sprite.comboCount = 0;
                        }
                    }
                    // AI decisions are skipped while blocked or visible, but updateNpc below
                    // still runs.
                    if (!isBlocked(sprite) && !sprite.visible) {
                        switch (sprite.pixelOffsetX) {
                            case 0:
                                if (sprite.pivotX > randomRange(2, 6)) {
                                    // Range checks go from near to far: (80, 20) with (70, 6) for
                                    // close range, then (240, three lanes), (480, one lane) and
                                    // (480, three lanes).
                                    if (sprite.overlaps(player, 80, 20)) {
                                        if (sprite.overlaps(player, 70, 6)) {
                                            // The sprite attacks if the roll lands below scaleX +
                                            // 5 and backs off otherwise. A larger scaleX widens
                                            // the attack part of the range, so attacks become
                                            // likelier.
                                            sprite.pivotY = randomRange(4, sprite.scaleX + 16);
                                            sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                                            if (sprite.pivotY < sprite.scaleX + 5) {
                                                sprite.baseFrame = randomRange(0, sprite.colCounts.length - 1);
                                                setFrame(sprite, sprite.colCounts[sprite.baseFrame], sprite.getLayerMode(), true);
                                                // Only an attacker with shadowSprite.isChild set and
                                                // no running stage-7 timer enters 517 and stage 7.
                                                if (sprite.shadowSprite.isChild && sprite.score == 0) {
                                                    sprite.comboCount = 7;
                                                    changeState(sprite, null, (short) 517);
                                                }
                                                break;
                                            }
                                            changeState(sprite, null, (short) 1);
                                            // Backing off reverses X velocity and sets Z velocity
                                            // to 2. Z flips to -2 on a roll below 3 and is cleared
                                            // otherwise.
                                            sprite.velocityX *= -1;
                                            sprite.velocityZ = 2;
                                            if (randomRange(0, 9) < 3) {
                                                sprite.velocityZ *= -1;
                                                break;
                                            }
                                            sprite.velocityZ = 0;
                                            break;
                                        }
                                        if (sprite.overlaps(player, 240, tileHeight2 * 3) && randomRange(4, 16) < 14) {
                                            // The chase runs at 4 px per tick in X and 3 in Z.
                                            // pivotY becomes the walk length in ticks, dx/4 - dz/3
                                            // + 2; for example, dx 100 and dz 30 give 25 - 10 + 2
                                            // = 17. Layer mode 2 or 1 follows the X direction,
                                            // with 8 or 4 added for Z.
                                            int dx = Math.abs(player.posX - sprite.posX);
                                            int dz = Math.abs(player.posZ - sprite.posZ);
                                            if (sprite.posX < player.posX) {
                                                sprite.velocityX = 4;
                                                sprite.setLayerMode(2);
                                                sprite.pivotY = dx / sprite.velocityX;
                                            } else {
                                                sprite.velocityX = -4;
                                                sprite.pivotY = dx / Math.abs(sprite.velocityX);
                                                sprite.setLayerMode(1);
                                            }
                                            if (sprite.posZ < player.posZ) {
                                                sprite.velocityZ = 3;
                                                sprite.setLayerMode(sprite.getLayerMode() | 8);
                                                sprite.pivotY -= dz / sprite.velocityZ;
                                            } else {
                                                sprite.velocityZ = -3;
                                                sprite.pivotY -= dz / Math.abs(sprite.velocityZ);
                                                sprite.setLayerMode(sprite.getLayerMode() | 4);
                                            }
                                            // The player's position is kept as the walk target in
                                            // frame/animTick.
                                            sprite.frame = player.posX;
                                            sprite.animTick = player.posZ;
                                            sprite.pivotY += 2;
                                            if (sprite.spriteId != 1 && sprite.spriteId != 8) {
                                                if (randomRange(0, 10) < 8) {
                                                    sprite.velocityX *= -1;
                                                }
                                                changeState(sprite, null, (short) 1);
                                                break;
                                            }
                                            changeState(sprite, null, (short) 531);
                                            break;
                                        }
                                        sprite.pivotY = randomRange(4, 15);
                                        sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                                        if (sprite.pivotY < 3) {
                                            sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                                            sprite.velocityX *= -1;
                                            sprite.velocityX >>= 1;
                                            if (randomRange(0, 9) < 6) {
                                                sprite.velocityZ = 0;
                                            }
                                            changeState(sprite, null, (short) 1);
                                            break;
                                        }
                                        if (sprite.pivotY < 8) {
                                            sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                                            changeState(sprite, null, (short) 1);
                                            break;
                                        }
                                        sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                                        changeState(sprite, null, (short) 1);
                                        sprite.velocityZ = 0;
                                        break;
                                    }
                                    // When in the same lane but far away, a roll above 3 attacks
                                    // from range and anything else chases in state 6.
                                    if (sprite.overlaps(player, 480, tileHeight2)) {
                                        if (randomRange(0, 10) > 3) {
                                            sprite.pivotY = randomRange(4, sprite.scaleX + 16);
                                            sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                                            sprite.baseFrame = randomRange(0, sprite.colCounts.length - 1);
                                            setFrame(sprite, sprite.colCounts[sprite.baseFrame], sprite.getLayerMode(), true);
                                            if (sprite.shadowSprite.isChild && sprite.score == 0) {
                                                sprite.comboCount = 7;
                                                changeState(sprite, null, (short) 517);
                                            }
                                            break;
                                        }
                                        int dx = Math.abs(player.posX - sprite.posX);
                                        int dz = Math.abs(player.posZ - sprite.posZ);
                                        if (sprite.posX < player.posX) {
                                            sprite.velocityX = 4;
                                            sprite.setLayerMode(2);
                                            sprite.pivotY = dx / sprite.velocityX;
                                        } else {
                                            sprite.velocityX = -4;
                                            sprite.pivotY = dx / Math.abs(sprite.velocityX);
                                            sprite.setLayerMode(1);
                                        }
                                        if (sprite.posZ < player.posZ) {
                                            sprite.velocityZ = 3;
                                            sprite.setLayerMode(sprite.getLayerMode() | 8);
                                            sprite.pivotY -= dz / sprite.velocityZ;
                                        } else {
                                            sprite.velocityZ = -3;
                                            sprite.pivotY -= dz / Math.abs(sprite.velocityZ);
                                            sprite.setLayerMode(sprite.getLayerMode() | 4);
                                        }
                                        sprite.frame = player.posX;
                                        sprite.animTick = player.posZ;
                                        sprite.pivotY += 2;
                                        changeState(sprite, null, (short) 6);
                                        break;
                                    }
                                    if (sprite.overlaps(player, 480, tileHeight2 * 3)) {
                                        sprite.pivotY = randomRange(4, 10);
                                        sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                                        changeState(sprite, null, (short) 2);
                                        break;
                                    }
                                    changeState(sprite, null, (short) 6);
                                }
                                break;
                            case 1:
                            case 2:
                                {
                                    // facingMove is 1 only when moving against the facing bits,
                                    // that is bit 1 with positive X or bit 2 with negative X.
                                    int facingMove = ((sprite.getLayerMode() & 1) == 0 || sprite.velocityX <= 0) && ((sprite.getLayerMode() & 2) == 0 || sprite.velocityX >= 0) ? 0
                                            : flag;
                                    // When close to the player and moving the way it faces, the
                                    // sprite stops and decides again.
                                    if (sprite.overlaps(player, 100, 4) && facingMove == 0) {
                                        sprite.pivotY = 0;
                                        changeState(sprite, null, (short) 0);
                                        break;
                                    }
                                    // pivotY is post-decremented, so a pivotY of 17 gives 18 ticks
                                    // before the walk ends.
                                    if (sprite.pivotY-- <= 0) {
                                        sprite.pivotY = 0;
                                        setAnimation(sprite, (short) 0);
                                    }
                                    break;
                                }
                            case 6:
                                // Chasing ends only on a roll above 8 while near. Otherwise facing
                                // is refreshed from getSeparation each tick.
                                if (sprite.overlaps(player, 150, 20) && randomRange(0, 10) > 8) {
                                    setAnimation(sprite, (short) 0);
                                    break;
                                }
                                sprite.setLayerMode(getSeparation(sprite, player));
                                break;
                            case 517:
                                if (sprite.flippedX) {
                                    // The attack is launched when the wind-up animation ends, and
                                    // 545 follows.
                                    advanceActor(sprite);
                                    changeState(sprite, null, (short) 545);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // This runs on every tick of this branch, whatever the state.
                    updateNpc(sprite);
                    break;
                case 3:
                case 6:
                    healActor(sprite);
                    break;
                case 4:
                    healActor(sprite);
                    break;
                case 5:
                    healActor(sprite);
                    break;
                case 8:
                    healActor(sprite);
                    break;
                case 9:
                    onActorDied(sprite);
                    break;
                case 10:
                    onActorDied(sprite);
                    break;
                // Stronger enemy AI
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    // This follows the same scheme as the basic enemy, but faster (8 and 4 px per
                    // tick), with collision against the player checked on every tick it is not
                    // blocked.
                    sprite.pivotX++;
                    if (!isBlocked(sprite) && !sprite.visible) {
                        resolveCollision(sprite, player);
                        switch (sprite.pixelOffsetX) {
                            case 0:
                                if (sprite.pivotX > randomRange(2, 9)) {
                                    if (sprite.overlaps(player, 60, 20)) {
                                        if (sprite.overlaps(player, 30, 4)) {
                                            sprite.pivotY = randomRange(4, 16);
                                            sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                                            // With pivotY from 4 to 16, a value below 14 attacks
                                            // with the first column of colCounts in state 512;
                                            // anything else backs off.
                                            if (sprite.pivotY < 14) {
                                                sprite.baseFrame = 0;
                                                setFrame(sprite, sprite.colCounts[sprite.baseFrame], sprite.getLayerMode(), true);
                                                setAnimation(sprite, (short) 512);
                                                break;
                                            }
                                            setAnimation(sprite, (short) 1);
                                            sprite.velocityX *= -1;
                                            sprite.velocityZ = 2;
                                            if (randomRange(0, 9) < 5) {
                                                sprite.velocityZ *= -1;
                                            }
                                            break;
                                        }
                                        if (sprite.overlaps(player, 240, tileHeight2 * 3)) {
                                            int dx = absDiff(player.posX, sprite.posX);
                                            int dz = absDiff(player.posZ, sprite.posZ);
                                            if (sprite.posX < player.posX) {
                                                sprite.velocityX = 8;
                                                sprite.setLayerMode(2);
                                                sprite.pivotY = dx / sprite.velocityX;
                                            } else {
                                                sprite.velocityX = -8;
                                                sprite.pivotY = dx / Math.abs(sprite.velocityX);
                                                sprite.setLayerMode(1);
                                            }
                                            if (sprite.posZ < player.posZ) {
                                                sprite.velocityZ = 4;
                                                sprite.setLayerMode(sprite.getLayerMode() | 8);
                                                sprite.pivotY -= dz / sprite.velocityZ;
                                            } else {
                                                sprite.velocityZ = -4;
                                                sprite.pivotY -= dz / Math.abs(sprite.velocityZ);
                                                sprite.setLayerMode(sprite.getLayerMode() | 4);
                                            }
                                            sprite.frame = player.posX;
                                            sprite.animTick = player.posZ;
                                            sprite.pivotY += 2;
                                            // A roll below 4 gives 531, 4 to 6 gives 517, and
                                            // anything else gives 521.
                                            int roll = randomRange(0, 10);
                                            if (roll < 4) {
                                                setAnimation(sprite, (short) 531);
                                                break;
                                            }
                                            if (roll < 7) {
                                                setAnimation(sprite, (short) 517);
                                                break;
                                            }
                                            setAnimation(sprite, (short) 521);
                                        }
                                        break;
                                    }
                                    if (sprite.overlaps(player, 460, tileHeight2)) {
                                        int dx = absDiff(player.posX, sprite.posX);
                                        int dz = absDiff(player.posZ, sprite.posZ);
                                        if (sprite.posX < player.posX) {
                                            sprite.velocityX = 8;
                                            sprite.setLayerMode(2);
                                            sprite.pivotY = dx / sprite.velocityX;
                                        } else {
                                            sprite.velocityX = -8;
                                            sprite.pivotY = dx / Math.abs(sprite.velocityX);
                                            sprite.setLayerMode(1);
                                        }
                                        if (sprite.posZ < player.posZ) {
                                            sprite.velocityZ = 4;
                                            sprite.setLayerMode(sprite.getLayerMode() | 8);
                                            sprite.pivotY -= dz / sprite.velocityZ;
                                        } else {
                                            sprite.velocityZ = -4;
                                            sprite.pivotY -= dz / Math.abs(sprite.velocityZ);
                                            sprite.setLayerMode(sprite.getLayerMode() | 4);
                                        }
                                        sprite.frame = player.posX;
                                        sprite.animTick = player.posZ;
                                        sprite.pivotY += 2;
                                        // A roll below 5 gives 519; otherwise the sprite chases in
                                        // state 6.
                                        if (randomRange(0, 10) < 5) {
                                            setAnimation(sprite, (short) 519);
                                            break;
                                        }
                                        setAnimation(sprite, (short) 6);
                                        break;
                                    }
                                    if (sprite.overlaps(player, 240, tileHeight2 * 3)) {
                                        sprite.pivotY = randomRange(4, 10);
                                        sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                                        setAnimation(sprite, (short) 2);
                                        break;
                                    }
                                    setAnimation(sprite, (short) 6);
                                }
                                break;
                            case 1:
                            case 2:
                                {
                                    int facingMove = ((sprite.getLayerMode() & 1) == 0 || sprite.velocityX <= 0) && ((sprite.getLayerMode() & 2) == 0 || sprite.velocityX >= 0) ? 0
                                            : flag;
                                    if (sprite.overlaps(player, 30, 4) && facingMove == 0) {
                                        sprite.pivotY = 0;
                                        setAnimation(sprite, (short) 0);
                                        break;
                                    }
                                    if (sprite.pivotY-- <= 0) {
                                        sprite.pivotY = 0;
                                        setAnimation(sprite, (short) 0);
                                    }
                                    break;
                                }
                            case 6:
                                if (sprite.overlaps(player, 60, 20)) {
                                    setAnimation(sprite, (short) 0);
                                    break;
                                }
                                sprite.setLayerMode(getSeparation(sprite, player));
                                break;
                            case 8:
                            case 18:
                            case 19:
                            case 3842:
                            case 3843:
                                if (sprite.flippedX) {
                                    setAnimation(sprite, (short) 0);
                                }
                                break;
                            // break outer leaves the whole spriteId switch, so updateNpc is not
                            // called on ticks spent in 517, 518, 520, 521, 545 or 546.
                            case 517:
                                {
                                    if (sprite.flippedX) {
                                        // Only id 11 follows 517 with 545.
                                        if (sprite.spriteId == 11) {
                                            setAnimation(sprite, (short) 545);
                                        } else {
                                            setAnimation(sprite, (short) 0);
                                        }
                                    }
                                    resolveCollision(sprite, player);
                                    break outer;
                                }
                            case 518:
                                {
                                    if (sprite.flippedX) {
                                        // Ids 11, 13 and 16 follow 518 with 546.
                                        if (sprite.spriteId != 11 && sprite.spriteId != 13 && sprite.spriteId != 16) {
                                            setAnimation(sprite, (short) 0);
                                        } else {
                                            setAnimation(sprite, (short) 546);
                                        }
                                    }
                                    resolveCollision(sprite, player);
                                    break outer;
                                }
                            case 519:
                                if (sprite.flippedX) {
                                    // Every id in this branch except 12 launches and moves on to
                                    // 528.
                                    if (sprite.spriteId != 11 && sprite.spriteId != 13 && sprite.spriteId != 14 && sprite.spriteId != 15 && sprite.spriteId != 16) {
                                        setAnimation(sprite, (short) 0);
                                        break;
                                    }
                                    advanceActor(sprite);
                                    setAnimation(sprite, (short) 528);
                                }
                                break;
                            case 520:
                                if (sprite.flippedX) {
                                    setAnimation(sprite, (short) 517);
                                }
                                break outer;
                            case 521:
                                if (sprite.flippedX) {
                                    setAnimation(sprite, (short) 518);
                                }
                                break outer;
                            case 545:
                                {
                                    if (sprite.flippedX) {
                                        setAnimation(sprite, (short) 0);
                                    }
                                    resolveCollision(sprite, player);
                                    break outer;
                                }
                            case 546:
                                {
                                    if (sprite.flippedX) {
                                        setAnimation(sprite, (short) 0);
                                    }
                                    applyTileAnchor(sprite);
                                    moveActor(sprite);
                                    resolveCollision(sprite, player);
                                    break outer;
                                }
                            default:
                                break;
                        }
                    }
                    updateNpc(sprite);
                    break;
                case 20:
                case 24:
                    switch (sprite.pixelOffsetX) {
                        case 1:
                            // Every entry in rowCounts is spawned when health is gone, before 3840
                            // removes the actor.
                            if (sprite.health <= 0) {
                                setAnimation(sprite, (short) 3840);
                                if (sprite.rowCounts != null) {
                                    for (; dropIndex < sprite.rowCounts.length; dropIndex++) {
                                        spawnEffect(sprite, sprite.rowCounts[dropIndex]);
                                    }
                                }
                                break;
                            }
                            setAnimation(sprite, (short) 0);
                            break;
                        case 3840:
                            if (sprite.flippedX) {
                                // Once the death animation ends, the actor is removed by looking
                                // it up through its lastHit.
                                leaveScene(getBaseLevel(sprite.lastHit));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 23:
                    if (sprite.flippedX) {
                        sprite.isChild = true;
                    }
                    break;
                case 25:
                    switch (sprite.pixelOffsetX) {
                        case 0:
                            setAnimation(sprite, (short) 256);
                            break;
                        case 258:
                            if (sprite.velocityY >= 0 && sprite.posY >= sprite.posZ) {
                                setAnimation(sprite, (short) 259);
                            }
                            moveActor(sprite);
                            break;
                        case 259:
                            if (sprite.flippedX) {
                                setAnimation(sprite, (short) 529);
                            }
                            moveActor(sprite);
                            break;
                        case 529:
                            // The sprite slides left 3 px per tick and hurts the player only while
                            // it still has health.
                            sprite.posX -= 3;
                            if (sprite.health > 0) {
                                resolveCollision(sprite, player);
                            }
                            break;
                        case 3840:
                            if (sprite.flippedX) {
                                // Spawning the drops and removing the actor happen in the same
                                // tick.
                                if (sprite.rowCounts != null) {
                                    for (; dropIndex < sprite.rowCounts.length; dropIndex++) {
                                        spawnEffect(sprite, sprite.rowCounts[dropIndex]);
                                    }
                                }
                                leaveScene(getBaseLevel(sprite.lastHit));
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 30:
                case 31:
                case 32:
                    updateTimedActor(sprite);
                    break;
                case 48:
                    switch (sprite.pixelOffsetX) {
                        case 0:
                            {
                                boolean finished = sprite.flippedX;
                                break;
                            }
                        case 1:
                            {
                                boolean finished = sprite.flippedX;
                                break;
                            }
                        case 2:
                            if (sprite.flippedX) {
                                sprite.isChild = true;
                            }
                            // This cycles every 221 ticks: isChild is set after the animation and
                            // cleared when pivotY passes 220.
                            sprite.pivotY++;
                            if (sprite.pivotY > 220) {
                                sprite.isChild = false;
                                sprite.pivotY = 0;
                            }
                            break;
                        case 3:
                            // This triggers only in area 0 or 1, with pivotY still 0 and the
                            // player past x 1968. Setting pivotY to 2 afterwards keeps it from
                            // triggering again.
                            if (areaId != 0 && areaId != 1 || sprite.pivotY != 0 || player.posX <= 1968) {
                                break;
                            }
                            sprite.isChild = false;
                            setAnimation(sprite, (short) 4);
                            sprite.pivotY = 2;
                            break;
                        case 4:
                            if (sprite.flippedX) {
                                sprite.isChild = true;
                            }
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
}
