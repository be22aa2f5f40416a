package com.cylazo.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean started;
    public static boolean initialized;
    public static boolean hasSound = false;
    public static boolean demoMode = false;
    public static final String[] musicFiles;

    public Player bgmPlayer;
    public int shakeFrame;
    public int offsetY2 = 0;

    public int activeView;
    public int pendingScreen;

    public String keyC;
    public String keyD;


    /** Per-frame update of an actor; the high byte of its state selects the state group. */
    private void updateNpc(Sprite actor) {
        // The state is a 16-bit code whose high byte is the group, e.g. 531 = 0x213 is in group 2,
        // 1792 = 0x700 in group 7 and 3840 = 0xF00 in group 15.
        switch ((byte) (actor.pixelOffsetX >> 8)) {
            case 0:
                actor.posY = actor.posZ;
                switch (actor.pixelOffsetX) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        // States 4 and 5 walk toward targetX/targetY, and each axis stops on its
                        // own once its tile column or row matches the target's.
                        if (actor.pixelOffsetX == 4 || actor.pixelOffsetX == 5) {
                            int[] cell = makeRange(actor.posX, actor.posZ);
                            int[] targetCell = makeRange(actor.frame, actor.animTick);
                            boolean alignedX = cell[0] == targetCell[0];
                            boolean alignedY = cell[1] == targetCell[1];
                            if (alignedX) {
                                actor.velocityX = 0;
                            }
                            if (alignedY) {
                                actor.velocityZ = 0;
                            }
                            // Only when both tile coordinates match does the actor count as
                            // arrived and drop back to state 0.
                            if (alignedX && alignedY) {
                                clearEffects();
                                changeState(actor, null, (short) 0);
                                break;
                            }
                            if (actor.pixelOffsetX != 4 && actor.pixelOffsetX != 5) {
                                getSeparation(player, actor);
                                break;
                            }
                            moveActor(actor);
                            break;
                        }
                        // high half: side that was hit, low half: index of the tile hit (-1 for none)
                        int hit = getRangeTo(actor);
                        short side = (short) (hit >> 16);
                        // The cast to short turns a low half of 0xffff into -1, so "no tile" can
                        // be told apart from tile 0.
                        short tile = (short) (hit & 0xffff);
                        // A negative side means no contact this frame, and motion is applied
                        // unchanged.
                        if (side >= 0) {
                            // The tile index is row-major, and the shift by 4 assumes 16-pixel
                            // cells. E.g. with 20 columns, tile 45 gives column 5, row 2, so left
                            // 80 and top 32.
                            int tileLeft = (tile % tileMap[0].length) << 4;
                            int tileTop = (tile / tileMap[0].length) << 4;
                            // Without a tile index these fall back to the current x and y, so a
                            // side code with no tile leaves the position where it is. With
                            // tileWidth 16, tile 45 gives 97, one pixel past the tile's right
                            // edge, and leftOfTile gives 78, two pixels before its left edge.
                            int rightOfTile = tile == -1 ? actor.posX : tileWidth + tileLeft + 1;
                            int leftOfTile = tile == -1 ? actor.posX : tileLeft - 2;
                            int belowTile = tile == -1 ? actor.posY : tileHeight + tileTop + 1;
                            int aboveTile = tile == -1 ? actor.posY : tileTop - 2;
                            int mapWidth = tileMap[0].length * tileWidth;
                            // Side codes combine flags: 1 and 2 are the left and right map edges,
                            // 16 and 32 a tile on the actor's left or right, 64 and 128 a tile
                            // above or below. Each combination the actor handles has its own case,
                            // and any other combination is ignored.
                            switch (side) {
                                case 1:
                                    actor.posX = actor.width >> 1;
                                    actor.velocityX = 0;
                                    break;
                                case 2:
                                    actor.velocityX = 0;
                                    actor.posX = mapWidth - 2 - (actor.width >> 1);
                                    break;
                                case 16:
                                    actor.velocityX = 0;
                                    actor.posX = rightOfTile;
                                    break;
                                case 32:
                                    actor.velocityX = 0;
                                    actor.posX = leftOfTile;
                                    break;
                                case 64:
                                    actor.velocityZ = 0;
                                    if (tile != -1) {
                                        actor.posZ = belowTile;
                                    }
                                    break;
                                case 65:
                                    actor.posX = actor.width >> 1;
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    break;
                                case 66:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = mapWidth - 2 - (actor.width >> 1);
                                    break;
                                case 80:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = rightOfTile;
                                    if (tile != -1) {
                                        actor.posZ = belowTile;
                                    }
                                    break;
                                case 96:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = leftOfTile;
                                    if (tile != -1) {
                                        actor.posZ = belowTile;
                                    }
                                    break;
                                case 128:
                                    actor.velocityZ = 0;
                                    if (tile != -1) {
                                        actor.posZ = aboveTile;
                                    }
                                    break;
                                case 129:
                                    actor.posX = actor.width >> 1;
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    break;
                                case 130:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = mapWidth - 2 - (actor.width >> 1);
                                    break;
                                case 144:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = rightOfTile;
                                    if (tile != -1) {
                                        actor.posZ = aboveTile;
                                    }
                                    break;
                                case 160:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = leftOfTile;
                                    if (tile != -1) {
                                        actor.posZ = aboveTile;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        moveActor(actor);
                        break;
                    }
                    case 16:
                        if (actor.flippedX) {
                            // State 16 repeats while player.frameIndexes[1] is 31 or 32; otherwise the
                            // actor is thrown into state 771.
                            if (player.frameIndexes[1] != 31 && player.frameIndexes[1] != 32) {
                                changeState(actor, null, (short) 771);
                            } else {
                                changeState(actor, null, (short) 16);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (actor.pixelOffsetX) {
                    case 531: {
                        int[] cell = makeRange(actor.posX, actor.posZ);
                        int[] targetCell = makeRange(actor.frame, actor.animTick);
                        boolean alignedX = cell[0] == targetCell[0];
                        boolean alignedY = cell[1] == targetCell[1];
                        if (alignedX) {
                            actor.velocityX = 0;
                        }
                        if (alignedY) {
                            actor.velocityZ = 0;
                        }
                        // The timer is compared before it is decremented, so a timer of 0 ends the
                        // move on the first frame. Once both axes are aligned, the short-circuit
                        // skips the decrement.
                        if ((alignedX && alignedY) || actor.pivotY-- == 0) {
                            changeState(actor, null, (short) 0);
                            actor.velocityZ = 0;
                            actor.velocityX = 0;
                        }
                        resolveCollision(actor, player);
                        int hit = getRangeTo(actor);
                        short side = (short) (hit >> 16);
                        short tile = (short) (hit & 0xffff);
                        if (side >= 0) {
                            int tileLeft = (tile % tileMap[0].length) << 4;
                            int tileTop = (tile / tileMap[0].length) << 4;
                            int rightOfTile = tile == -1 ? actor.posX : tileWidth + tileLeft + 1;
                            int leftOfTile = tile == -1 ? actor.posX : tileLeft - 2;
                            int belowTile = tile == -1 ? actor.posY : tileHeight + tileTop + 1;
                            int aboveTile = tile == -1 ? actor.posY : tileTop - 2;
                            // Only tile contacts are handled here, so map-edge codes such as 1, 2
                            // or 65 change nothing in this state.
                            switch (side) {
                                case 16:
                                    actor.velocityX = 0;
                                    actor.posX = rightOfTile;
                                    break;
                                case 32:
                                    actor.velocityX = 0;
                                    actor.posX = leftOfTile;
                                    break;
                                case 64:
                                    actor.velocityZ = 0;
                                    // There is no tile check in this state, so with tile -1
                                    // groundY takes the current y.
                                    actor.posZ = belowTile;
                                    break;
                                case 80:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = rightOfTile;
                                    actor.posZ = belowTile;
                                    break;
                                case 96:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = leftOfTile;
                                    actor.posZ = belowTile;
                                    break;
                                case 128:
                                    actor.velocityZ = 0;
                                    actor.posZ = aboveTile;
                                    break;
                                case 144:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = rightOfTile;
                                    actor.posZ = aboveTile;
                                    break;
                                case 160:
                                    actor.velocityX = 0;
                                    actor.velocityZ = 0;
                                    actor.posX = leftOfTile;
                                    actor.posZ = aboveTile;
                                    break;
                                default:
                                    break;
                            }
                        }
                        moveActor(actor);
                        if (actor.flippedX) {
                            changeState(actor, null, (short) 0);
                        }
                        break;
                    }
                    case 533: {
                        resolveCollision(actor, player);
                        int[] cell = makeRange(actor.posX, actor.posZ);
                        int[] targetCell = makeRange(actor.frame, actor.animTick);
                        boolean alignedX = cell[0] == targetCell[0];
                        boolean alignedY = cell[1] == targetCell[1];
                        if (alignedX) {
                            actor.velocityX = 0;
                        }
                        if (alignedY) {
                            actor.velocityZ = 0;
                        }
                        if (alignedX && alignedY) {
                            changeState(actor, null, (short) 0);
                            actor.velocityZ = 0;
                            actor.velocityX = 0;
                        }
                        moveActor(actor);
                        break;
                    }
                    case 534:
                        // Landing with stats[1] equal to 1 hands a point and state 7 to the player
                        // and stops the actor. Any other landing waits for the animation before
                        // state 0.
                        if (actor.velocityY > 0 && actor.posY >= actor.posZ) {
                            if (actor.frameIndexes[1] == 1) {
                                setFrame(actor, 14, actor.getLayerMode(), true);
                                player.setLayerMode(1);
                                changeState(player, null, (short) 7);
                                actor.velocityX = 0;
                                actor.velocityZ = 0;
                                actor.velocityY = 0;
                            } else if (actor.flippedX) {
                                changeState(actor, null, (short) 0);
                            }
                        }
                        moveActor(actor);
                        break;
                    default:
                        resolveCollision(actor, player);
                        if (actor.flippedX) {
                            changeState(actor, null, (short) 0);
                        }
                        break;
                }
                break;
            case 3:
                switch (actor.pixelOffsetX) {
                    case 768:
                    case 769:
                        if (actor.flippedX) {
                            changeState(actor, null, (short) 0);
                        }
                        break;
                    case 770:
                    case 771:
                    case 772:
                        applyTileAnchor(actor);
                        // Landing from 770 or 771 goes to 772, and landing from 772 goes to 1792
                        // (group 7).
                        if (actor.velocityY > 0 && actor.posY >= actor.posZ) {
                            if (actor.pixelOffsetX != 770 && actor.pixelOffsetX != 771) {
                                changeState(actor, null, (short) 1792);
                            } else {
                                changeState(actor, null, (short) 772);
                            }
                        }
                        moveActor(actor);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (actor.pixelOffsetX) {
                    case 1536:
                        if (actor.flippedX) {
                            changeState(player, null, (short) 0);
                            changeState(actor, null, (short) 0);
                            actor.posY = actor.posZ;
                            // If the cell under the released actor is blocked, it is placed at the
                            // player's x instead.
                            if (isOne(tileFlagsAt(actor.posX, actor.posZ))) {
                                actor.posX = player.posX;
                            }
                        } else if (player.pixelOffsetX == 531) {
                            changeState(actor, player, (short) 1537);
                        } else if (player.pixelOffsetX == 532) {
                            changeState(actor, player, (short) 1542);
                        } else if (player.pixelOffsetX != 1280) {
                            changeState(actor, null, (short) 0);
                            actor.posY = actor.posZ;
                            if (isOne(tileFlagsAt(actor.posX, actor.posZ))) {
                                actor.posX = player.posX;
                            }
                        }
                        break;
                    case 1537:
                        if (player.frameIndexes[3] > 0) {
                            // Raising y by 3 starts the actor above groundY, so the landing test
                            // in 1538 does not pass on its first frame.
                            actor.posY -= 3;
                            changeState(actor, player, (short) 1538);
                        }
                        break;
                    case 1538:
                    case 1539:
                        applyTileAnchor(actor);
                        if (actor.velocityY > 0 && actor.posY >= actor.posZ) {
                            if (actor.pixelOffsetX == 1538) {
                                changeState(actor, player, (short) 1539);
                            } else {
                                changeState(actor, player, (short) 1792);
                            }
                        }
                        moveActor(actor);
                        break;
                    case 1541:
                        if (actor.posY >= actor.posZ) {
                            changeState(actor, player, (short) 0);
                        }
                        moveActor(actor);
                        break;
                    case 1542:
                        if (actor.flippedX) {
                            // From phase 3 on, the hold ends in 770. Before that, actor and player
                            // are put back into the 1536/1280 pair.
                            if (phase >= 3) {
                                changeState(actor, player, (short) 770);
                            } else {
                                changeState(actor, player, (short) 1536);
                                changeState(player, actor, (short) 1280);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Health is checked before the state, so a group-7 actor with no health goes
                // straight to 3840 whatever its animation.
                if (actor.health <= 0) {
                    changeState(actor, null, (short) 3840);
                    break;
                }
                switch (actor.pixelOffsetX) {
                    case 1792:
                        if (actor.flippedX) {
                            changeState(actor, null, (short) 2048);
                        }
                        break;
                    case 1793:
                        if (actor.flippedX) {
                            changeState(actor, null, (short) 2049);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                if (actor.flippedX) {
                    changeState(actor, null, (short) 0);
                }
                break;
            case 10:
                if (actor.flippedX) {
                    changeState(actor, null, (short) 0);
                }
                moveActor(actor);
                break;
            case 15:
                if (actor.flippedX) {
                    // Kinds 11 to 16 return to state 9 after this animation; every other kind runs
                    // its own event.
                    if (actor.spriteId >= 11 && actor.spriteId <= 16) {
                        changeState(actor, null, (short) 9);
                    } else {
                        leaveScene(getBaseLevel(actor.lastHit));
                    }
                }
                break;
            case 127:
                if (actor.pixelOffsetX != 0) {
                    actor.accelY = 0;
                    actor.velocityY = 0;
                    actor.velocityZ = 0;
                    actor.velocityX = 0;
                    actor.posY = actor.posZ;
                    changeState(actor, null, (short) 0);
                }
                break;
            default:
                break;
        }
    }

    /** Volume settings screen: left and right change the volume. */
    private void paintUnits(Graphics g) {
        fillScreen(g, 0);
        g.setFont(font);
        g.drawImage(getImage(42), 0, 0, 0);
        // The layout is fixed to a 480x320 screen, whatever the canvas size.
        final int w = 480;
        final int h = 320;

        g.setColor(0xffffff);
        g.setClip(0, 0, w, h);
        drawCorners(g, 4, getImage(1));

        g.setColor(0xffffff);
        g.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf\u5927\u5c0f", w / 2, 193, 17);
        g.drawImage(getImage(54), w / 2, h / 2, 3);
        g.setClip((w / 2) - 149, (h / 2) - 42, (volume / 10) * 6, 27);
        // The clip width grows with volume, so image 55 is revealed in proportion, e.g. volume 48
        // gives 48 * 54 / 95 = 27 pixels, and 95 gives the full 54.
        g.setClip((w / 2) + 8, (h / 2) - 30, (volume * 54) / 95, 60);
        g.drawImage(getImage(55), w / 2, h / 2, 3);

        activeView = 1;

        // Leaving this screen restarts track 0, reloads level 12 and prepares every music track
        // again.
        if (isCancelKey(action) || hitBackButton()) {
            playMusic(0);
            loadLevel(12, 12, true);
            loadFirstTrack();
            loadSecondTrack();
            prepareMusic4();
            loadThirdTrack();
            loadFourthTrack();
            prepareMusic1();
            prepareMusic2();
            prepareMusic3();
        } else if (!intsEqual(action, 7) && !hitMenuButton()) {
            if (isAlly(action)) {
                if (volume > 0) {
                    if (volume > 0) {
                        // Volume moves in steps of 16, and the new level is passed to
                        // volumeControl right away.
                        volume -= 16;
                    }

                    playMusic(0);
                    volumeControl.setLevel(volume);
                }
            } else if (isBossStage(action)) {
                // The bound is checked before adding, so from 80 one more step gives 96.
                if (volume < 95) {
                    volume += 16;
                }

                playMusic(0);
                volumeControl.setLevel(volume);
            }
        }
    }

    private int tileFlagsAt(int x, int y) {
        return getTile(offsetOf(x, y));
    }

    private void endScene() {
        resetState();
        leaveScene(-2);
        pendingScreen = 6;
    }

    /** Per-frame update of an actor that times out after a fixed number of frames. */
    private void updateTimedActor(Sprite actor) {
        switch ((byte) (actor.pixelOffsetX >> 8)) {
            case 0:
                actor.posY = actor.posZ;
                // The timer counts frames in group 0: the effect appears at frame 350, and the
                // actor goes to 3840 at frame 450, 100 frames later.
                actor.pivotY++;
                if (actor.pivotY == 350) {
                    setFrame(actor, actor.frameIndexes[1] + 3, actor.getLayerMode(), true);
                    break;
                }
                // This is reached only when the timer is not 350, because that frame breaks out
                // early.
                if (actor.pivotY == 450) {
                    changeState(actor, null, (short) 3840);
                }
                break;
            case 1:
                switch (actor.pixelOffsetX) {
                    case 256:
                    case 257:
                    case 258:
                        // Here a fallSpeed of 0 already counts as landed, unlike the other landing
                        // tests, which need a positive fallSpeed.
                        if (actor.velocityY >= 0 && actor.posY >= actor.posZ) {
                            changeState(actor, null, (short) 259);
                        }
                        break;
                    case 259:
                        if (actor.flippedX) {
                            changeState(actor, null, (short) 0);
                        }
                        break;
                    default:
                        break;
                }
                moveActor(actor);
                break;
            case 4:
                // The actor is removed as soon as the player is also in group 4.
                if ((byte) (player.pixelOffsetX >> 8) == 4) {
                    changeState(actor, null, (short) 3840);
                }
                break;
            case 15:
                // While the actor stays in group 15, its event runs again on every frame.
                leaveScene(getBaseLevel(actor.lastHit));
                break;
            default:
                break;
        }
    }

    /** Pause screen; the menu key resumes play and the stage music. */
    private void paintEffects(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 480, 320);
        g.setColor(0xFFFFFF);
        drawAlignedText(g, "\u6e38\u620f\u6682\u505c", (480 / 2), (320 / 2) - 40, 17);
        drawCorners(g, 2, getImage(1));
        if (intsEqual(keyCode, 7) || hitMenuButton()) {
            // Resuming restores lastLane, and setStage builds the looping player for the focus
            // track before playMusic is asked for the same track.
            setState(lastLane);
            setStage(focus);
            playMusic(focus);
        }
    }

    /**
     * Evaluates a condition of the form "name op value". The operators are
     * = ! < > and [ (at most) and ] (at least); without an operator the result is false.
     */
    private static boolean isNumeric(String expr) {
        boolean verify = true;
        int ops = 0;

        // Operators are tried in the order = ! < > [ ], not by where they appear. A string holding
        // several of them is split at the one earliest in this list, e.g. "a<=3" splits at '='.
        while (ops < 6) {
            if (expr.indexOf("=!<>[]".charAt(ops)) == -1) {
                ops++;
            } else {
                // The name is everything before the first occurrence of the operator, and the
                // number is everything after it, e.g. "gold>10" compares lookupValue("gold") with
                // 10.
                int parse = expr.indexOf("=!<>[]".charAt(ops));
                int ascii = lookupValue(expr.substring(0, parse));
                parse++;
                int y = parseIntSafe(expr.substring(parse, expr.length()));

                switch (ops) {
                    case 0:
                        if (ascii != y) {
                            verify = false;
                        }
                        break;
                    case 1:
                        if (ascii == y) {
                            verify = false;
                        }
                        break;
                    case 2:
                        if (ascii >= y) {
                            verify = false;
                        }
                        break;
                    case 3:
                        if (ascii <= y) {
                            verify = false;
                        }
                        break;
                    case 4:
                        if (ascii > y) {
                            verify = false;
                        }
                        break;
                    case 5:
                        if (ascii < y) {
                            verify = false;
                        }
                        break;
                    default:
                        verify = false;
                        break;
                }

                return verify;
            }
        }

        verify = false;
        return verify;
    }

    private ObjectList buildTriggers() {
        ObjectList j;

        try {
            j = new ObjectList();
            playerName = "读取中";
            // The store is opened without creating it, so a missing "chenz" store throws and
            // the method returns null.
            RecordStore recordStore = RecordStore.openRecordStore("chenz", false);
            byte[] triggerData = recordStore.getRecord(1);
            ByteArrayInputStream baroo = new ByteArrayInputStream(triggerData);
            DataInputStream dataIn = new DataInputStream(baroo);
            // Record 1 must hold a UTF string, two ints and a boolean, written in this order. They
            // come back as four strings in the same order.
            j.add(dataIn.readUTF());
            j.add("" + dataIn.readInt());
            j.add("" + dataIn.readInt());
            j.add("" + dataIn.readBoolean());
            recordStore.closeRecordStore();
            dataIn.close();
            playerName = "读取完成";
        } catch (Exception dm8) {
            playerName = "读取失败";
            logError(dm8, "lod");
            return null;
        }

        return j;
    }

    /** Removes the trigger with the given id; -1 and -2 remove all triggers. */
    private void setSpeed(int i) {
    	// Ids -1 and -2 clear every entry and reset triggerCount to 0.
    	if (i == -1 || i == -2) {
    		projectiles.clear();
            triggerCount = 0;
    		return;
    	}
    	int j = this.projectiles.size() - 1;
        for (; j >= 0; j--)
        {
        	// Each entry is a String array with its id at index 4. The scan runs from the end, and
        	// only the first match is removed.
        	if (parseIntSafe(((String[])this.projectiles.get(j))[4]) == i) {
        		this.projectiles.removeAt(j);
                String s = "delTrig=" + j;
        		return;
        	}
        }
    }

	private void setStage(final int n) {
        // Clearing the field first means a failed creation leaves bgmPlayer null, never the
        // previous track's player.
        this.bgmPlayer = null;
        try {
            // Tracks load from the resource root, and the content type is derived from the file
            // name. An index outside musicFiles throws here and is swallowed.
            this.bgmPlayer = Manager.createPlayer(openResource("/" + GameCanvas.musicFiles[n]), getMimeType(GameCanvas.musicFiles[n]));
            this.bgmPlayer.realize();
            this.bgmPlayer.prefetch();
        }
        catch (Exception ex) {}
        // A loop count of -1 repeats the track without end. This sits in its own try so a null or
        // failed player is swallowed as well.
        try {
            this.bgmPlayer.setLoopCount(-1);
        }
        catch (Exception ex2) {}
    }
}
