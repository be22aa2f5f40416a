package com.cylazo.game;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 游戏主画布 - 负责场景加载与绘制。
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Image[] tileImages;
    public static int mapPixelWidth;    //Chiều rộng bản đồ(Pixel)
    public static int mapHeight;    //Chiều cao bản đồ(Pixel)
    public static Image backBuffer2;

    public static boolean gameOver = false;

    public static final int lineHeight;
    static StringBuffer logBuffer;
    public static int animStep;
    public static byte sceneState;
    public static final int backWidth;     //Chiều rộng bộ đệm
    public static final int backHeight;
    public static String[] cacheKeys;

    public boolean exitPending; //Người chơi
    public int playerState;
    byte animTick;
    public int lastKey;
    public boolean cinematic;
    boolean keepExtraImages;  //Lớp
    public byte[][] tileMap;
    public int cameraOffset;
    public byte fadeDirection;
    Image[] extraImages; //Số lớp
    public int offsetX2;
    public Player music;
    public int messageTimer;
    Sprite comboBar;   // Thanh tổng Combo
    Sprite followSprite;
    public short bonus;
    public byte fadeMode;
    public boolean battleOver;
    public byte direction;

    /**
     * Resets per-scene state, then reads "/<script>.bin" and loads "<alias>_<n>.png" per
     * background layer. References are nulled before System.gc so old maps and buffers can be
     * reclaimed before new ones are allocated.
     */
    private void loadScene(String script, String alias) {
        clearCache();

        if (!keepExtraImages) {
            extraImages = null;
        }

        setSpeed(-1);
        target = null;
        targetIndex = 0;

        phase = 0;
        playerState = 0;

        personCount = 0;

        leaveScene(-2);
        lastKey = 0;
        cameraOffset = 0;
        boundsClamped = false;

        backBuffer2 = null;
        backGraphics = null;

        bgLayers = null; //背景
        tileMap = null; //地図
        if (layers != null) {
            layers.clear();
        }
        layers = null;

        cameraFollow = null;
        cameraTargetX = 0;
        cameraTargetY = 0;

        cameraSpeedX = 0;
        cameraSpeedY = 0;
        cameraAccelX = 0;
        cameraAccelY = 0;

        viewX = 0;
        viewY = 0;
        tileEndY = 0;
        tileEndX = 0;
        tileStartY = 0;
        tileStartX = 0;

        cinematic = false;

        pendingText = null;
        spawnCount = 0;
        selectedIndex = -1;

        chapter = 0;
        clearState();
        nextWave();
        updateBossState2();
        bonus = 0;

        fadeMode = 0;
        fadeDirection = 0;
        exitPending = false;

        System.gc();
        sceneState = 0;

        // The player exists before the map is read, so its position is registered below even if
        // reading fails.
        player = createSpriteDefault(0, 1, 10, "玩家");

        try {
            DataInputStream stream = openResource("/" + script + ".bin");
            // Header: layer count, rows and cols as unsigned shorts, then two unsigned bytes used
            // as cell width (mapCols) and cell height (tileHeight2).
            layerCount = stream.readUnsignedByte();
            System.out.println("layer = " + script + "=" + layerCount);
            int rows = stream.readUnsignedShort();
            int cols = stream.readUnsignedShort();
            mapCols = stream.readUnsignedByte();
            tileHeight2 = stream.readUnsignedByte();
            // 40 cols of 16-pixel cells give a map 640 pixels wide.
            mapPixelWidth = mapCols * cols;
            mapHeight = tileHeight2 * rows;
            // Only layerCount - 1 grids are kept.
            layers = new ObjectList(layerCount - 1);

            int row;
            int col;
            for (row = 0; row < layerCount - 1; ++row) {
                layers.add(new short[rows][cols]);
            }

            for (row = 0; row < rows; ++row) {
                for (col = 0; col < cols; ++col) {
                    ((short[][]) layers.get(0))[row][col] = stream.readShort();
                }
            }

            // Later grids repeat a size header that is ignored, so they must match the first
            // grid's rows and cols.
            for (int layer = 1; layer < layerCount - 1; ++layer) {
                // レイヤーごとのヘッダは読み飛ばす
                stream.readUnsignedShort();
                stream.readUnsignedShort();
                stream.readUnsignedByte();
                stream.readUnsignedByte();
                for (row = 0; row < rows; ++row) {
                    for (col = 0; col < cols; ++col) {
                        ((short[][]) layers.get(layer))[row][col] = stream.readShort();
                    }
                }
            }

            // Followed by a byte grid with its own size and cell size, kept in tileMap.
            int tileRows = stream.readUnsignedShort();
            if (tileRows != -1) {
                int tileCols = stream.readUnsignedShort();
                tileWidth = stream.readUnsignedByte();
                tileHeight = stream.readUnsignedByte();
                tileMap = new byte[tileRows][tileCols];

                for (row = 0; row < tileRows; ++row) {
                    for (col = 0; col < tileCols; ++col) {
                        tileMap[row][col] = stream.readByte();
                    }
                }
            }

            closeStream(stream);
        } catch (Exception e) {
            logError(e, "Lscene");
        }

        // The prefix picks the area and the boss portrait files in cacheKeys slots 41 and 35.
        // "teach" and unknown prefixes leave areaId from the previous scene.
        if (script.startsWith("dock")) {
            cacheKeys[41] = "bosshead_0.png";
            cacheKeys[35] = "bossface_0.png";
            areaId = 0;

        } else if (script.startsWith("smalltown")) {
            areaId = 1;
            // Only smalltown loads extra images; other scenes keep earlier ones only when
            // keepExtraImages is set.
            extraImages = new Image[2];
            for (int index = 0; index < extraImages.length; ++index) {
                extraImages[index] = loadImage("smalltown_add" + index + ".png");
            }
            cacheKeys[41] = "bosshead_1.png";
            cacheKeys[35] = "bossface_1.png";

        } else if (script.startsWith("jinjiao")) {

            areaId = 2;
            cacheKeys[41] = "bosshead_2.png";
            cacheKeys[35] = "bossface_2.png";

        } else if (script.startsWith("city")) {

            areaId = 3;
            cacheKeys[41] = "bosshead_3.png";
            cacheKeys[35] = "bossface_3.png";
        } else if (script.startsWith("yewai")) {

            areaId = 4;

            if (bossMode) {
                cacheKeys[41] = "bosshead_2.png";
                cacheKeys[35] = "bossface_2.png";
            } else {
                cacheKeys[41] = "bosshead_3.png";
                cacheKeys[35] = "bossface_3.png";
            }

        } else if (script.startsWith("gong")) {

            areaId = 5;
            cacheKeys[41] = "bosshead_3.png";
            cacheKeys[35] = "bossface_3.png";

        } else if (script.startsWith("dadian")) {

            areaId = 6;
            cacheKeys[41] = "bosshead_4.png";
            cacheKeys[35] = "bossface_4.png";

        } else if (script.startsWith("house")) {

            areaId = 7;
            cacheKeys[41] = "bosshead_5.png";
            cacheKeys[35] = "bossface_5.png";

        } else if (script.startsWith("teach")) {
            cacheKeys[41] = "bosshead_2.png";
            cacheKeys[35] = "bossface_2.png";

        }

        // layerCount must be at least 1 here; 0 gives a negative array size.
        bgLayers = new Image[layerCount - 1];
        tilesetColumns = new int[layerCount - 1];
        int layer;
        if (script.startsWith("teach")) {
            for (layer = 0; layer < layerCount - 1; ++layer) {
                bgLayers[layer] = loadImage(alias + "_" + layer + ".png");
                // Width in 16-pixel units; a 320-pixel image gives 20.
                tilesetColumns[layer] = (bgLayers[layer]).getWidth() >> 4;
            }
        } else {
            for (layer = 0; layer < layerCount - 1; ++layer) {
                bgLayers[layer] = loadImage(alias + "_" + layer + ".png");
                tilesetColumns[layer] = (bgLayers[layer]).getWidth() >> 4;
            }
        }

        backBuffer2 = Image.createImage(backWidth, backHeight);
        backGraphics = backBuffer2.getGraphics();
        // viewX and viewY were zeroed above, so mx and mz are registered as "0".
        registerKey("px", String.valueOf(player.posX));
        registerKey("pz", String.valueOf(player.posZ));
        registerKey("mx", String.valueOf(viewX));
        registerKey("mz", String.valueOf(viewY));
        // The w and m head images swap between slots 19, 32 and 92 depending on bossMode and teach
        // scenes.
        if (!bossMode && !script.startsWith("teach")) {
            cacheKeys[19] = "hp_head_w.png";
            cacheKeys[32] = "phead_w.png";
            cacheKeys[92] = "phead_m.png";

        } else {
            cacheKeys[19] = "hp_head_m.png";
            cacheKeys[32] = "phead_m.png";
            cacheKeys[92] = "phead_w.png";
        }

        loadResources(new int[]{27, 28, 19, 3, 32, 33, 119});

        // comboBar is recreated per scene; followSprite is created once and kept across scenes.
        comboBar = createSprite(23, 4, 7, 0, "连击");

        // Starts hidden; flippedX makes drawPlayerHud place it when a combo shows.
        comboBar.isChild = true;
        comboBar.flippedX = true;

        if (followSprite == null) {
            followSprite = createSprite(47, 4, 7, 0, "ggg");
        }

        messageTimer = 0;
        setViewport(0, 0, 0, 0, true);
    }

    private void setAnimation(Sprite saveData, short animationId) {
        changeState(saveData, null, animationId);
    }

    /**
     * Puts the overlay above the sprite: at its top edge when centered, else half its height plus
     * 30 up; posY 200, height 80 gives 120 or 130.
     */
    private void placeHudSprite(Sprite source, boolean centered) {
        source.overlaySprite.isChild = false;
        if (centered) {
            source.overlaySprite.posY = source.posY - source.height;
        } else {
            source.overlaySprite.posY = source.posY - (source.height >> 1) - 30;
        }
        setFrame(source.overlaySprite, 1, source.getLayerMode(), true);
    }

    private static void closeStream(DataInputStream stream) {
        try {
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private static void logError(Exception e, String message) {
        e.printStackTrace();
        System.out.println("!-------------\n" + message);
        System.out.println(message);
        System.out.println("--------------");
        logBuffer.append("[" + message + "]^" + e.toString() + "^");
    }

    // Xoá trigger theo tên; không có tên thì xoá theo chỉ số
    private void removeTrigger(String name, int index) {
        if (name != null && name.length() != 0) {
            // Triggers are String[] with the name first; only the last added match is removed, and
            // with no match the index is ignored.
            for (int i = projectiles.size() - 1; i >= 0; i--) {
                if (((String[]) projectiles.get(i))[0].equals(name)) {
                    projectiles.removeAt(i);
                    String debugText = "delTrig=" + name;
                    return;
                }
            }
            return;
        }
        setSpeed(index);
    }

    /**
     * One pair moves 7 pixels apart per two steps (9 on the last), then the other pair moves back
     * in; animStep stops at 20, so the last pair holds at 205 and 265.
     */
    private void drawIntro(Graphics canvas) {
        canvas.setClip(0, 0, 480, 320);
        if (animStep >= 0 && animStep < 2) {
            // Anchor 33 is BOTTOM | HCENTER.
            canvas.drawImage(getImage(133), 265, 265, 33);
            canvas.drawImage(getImage(109), 205, 265, 33);
        } else if (animStep > 1 && animStep < 4) {
            canvas.drawImage(getImage(133), 272, 265, 33);
            canvas.drawImage(getImage(109), 198, 265, 33);
        } else if (animStep > 3 && animStep < 6) {
            canvas.drawImage(getImage(133), 279, 265, 33);
            canvas.drawImage(getImage(109), 191, 265, 33);
        } else if (animStep > 5 && animStep < 8) {
            canvas.drawImage(getImage(133), 286, 265, 33);
            canvas.drawImage(getImage(109), 184, 265, 33);
        } else if (animStep > 7 && animStep < 10) {
            canvas.drawImage(getImage(133), 295, 265, 33);
            canvas.drawImage(getImage(109), 175, 265, 33);
        } else if (animStep > 9 && animStep < 12) {
            canvas.drawImage(getImage(131), 175, 265, 33);
            canvas.drawImage(getImage(132), 295, 265, 33);

        } else if (animStep > 11 && animStep < 14) {
            canvas.drawImage(getImage(131), 184, 265, 33);
            canvas.drawImage(getImage(132), 286, 265, 33);
        } else if (animStep > 13 && animStep < 16) {
            canvas.drawImage(getImage(131), 191, 265, 33);
            canvas.drawImage(getImage(132), 279, 265, 33);
        } else if (animStep > 15 && animStep < 18) {
            canvas.drawImage(getImage(131), 198, 265, 33);
            canvas.drawImage(getImage(132), 272, 265, 33);
        } else if (animStep > 17 && animStep < 22) {
            canvas.drawImage(getImage(131), 205, 265, 33);
            canvas.drawImage(getImage(132), 265, 265, 33);
        }

        if (animStep < 20) {
            animStep += 1;
        }

    }

    private static void fillScreen(Graphics canvas, int color) {
        canvas.setColor(color);
        canvas.fillRect(0, 0, 480, 340);
    }

    /**
     * Clips to the target box and shifts the whole buffer so (srcX, srcY) lands at the offset plus
     * offsetX2/offsetY2. The clip is left set.
     */
    private void drawBackBuffer(Graphics canvas, int srcX, int srcY, int width, int height, int offsetX, int offsetY) {
        if (canvas != null) {
            int x = offsetX2 + offsetX;
            int y = offsetY2 + offsetY;

            canvas.setColor(0);
            canvas.setClip(x, y, width, height);
            canvas.drawImage(backBuffer2, x - srcX, y - srcY, 20);
        }
    }

    /**
     * Cell width is half the image; cell 0 sits 1 pixel from the left edge, cell 1 1 pixel from
     * the right, both 2 pixels above the bottom. Unlisted values draw nothing.
     */
    private static void drawCorners(Graphics canvas, int corner, Image image) {
        int halfWidth = image.getWidth() >> 1;
        int height = image.getHeight();
        int xRight = 480 - halfWidth - 1;
        int yBottom = 320 - height - 2;
        switch (corner) {
            case 0:
            case 1:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                break;
            case 2:
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            case 3:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            case 4:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                break;
            case 8:
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            case 9:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            case 12:
                drawFrameCell(0, image, 1, yBottom, 0, canvas, halfWidth, height);
                drawFrameCell(1, image, xRight, yBottom, 0, canvas, halfWidth, height);
                break;
            default:
                return;
        }
    }

    /**
     * Sprite id 0 gets the player HUD; other valid ids get an enemy bar right-aligned at peerId.
     * scaleY and scaleZ act as maxima and must be non-zero.
     */
    private void drawPlayerHud(Graphics surface, Sprite viewport, int peerId) {
        if (viewport.spriteId == 0) {
            surface.drawImage(getImage(28), 0, 18, 0);
            surface.drawImage(getImage(19), 10, 28, 0);
            // HP bar scales to 98 pixels; health 50 of 100 clips to 49.
            surface.setClip(79 - 43, 31, viewport.health * 98 / viewport.scaleY, 19);//HP
            surface.drawImage(getImage(27), 79 - 43, 31, 0);
            surface.setClip(40, 38, viewport.lifetime * 90 / viewport.scaleZ, 17); //SP
            // At full SP the bar blinks, hidden on every third tick of animTick.
            if (viewport.lifetime < viewport.scaleZ) {
                surface.drawImage(getImage(122), 40, 40, 0);
            } else {
                if (++animTick % 3 != 0) {
                    surface.drawImage(getImage(122), 40, 40, 0);
                }
            }

            count = viewport.lifetime * 90 / viewport.scaleZ;
            surface.setClip(0, 0, 480, 320);
            if (viewport.comboCount >= 3) { //連続撃破
                int stringWidth;
                // The label follows the digits: 37 pixels for one digit, else one glyph width
                // more; a 200-pixel digit strip gives 57.
                if (viewport.comboCount < 10) {
                    stringWidth = 2;
                } else {
                    stringWidth = ((getImage(45)).getWidth() / 10) + 2;
                }
                // Placed again whenever flippedX is set, which drawSpriteFrame does when the combo
                // animation finishes a loop.
                if (comboBar.flippedX) {
                    comboBar.isChild = false;
                    setFrame(comboBar, 0, comboBar.getLayerMode(), true);
                }

                drawDigits(surface, "" + viewport.comboCount, getImage(45), 2, 90);
                Image numberBar = getImage(48);

                stringWidth += 35;
                surface.drawImage(numberBar, stringWidth, 90, 0);
            }
        } else if (isValidId(viewport.spriteId)) {
            int bodyWidth = peerId;
            surface.drawImage(getImage(30), bodyWidth, 18, 24);
            // The 51-pixel bar spans peerId - 82 to peerId - 31 and shrinks from the left; health
            // 40 of 100 clips from peerId - 52, 20 wide.
            surface.setClip(bodyWidth - 82 + ((viewport.scaleY - viewport.health) * 51 / viewport.scaleY), 38, viewport.health * 51 / viewport.scaleY, 5);
            surface.drawImage(getImage(29), bodyWidth - 31, 38, 24);
        }
    }

    //------draw frame method----------------------------------------------------------------------------------
    private void drawSpriteFrame(Graphics surface, Sprite character, int column, int animX, boolean isAlly) {
        // isChild sprites are neither drawn nor animated.
        if (character.isChild) {
            return;
        }
        int[] segments = character.pixelData;

        int subcount;
        int frameID = character.lastCollision != -1 ? character.lastCollision : character.frameIndexes[0];

        TileData vector = lookupAction(segments);

        short[] frames = vector.leftRows[frameID];
        short[] virtualOffsets = vector.offsets;

        int src;
        int count1 = frames.length;
        // Each part of a frame takes four shorts: index into the offsets table, flag bits, x
        // offset and y offset.
        for (subcount = 0; subcount < count1; subcount += 4) {
            src = frames[subcount] & 65535;
            // The offsets table holds five shorts per entry: slot in pixelData (which gives the
            // cache index), then source x, y, width and height.
            src *= 5;

            int attachId = frames[subcount + 1] & 255;

            int mainId = segments[virtualOffsets[src]];

            short mainX = virtualOffsets[src + 1];
            short mainY = virtualOffsets[src + 2];
            short mainW = virtualOffsets[src + 3];
            short mainH = virtualOffsets[src + 4];

            // bit 0: lật ngang, bit 1: lật dọc
            boolean reversed_x = isAlly ^ (attachId & 1) != 0;
            int reversed_y = 0;

            reversed_y = ((attachId & 2) != 0 ? 1 : 0) ^ reversed_y;

            // When mirrored, part x offsets are subtracted from column instead of added.
            int df2 = isAlly ? column - frames[subcount + 2] : frames[subcount + 2] + column;
            int imgX = df2;
            int imgY = animX + frames[subcount + 3];

            // A flipped part is moved back by its width or height so it covers the same box; dx
            // 10, width 24, column 100 mirrored gives 90 - 24 = 66.
            imgX -= (reversed_x ? mainW : (short) 0);
            imgY -= (reversed_y != 0 ? mainH : (short) 0);
            // 0 none, 1 horizontal, 2 vertical, 3 both; drawRegionSafe turns this into a Sprite
            // transform.
            int flipMode = !reversed_x && reversed_y == 0 ? 0
                    : (reversed_x && reversed_y == 0) ? 1
                    : (!reversed_x && reversed_y != 0) ? 2
                    : 3;

            drawRegionSafe(surface, (Image) cache[mainId], mainX, mainY, mainW, mainH, flipMode, imgX, imgY, 0);
        }

        // A sprite showing a fixed frame (lastCollision) or frozen by flippedY does not advance
        // its animation.
        if (character.lastCollision != -1 || character.flippedY) {
            return;
        }

        boolean needAction = false;
        TileData currentVector = lookupAction(character.pixelData);

        // frameIndexes holds current frame, action, step within the action, and ticks spent on
        // that step.
        character.frameIndexes[3] += 1;

        // Step durations sit at odd indexes of rightRows[action]; step 2 reads index 5.
        if (character.frameIndexes[3] >= currentVector.rightRows[character.frameIndexes[1]][(character.frameIndexes[2] << 1) + 1]) {
            character.frameIndexes[2] += 1;

            // maskFlags holds the step count per action; past the last step it loops to frameCursor,
            // or to step 0 when frameCursor is -1.
            if (character.frameIndexes[2] > currentVector.maskFlags[character.frameIndexes[1]] - 1) {
                character.frameIndexes[2] = character.frameCursor != -1 ? character.frameCursor : 0;
                needAction = true;
            }

            character.frameIndexes[0] = frameAt(currentVector, character.frameIndexes[1], character.frameIndexes[2]);
            character.frameIndexes[3] = 0;
        }

        // flippedX is true only on the draw where the action wrapped, false on every other
        // advancing draw.
        character.flippedX = needAction;
    }
    //------draw frame method----------------------------------------------------------------------------------

    private static void drawShadowText(Graphics surface, String text, int y) {
        surface.setColor(0);
        surface.drawString(text, 240, y, 17);
        surface.setColor(0);
        surface.drawString(text, 240, y, 17);
    }

    /**
     * Turns a Graphics anchor into offsets and draws top-left, since drawString does not accept
     * VCENTER. Height comes from lineHeight; unlisted anchors draw top-left.
     */
    private static void drawAlignedText(Graphics surface, String text, int x, int y, int anchor) {
        int stringWidth = font.stringWidth(text);
        int fontHeight = lineHeight;

        switch (anchor) {
            case 3:
                stringWidth >>= 1;
                fontHeight >>= 1;
                break;
            case 6:
                fontHeight >>= 1;
                stringWidth = 0;
                break;
            case 10:
                fontHeight >>= 1;
                break;
            case 17:
                stringWidth >>= 1;
                fontHeight = 0;
                break;
            case 24:
                fontHeight = 0;
                break;
            case 33:
                stringWidth >>= 1;
                break;
            case 36:
                stringWidth = 0;
                break;
            case 40:
                break;
            default:
                stringWidth = 0;
                fontHeight = 0;
        }

        // Width 60, lineHeight 20, anchor 3 at (240, 160) draws at (211, 150).
        int[] offset = new int[]{-stringWidth, -fontHeight};
        surface.drawString(text, offset[0] + x + 1, offset[1] + y, 0);
    }

    private static void drawOutlinedText(Graphics surface, String text, int x, int y, int textColor, int outlineColor, int anchor) {
        // Outline colour goes at the eight neighbours, then the text on top.
        surface.setColor(outlineColor);
        surface.drawString(text, x, y, anchor);
        surface.drawString(text, x + 1, y + 1, anchor);
        surface.drawString(text, x - 1, y - 1, anchor);
        surface.drawString(text, x + 1, y - 1, anchor);
        surface.drawString(text, x - 1, y + 1, anchor);
        surface.drawString(text, x, y - 1, anchor);
        surface.drawString(text, x, y + 1, anchor);
        surface.drawString(text, x - 1, y, anchor);
        surface.drawString(text, x + 1, y, anchor);
        surface.setColor(textColor);
        surface.drawString(text, x, y, anchor);
    }

    /**
     * font is a strip of ten equal glyphs '0' to '9'; digits must hold only those characters.
     */
    private static void drawDigits(Graphics surface, String digits, Image font, int x, int y) {
        int digitHeight = font.getHeight();
        int digitWidth = font.getWidth() / 10;

        for (int char2 = 0; char2 < digits.length(); ++char2) {
            int digit = digits.charAt(char2) - 48;
            // Clip to the character's cell and shift the strip so the wanted glyph lands there;
            // char 1 being '7' with 10-pixel glyphs draws the strip at x - 60, putting glyph 7 at
            // x + 10.
            surface.setClip(char2 * digitWidth + x, y, digitWidth, digitHeight);
            surface.drawImage(font, (char2 - digit) * digitWidth + x, y, 0);
        }

        surface.setClip(0, 0, 480, 320);
    }

    /**
     * slideImage is a strip of 102x84 frames; frame n shows at x 135, centred vertically on y.
     */
    private static void drawSlideImage(Graphics surface, Image slideImage, int y, int frame) {
        surface.setClip(135, y - 42, 102, 84);
        surface.drawImage(slideImage, 135 - frame * 102, y, 6);
        surface.setClip(0, 0, 480, 320);
    }

    private static void drawImageRegion(Graphics gc, Image decodedImage, int x, int y, int anchor) {
        // Transform 2 is TRANS_MIRROR, so the whole image is drawn mirrored horizontally.
        gc.drawRegion(decodedImage, 0, 0, decodedImage.getWidth(), decodedImage.getHeight(), 2, x, y, anchor);
    }

    private static void drawRegionSafe(Graphics surface, Image source, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // Maps 1 to TRANS_MIRROR and 2 to TRANS_MIRROR_ROT180, a vertical flip; 0 and 3 already
        // match TRANS_NONE and TRANS_ROT180.
        int flipMode = transform == 2 ? 1
                : (transform == 1 ? 2 : transform);

        // drawRegion throws when the region lies outside the source image; such a part is skipped
        // and the rest of the frame still draws.
        try {
            surface.drawRegion(source, srcX, srcY, width, height, flipMode, x, y, anchor);
        } catch (Exception e) {
        }

    }

    /**
     * Sets or clears flippedY, which stops animation in drawSpriteFrame, on valid sprites from
     * index 1; index 0 is never touched.
     */
    private void updateSpriteFlags(boolean markFlag) {
        int index;
        if (markFlag) {
            index = 1;
            while (index < this.spriteList.size()) {
                if (isValidId(getActor(index).spriteId)) {
                    getActor(index).flippedY = true;
                }
                index++;
            }
        } else {
            index = 1;
            while (index < this.spriteList.size()) {
                if (isValidId(getActor(index).spriteId)) {
                    getActor(index).flippedY = false;
                }
                index++;
            }
        }
    }
}
