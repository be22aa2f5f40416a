package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Main game canvas: sprite collision tests, per-command and per-state actor updates,
// damage handling, aiming math, palette recoloring and the transition animation.
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Stick vector set by aimSector, with y positive upward; aimSector never leaves either
     * component at 0.
     */
    public static int dirX;

    public static int dirY;

    public static int targetX;

    public static int targetY;


    static int areaHeight;

    static int radius;



    static int anchorX;

    static int anchorY;

    static int outX;

    static int outY;







    public Player mediaPlayer;


    public int menuScroll = 0;






    public boolean pauseDrawn;




    // Replaces palette colours in the PLTE chunk of a PNG image and rewrites the chunk CRC.
    // colors holds pairs of (original RGB, replacement RGB).
    private static void recolorPng(final byte[] bytes, final int[] colors)
    {
        if (bytes == null || colors == null)
            return;
        int index = 8;
        // Chunks are walked from byte 8, just past the PNG signature; each step skips the 4-byte
        // length, the 4-byte type, the data and the 4-byte CRC. bytes must contain a PLTE chunk,
        // since the walk has no end check.
        while (!((bytes[index+4]==0x50 && bytes[index+5]==0x4C && bytes[index+6]==0x54 && bytes[index+7]==0x45)))
        {
            index += readInt32(bytes, index);
            index += 8;
            index += 4;
        }
        final int plteLength = readInt32(bytes, index);
        final int numEntries = plteLength / 3;
        final int plteStart = index + 8;
        final int plteEnd = plteStart + plteLength;
        index = plteStart;
        int e = 0;
        while (e < numEntries)
        {
            // Only the low 24 bits of each int are compared, and an odd trailing element of colors
            // is ignored. The first matching pair wins, so a replaced entry is not matched again
            // by a later pair. Example: {0xFF0000, 0x00FF00} turns every pure red entry green.
            for (int m = 0; m < colors.length >> 1; m++)
            {
                final int idx = m << 1;
                final byte c1r = (byte)((colors[idx] >> 16) & 0xFF);
                final byte c1g = (byte)((colors[idx] >> 8) & 0xFF);
                final byte c1b = (byte)(colors[idx] & 0xFF);
                final byte map1r = bytes[index];
                final byte map1g = bytes[index + 1];
                final byte map1b = bytes[index + 2];
                if ((c1r == map1r) && (c1g == map1g) && (c1b == map1b))
                {
                    bytes[index] = (byte)((colors[idx + 1] >> 16) & 0xFF);
                    bytes[index + 1] = (byte)((colors[idx + 1] >> 8) & 0xFF);
                    bytes[index + 2] = (byte)(colors[idx + 1] & 0xFF);
                    break;
                }
            }
            ++e;
            index += 3;
        }
        // CRC-32 covers the chunk type and the palette data
        final int crcStart = plteStart - 4;
        final int crcEnd = plteEnd;
        final int crcLength = numEntries * 3 + 4;
        // The checksum starts as all ones and is inverted at the end, as CRC-32 requires.
        int checksum = -1;
        int tableIndex = 256;
        final int[] crcTable = new int[tableIndex];
        while (tableIndex-- != 0)
        {
            int crc = tableIndex;
            int bit = 8;
            do
            {
                // -306674912 is 0xEDB88320 as a signed int, the reflected CRC-32 polynomial used
                // by PNG.
                if ((crc & 1) == 1)
                    crc = ((crc >>> 1) ^ -306674912);
                else
                    crc = (crc >>> 1);
            } while (--bit != 0);
            crcTable[tableIndex] = crc;
        }
        index = crcStart;
        do
            checksum = (checksum >>> 8) ^ crcTable[((bytes[index] ^ checksum) & 255)];
        while (++index < crcLength + crcStart);
        checksum = ~checksum;
        // The CRC is written big-endian into the 4 bytes right after the palette data.
        bytes[crcEnd] = (byte)((checksum >> 24) & 255);
        bytes[crcEnd + 1] = (byte)((checksum >> 16) & 255);
        bytes[crcEnd + 2] = (byte)((checksum >> 8) & 255);
        bytes[crcEnd + 3] = (byte)(checksum & 255);
    }

    private static void swap(final int[] array, final int i1, final int i2)
    {
        final int j = array[i1];
        array[i1] = array[i2];
        array[i2] = j;
    }

    // Sorts key ascending and applies the same permutation to value.
    private void quickSort(final int[] key, final int[] value, int lower, int upper)
    {
        int center, pivot, ascend, descend;

        FinishedInterleavedLoop:
        do {
            // The middle element is swapped to upper and used as pivot, so already sorted input
            // still splits evenly.
            center = (lower + upper) / 2;
            swap(key, center, upper);
            swap(value, center, upper);
            pivot = key[upper];
            descend = lower - 1;
            ascend = upper;
            do
            {
                do
                    ++descend;
                while (key[descend] < pivot);
                do
                {
                    // The ascend==0 check keeps the scan from reading below index 0 when every key
                    // on the left exceeds the pivot.
                    if (ascend == 0)
                        break;
                    --ascend;
                }
                while (key[ascend] > pivot);
                swap(key, descend, ascend);
                swap(value, descend, ascend);
            }
            while (descend < ascend);
            // The loop's last swap happens after the pointers cross. Swapping again undoes it
            // before the pivot moves from upper into its final slot at descend.
            swap(value, descend, ascend);
            swap(key, descend, ascend);
            swap(key, descend, upper);
            swap(value, descend, upper);
            // Only the left part recurses; the loop handles the right part and ends once that part
            // has at most one element.
            if (descend - lower > 1) quickSort(key, value, lower, descend - 1);
            if (upper - descend <= 1) break FinishedInterleavedLoop;
            lower = descend + 1;
        }
        while (true);
    }

    private static boolean isBasicChar(final char ch)
    {
        // Code units below 255 pass; the short cast makes units from 0x8000 upward negative, so
        // they pass too.
        return ((short) ch) < 255;
    }

    private static boolean pointInRect(final int i, final int j,
                                       final int width, final int height,
                                       final int rectWidth, final int rectHeight)
    {
        // width and height act as the rectangle's left and top. Edges are excluded, so a point
        // exactly on a border is outside.
        return i > width && i < width + rectWidth && j > height
               && j < height + rectHeight;
    }

    /**
     * Tests a's box from xTable against b's box from yTable, so swapping the arguments gives a
     * different test. Children, paused sprites and missing tables never collide.
     */
    private static boolean collides(Sprite a, Sprite b)
    {

        boolean intersects = false;

        if (a.isChild || b.isChild)
            return false;

        if (a.xTable == null || b.yTable == null)
            return false;
        if (a.paused || b.paused)
            return false;

        // Depth tolerance is b.zHeight by default, 20 when b is sprite 24 or 25, and 14 when a's
        // id is at least 11 and its pixelOffsetX lies in 517..528. A sprite 0 with pixelOffsetX
        // 518 uses 30 instead.
        int scale = b.zHeight;

        if (b.spriteId == 25 || b.spriteId == 24)
            scale = 20;
        else if (a.spriteId >= 11)
            if ((a.pixelOffsetX >= 517) && (a.pixelOffsetX <= 528))
                scale = 14;

        if (Math.abs(a.posZ - b.posZ) <= (a.spriteId == 0 && a.pixelOffsetX == 518 ? 30 : scale))
        {
            int a_x1 = a.xTableAt(0) + a.posX;
            int a_y1 = a.xTableAt(1) + a.posY;
            int a_x2 = a.xTableAt(2) + a.posX;
            int a_y2 = a.xTableAt(3) + a.posY;

            int b_x1 = b.yTableAt(0) + b.posX;
            int b_y1 = b.yTableAt(1) + b.posY;
            int b_x2 = b.yTableAt(2) + b.posX;
            int b_y2 = b.yTableAt(3) + b.posY;

            // The ±1 shrink needs more than touching: boxes must overlap by at least 2 units on
            // each axis. Example: a spans x 0..10; b starting at x 8 hits, at x 9 it does not.
            if (b_x1 + 1 > a_x2 - 1)
            {
                intersects = false;
            }
            else if (a_x1 + 1 > b_x2 - 1)
            {
                intersects = false;
            }
            else if (b_y1 + 1 > a_y2 - 1)
            {
                intersects = false;
            }
            else if (a_y1 + 1 > b_y2 - 1)
            {
                intersects = false;
            }
            else if (a_x1 == a_x2 && a_y1 == a_y2)
            {
                intersects = false;
            }
            else if (b_x1 == b_x2 && b_y1 == b_y2)
            {
                intersects = false;
            }
            else
            {
                intersects = true;
            }
        }
        return intersects;
    }

    // Returns the first cell value along the path that differs from the start cell,
    // or the start cell's value when the whole path matches.
    private int firstHitTile(int fromX, int toX, int fromY, int toY)
    {
        int base;
        // When both coordinate sums are below 16 in magnitude, only the destination cell is
        // returned. Otherwise the rectangle between the points is scanned row by row.
        if (Math.abs(fromX + toX) >= 16 || Math.abs(fromY + toY) >= 16)
        {
            base = tileFlagsAt(fromX, fromY);
            int step;
            // One step sign serves both axes: +1 only when neither coordinate decreases. If the
            // axes move in opposite directions, the inner loop's condition fails at once and base
            // is returned.
            if (fromX <= toX && fromY <= toY)
                step = 1;
            else
                step = -1;
            for (; step == 1 ? fromY <= toY : fromY >= toY; fromY += step)
            {
                for (int x = fromX; step == 1 ? x <= toX : x >= toX; x += step)
                {
                    int type = tileFlagsAt(x, fromY);
                    if (base != type)
                        return type;
                }
            }
            return base;
        }
        base = tileFlagsAt(toX, toY);
        return base;
    }

    private Sprite findBlockingSprite(final Sprite entity, final int movementX, final int movementY)
    {
        // The entity is shifted temporarily to test the move; movementY moves posZ. Every exit
        // restores the original position.
        entity.posX += movementX;
        entity.posZ += movementY;
        for (int i = 0; i < spriteList.size(); i++)
        {
            final Sprite hitEntity = getActor(i);
            if (hitEntity == entity) continue;
            // Returns the first overlapping sprite in list order; the tolerances are half the
            // other sprite's width and zHeight.
            if (hitEntity.overlaps(entity, hitEntity.width >> 1, hitEntity.zHeight >> 1))
            {
                entity.posX -= movementX;
                entity.posZ -= movementY;
                return hitEntity;
            }
        }
        entity.posX -= movementX;
        entity.posZ -= movementY;

        return null;
    }

    private void resetSprite(Sprite p)
    {

        p.linkedSprite.isChild = false;

        // The pending step moves into offsetX before step is cleared; swapping these two lines
        // would store 0. linkedSprite must not be null.
        p.offsetX = p.step;
        p.step = 0;

        p.linkedSprite.posY = 0;
        p.linkedSprite.posX = 0;

        setFrame(p.linkedSprite, 0, p.getLayerMode(), true);

    }

    private void applyCommand(final Sprite entity, final int status)
    {
        // Unknown statuses return without touching the animation; 1024 replays the current
        // animation, frameIndexes[1], without changing motion.
        switch (status)
        {
            case 257:
                entity.velocityY = -15;
                entity.accelY = 3;
                break;

            case 258:
                entity.accelY = 3;
                break;

            case 259:
                entity.velocityX = 0;
                entity.accelY = 0;
                entity.velocityY = 0;
                entity.velocityZ = 0;
                break;

            case 1024:
                break;

            default:
                return;
        }

        setFrame(entity, entity.frameIndexes[1], entity.getLayerMode(), true);
    }

    private void applyStateChange(final Sprite entity, final Sprite other, final int state)
    {
        switch (state)
        {
            case 0:
                entity.velocityX = 0;
                entity.accelY = 0;
                entity.velocityY = 0;
                entity.velocityZ = 0;

                // Keeps only the horizontal facing: bit 2 selects 2 and anything else 1, dropping
                // the depth bits 4 and 8 that directionTo adds.
                if ((entity.getLayerMode() & 2) != 0)
                    entity.setLayerMode(2);
                else
                    entity.setLayerMode(1);

                setFrame(entity, 0, entity.getLayerMode(), true);
                break;

            case 2:
            case 1:
                // Modes not listed here leave the motion unchanged.
                switch (entity.getLayerMode())
                {
                    case 1:
                        setVelocity(entity, -4, 0, 0, 0);
                        break;

                    case 2:
                        setVelocity(entity, 4, 0, 0, 0);
                        break;

                    case 4:
                        setVelocity(entity, 0, 2, 0, 0);
                        break;

                    case 5:
                        setVelocity(entity, -4, -2, 0, 0);
                        break;

                    case 6:
                        setVelocity(entity, 4, -2, 0, 0);
                        break;

                    case 8:
                        setVelocity(entity, 0, 2, 0, 0);
                        break;

                    case 9:
                        setVelocity(entity, -4, 2, 0, 0);
                        break;

                    case 10:
                        setVelocity(entity, 4, 2, 0, 0);
                        break;
                }

                setFrame(entity, 1, entity.getLayerMode(), false);
                break;

            case 6:
                setFrame(entity, 1, entity.getLayerMode(), true);
                break;

            case 4:
            case 5:
                // frame and animTick act as a target x and z here (case 533 loads them from
                // getPositionPair); the entity turns and moves toward that point on both axes.
                if (entity.frame > entity.posX)
                {
                    entity.setLayerMode(2);
                    entity.velocityX = 4;
                }
                else
                {
                    entity.setLayerMode(1);
                    entity.velocityX = -4;
                }
                if (entity.animTick > entity.posZ)
                {
                    entity.setLayerMode(entity.getLayerMode() | 8);
                    entity.velocityZ = 2;
                }
                else
                {
                    entity.setLayerMode((entity.getLayerMode() | 4));
                    entity.velocityZ = -2;
                }
                switch (entity.pixelOffsetX)
                {
                    // pixelOffsetX 5 doubles the horizontal speed to ±8.
                    case 5:
                        entity.velocityX <<= 1;
                        setFrame(entity, 1, entity.getLayerMode(), true);
                        break;

                    default:
                        setFrame(entity, 1, entity.getLayerMode(), true);
                        break;
                }
                break;

            case 768:
                // A player attacker turns the entity to face the player; any other attacker leaves
                // mode 2.
                if ((other != null) && (other.spriteId == 0) && ((other.getLayerMode() & 2) != 0))
                    entity.setLayerMode(1);
                else if (other != null)
                    entity.setLayerMode(2);

                // Hit reactions run only when the target survives; a kill has already switched it
                // to state 770 inside applyDamage.
                if ((other == null) || !applyDamage(entity, other))
                {
                    if (other != null)
                        attackTarget(other, entity);
                    setFrame(entity, 5, entity.getLayerMode(), true);
                    placeHudSprite(entity, false);
                }
                break;

            case 769:
                if ((other != null) && (other.spriteId == 0) && ((other.getLayerMode() & 2) != 0))
                    entity.setLayerMode(1);
                else if (other != null)
                    entity.setLayerMode(2);

                if ((other == null) || !applyDamage(entity, other))
                {
                    if (other != null)
                        attackTarget(other, entity);
                    moveActor(entity);
                    setFrame(entity, 4, entity.getLayerMode(), true);
                    placeHudSprite(entity, true);
                }
                break;

            case 771:

            case 770:

                // Facing is copied from the attacker (with none, the own facing is inverted) and
                // then flipped, with velocityX set to ±8.
                // If neither bit 1 nor 2 is set, the copied facing and velocityX stay as they
                // were.
                entity.setLayerMode(other != null ? other.getLayerMode() : ~entity.getLayerMode());
                entity.velocityZ = 0;

                entity.accelY = 3;
                entity.velocityY = -13;
                if ((entity.getLayerMode() & 2) != 0)
                {
                    entity.setLayerMode(1);
                    entity.velocityX = 8;
                }
                else if ((entity.getLayerMode() & 1) != 0)
                {
                    entity.setLayerMode(2);
                    entity.velocityX = -8;
                }

                if ((other == null) || !applyDamage(entity, other))
                {
                    boolean canMove_x;

                    // Horizontal knockback is cancelled when the first differing cell along the
                    // path is hostile; the upward launch still applies.
                    canMove_x = !isOne(firstHitTile(entity.posX,
                            entity.posX + entity.velocityX,
                            entity.posZ,
                            entity.posZ + entity.velocityZ));

                    if (!canMove_x)
                    {
                        entity.velocityX = 0;
                    }
                    if (state == 771)
                    {
                        setFrame(entity, 7, entity.getLayerMode(), true);
                    }
                    else
                    {
                        setFrame(entity, 6, entity.getLayerMode(), true);
                    }
                    placeHudSprite(entity, false);
                }

                break;

            case 772:

                entity.accelY = 3;
                entity.velocityY = -6;
                // A zero velocityX counts as negative and becomes -4.
                if (entity.velocityX > 0)
                {
                    entity.velocityX = 4;
                }
                else
                {
                    entity.velocityX = -4;
                }

                boolean canMove_x = !isOne(firstHitTile(entity.posX,
                        entity.posX + entity.velocityX,
                        entity.posZ,
                        entity.posZ + entity.velocityZ));

                if (!canMove_x)
                {
                    entity.velocityX = 0;
                }

                setFrame(entity, 12, entity.getLayerMode(), true);
                break;

            case 1792:
                setFrame(entity, 12, entity.getLayerMode(), true);
                break;

            case 1538:

                entity.accelY = 6;
                entity.velocityY = -10;
                // The direction comes from the player's facing, not from other.
                if ((player.getLayerMode() & 2) != 0)
                    entity.velocityX = 14;
                else
                    entity.velocityX = -14;

                if (!applyDamage(entity, other))
                    setFrame(entity, 11, entity.getLayerMode(), true);
                break;

            case 1542:
                setFrame(entity, 9, entity.getLayerMode(), true);
                placeHudSprite(entity, false);

                // Damage applies only while phase is below 3; the animation and HUD sprite are
                // placed regardless.
                if (this.phase < 3)
                    applyDamage(entity, other);
                break;

            case 533:
                final int[] frameParams = getPositionPair(38, 8);
                entity.frame = frameParams[0];
                entity.animTick = frameParams[1];
                entity.velocityX = -8;
                entity.setLayerMode(1);
                
                setFrame(entity, 2, entity.getLayerMode(), true);
                break;
            case 531:

                setFrame(entity, 2, entity.getLayerMode(), true);
                break;
            case 512:
                break;

            case 1537:
                if ((player.getLayerMode() & 2) != 0)
                {
                    entity.setLayerMode(2);
                    entity.velocityX = 4;
                }
                else
                {
                    entity.setLayerMode(1);
                    entity.velocityX = -4;
                }

                // The missile starts at the player's x and 12 above its own posY. It is stopped
                // horizontally if its path meets a hostile cell.
                entity.posX = player.posX;
                entity.posY -= 12;

                final boolean MissileCanMove = !GameCanvas.isOne(firstHitTile(entity.posX,
                        entity.posX + entity.velocityX,
                        entity.posZ,
                        entity.posZ + entity.velocityZ));

                if (!MissileCanMove)
                {
                    entity.velocityX = 0;
                }
                setFrame(entity, 10, entity.getLayerMode(), true);
                break;

            case 1539:

                markCell(5, 1);

                entity.accelY = 3;
                entity.velocityY = -6;
                if ((entity.getLayerMode() & 2) != 0)
                {
                    entity.velocityX = 4;
                }
                else
                {
                    entity.velocityX = -4;
                }

                boolean canMove = !isOne(firstHitTile(entity.posX,
                        entity.posX + entity.velocityX,
                        entity.posZ,
                        entity.posZ + entity.velocityZ));

                if (!canMove)
                {
                    entity.velocityX = 0;
                }

                setFrame(entity, 12, entity.getLayerMode(), true);
                break;

            case 1536:

                entity.velocityX = 0;
                entity.velocityZ = 0;

                // Placed at the player's depth, half its width out on the side the player faces,
                // and turned back toward the player.
                entity.posY = player.posY - 6;
                entity.posZ = player.posZ;
                if ((player.getLayerMode() & 2) != 0)
                {
                    entity.setLayerMode(1);
                    entity.posX = player.posX + (entity.width >> 1);
                }
                else
                {
                    entity.setLayerMode(2);
                    entity.posX = player.posX - (entity.width >> 1);
                }

                setFrame(entity, 8, entity.getLayerMode(), true);
                break;

            case 2048:
                setFrame(entity, 13, entity.getLayerMode(), true);
                break;
            case 3840:
                // Each rowCounts entry is applied before animation 14; a null array skips this
                // step.
                if (entity.rowCounts != null)
                {
                    for (int i = 0; i < entity.rowCounts.length; i++)
                        spawnEffect(entity, entity.rowCounts[i]);
                }
                setFrame(entity, 14, entity.getLayerMode(), true);
                break;
            default:
                setFrame(entity, 0, entity.getLayerMode(), true);
                break;
        }
    }

    private static void setCounter(final String key, final int value)
    {
        ((Object[]) entryTable.get(findEntryIndex(key)))[1] = String.valueOf(value);
    }

    // Two images slide apart, then another pair slides back together.
    private void drawLoadScreen(Graphics g)
    {
        // Anchor 33 is Graphics.HCENTER | BOTTOM. The first pair moves outward 7 pixels per two
        // ticks (9 on the last step), then images 133 and 109 start at the outer positions and
        // close back to 205/265.
        g.setClip(0, 0, 480, 320);
        if (animStep >= 51 && animStep < 54)
        {
            g.drawImage(getImage(131), 205, 265, 33);
            g.drawImage(getImage(132), 265, 265, 33);
        }
        else if (animStep > 53 && animStep < 56)
        {
            g.drawImage(getImage(131), 198, 265, 33);
            g.drawImage(getImage(132), 272, 265, 33);
        }
        else if (animStep > 55 && animStep < 58)
        {
            g.drawImage(getImage(131), 191, 265, 33);
            g.drawImage(getImage(132), 279, 265, 33);
        }
        else if (animStep > 57 && animStep < 60)
        {
            g.drawImage(getImage(131), 184, 265, 33);
            g.drawImage(getImage(132), 286, 265, 33);
        }
        else if (animStep > 59 && animStep < 62)
        {
            g.drawImage(getImage(131), 175, 265, 33);
            g.drawImage(getImage(132), 295, 265, 33);
        }
        else if (animStep > 61 && animStep < 64)
        {
            g.drawImage(getImage(133), 295, 265, 33);
            g.drawImage(getImage(109), 175, 265, 33);
        }
        else if (animStep > 63 && animStep < 66)
        {
            g.drawImage(getImage(133), 286, 265, 33);
            g.drawImage(getImage(109), 184, 265, 33);
        }
        else if (animStep > 65 && animStep < 68)
        {
            g.drawImage(getImage(133), 279, 265, 33);
            g.drawImage(getImage(109), 191, 265, 33);
        }
        else if (animStep > 67 && animStep < 70)
        {
            g.drawImage(getImage(133), 272, 265, 33);
            g.drawImage(getImage(109), 198, 265, 33);
        }
        else if (animStep > 69 && animStep < 73)
        {
            g.drawImage(getImage(133), 265, 265, 33);
            g.drawImage(getImage(109), 205, 265, 33);
        }
        // animStep advances only from 41 to 71, so it halts at 72 with the last pair drawn; steps
        // 41 to 50 draw nothing.
        if (animStep < 72 && animStep > 40)
            animStep++;
    }

    private void loadResources(final int[] ids)
    {
        for (int i = 0; i < ids.length; i++)
            loadResource(ids[i]);
    }

    private static boolean intsEqual(final int i1, final int i2)
    {
        return i1 == i2;
    }

    // Applies damage from source to target; returns true when the target was killed.
    private boolean applyDamage(final Sprite target, Sprite source)
    {
        boolean killed = false;
        // Damage is applied only while health is positive, but the kill check below runs
        // regardless.
        if (target.health > 0)
        {
            if (source != null && source.spriteId == 0)
            {
                int[] timeline_ = source.timeline;
                final int attack = source.frameIndexes[1];
                int index = 0;
                // look up the damage entry for the attacker's current animation
                while (true)
                {
                    if (index >= source.colCounts.length)
                    {
                        index = 0;
                        break;
                    }
                    if (attack == source.colCounts[index])
                        break;
                    ++index;
                }
                final int healthDelta = timeline_[index];
                target.health -= healthDelta;
                if (gameMode == 3)
                    newScore += (player.damage + healthDelta);

                // Each hit adds twice the damage to the attacker's lifetime, except a hit of
                // exactly 200, and lifetime is capped at scaleZ. Example: damage 15, lifetime 40
                // and scaleZ 100 give 70.
                if (healthDelta != 200)
                    source.lifetime = healthDelta * 2 + source.lifetime;

                if (source.lifetime > source.scaleZ)
                    source.lifetime = source.scaleZ;
            }
            else if (source != null)
            {
                // Other attackers deal timeline[baseFrame]; a null source deals 10.
                target.health -= source.timeline[source.baseFrame];
            }
            else
            {
                target.health -= 10;
            }
        }

        // Targets whose pixelOffsetX is 1538 or 770 skip this branch, so a target already in that
        // state does not replay the sound or get changed to 770 again.
        if (target.health <= 0 && target.pixelOffsetX != 1538 && target.pixelOffsetX != 770)
        {
            try
            {
                // Any failure while playing the sound, including a missing player or no
                // VolumeControl, is swallowed so the kill still happens. volumeControl keeps the
                // last VolumeControl found.
                final Control[] controls = mediaPlayer.getControls();
                for (int i = 0; i < controls.length; i++)
                {
                    if (controls[i] instanceof VolumeControl)
                    {
                        volumeControl = (VolumeControl) controls[i];
                    }
                }
                volumeControl.setLevel(volume);
                mediaPlayer.start();
            }
            catch (final Exception ignored)
            {
            }
            // health is forced to 0 after the state change, so overkill never leaves a negative
            // value.
            changeState(target, source, (short) 770);
            target.health = 0;
            killed = true;
        }
        return killed;
    }

    private static boolean registerKey(final String key, final String value)
    {
        // Duplicate keys leave the existing entry unchanged and return false. String.valueOf turns
        // a null value into the text "null".
        if (findEntryIndex(key) == -1)
        {
            final String[] entry = {key, String.valueOf(value)};
            entryTable.add(entry);
            return true;
        }
        else
        {
            return false;
        }
    }

    // Maps a touch point on the on-screen stick to a direction sector and updates the knob position.
    private static int aimSector(final int mouseX, final int mouseY)
    {
        int sector = 0;

        offsetX = 78;
        offsetY = 5;
        anchorX = 124;
        anchorY = 274;
        outX = 124;
        outY = 274;
        targetX = mouseX;
        targetY = mouseY;
        // dirY is flipped so up is positive; both components are measured from the stick centre
        // (offsetX + radius, areaHeight - radius - offsetY).
        dirX = mouseX - offsetX - radius;
        dirY = areaHeight - mouseY - radius - offsetY;

        // Zero components become 1, so length is at least 1 and the divisions below never divide
        // by zero.
        if (dirX == 0)
            dirX = 1;

        if (dirY == 0)
            dirY = 1;

        int length = (int) IntSqrt.isqrt(dirX * dirX + dirY * dirY);

        // Unit vector scaled by 1000. Example: dirX 30 and dirY 40 give length 50 and (600, 800).
        final int normalizedDirX = dirX * 1000 / length;
        final int normalizedDirY = dirY * 1000 / length;

        final int tempMouseX = radius * normalizedDirX / 1000 + radius + offsetX;
        final int tempMouseY = radius * normalizedDirY / 1000 + areaHeight - radius - offsetY;

        final int tempMouseYOffset = normalizedDirY * radius / 1000;

        final int localX = anchorX;
        final int localY = anchorY;

        // Inside the radius, measured from the fixed anchor (124, 274), the knob follows the
        // touch; outside it, the knob sits on the circle.
        boolean drawRange = radius > (int) IntSqrt.isqrt((mouseX - localX) * (mouseX - localX) + (mouseY - localY) * (mouseY - localY));
        if (drawRange)
        {
            outX = mouseX;
            outY = mouseY;
        }
        else
        {
            outX = tempMouseX;
            // Subtracting twice the offset flips y back to screen orientation, so outY is about
            // areaHeight - radius - offsetY - radius*normalizedDirY/1000.
            outY = tempMouseY - tempMouseYOffset * 2;
        }

        // angle is the cosine in hundredths, always within -100..100. The example above gives 60,
        // which is sector 6 when the touch is above the centre.
        int angle = normalizedDirX / 10;
        // Within 12 of the centre, only the near-horizontal sectors 3 and 4 are reported;
        // everything else gives 0.
        if (length >= 12)
        {
            if (angle >= -40 && angle < 35 && mouseY < areaHeight - radius - offsetY)
            {
                sector = 1;
            }
            else if (angle >= -90 && angle < -40 && mouseY < areaHeight - radius - offsetY)
            {
                sector = 5;
            }
            else if (angle >= 35 && angle < 90 && mouseY < areaHeight - radius - offsetY)
            {
                sector = 6;
            }
            else if (angle >= -90 && angle < 90 && mouseY >= areaHeight - radius - offsetY)
            {
                // Any touch at or below the centre line with angle in -90..89 is sector 2.
                sector = 2;
            }
            else if (angle <= -90 && mouseX <= radius + offsetX)
            {
                sector = 3;
            }
            else if (angle >= 90 && mouseX > radius + offsetX)
            {
                sector = 4;
            }
        }
        else
        {
            if (angle <= -90 && mouseX <= radius + offsetX)
            {
                sector = 3;
            }
            else if (angle >= 90 && mouseX > radius + offsetX)
            {
                sector = 4;
            }
        }

        return sector;
    }

    private static int directionTo(final Sprite entity, final int tx, final int ty)
    {
        int dx = tx - entity.posX;
        int dy = ty - entity.posZ;

        int direction = entity.getLayerMode();

        // Bit 1 or 2 marks negative or positive x, and 4 or 8 negative or positive z; for example
        // 10 = 2|8. With dx 0 and dy nonzero the current mode is kept; a target at the same point
        // returns 1.
        if (dy > 0)
        {
            if (dx > 0)
                direction = 10;
            else if (dx < 0)
                direction = 9;
        }
        else if (dy < 0)
        {
            if (dx > 0)
                direction = 6;
            else if (dx < 0)
                direction = 5;
        }
        else
        {
            direction = dx > 0 ? 2 : 1;
        }
        return direction;
    }
}
