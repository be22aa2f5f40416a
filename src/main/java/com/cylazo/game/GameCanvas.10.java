package com.cylazo.game;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Main game canvas.
 *
 */
public final class GameCanvas extends Canvas implements Runnable {

    public int      level;





    public int      idleTicks;

    public int      flashTicks;






    /**
     * Packs the move check into one int: the low 16 bits hold getFacing(k1) and the upper bits
     * hold a single bit per blocking cause. 0x10000 and 0x20000 mean the left and right map edges.
     * 0x40000 and 0x80000 mean the left and right view edges. 0x100000, 0x200000, 0x400000 and
     * 0x800000 mean blocked to the left, right, up and down.
     */
    private int getRangeTo(Sprite k1) {
        int velX = k1.velocityX;//X軸方向移動量
        int velZ = k1.velocityZ;//Z軸方向移動量
        int x = k1.posX;//X座標
        int z = k1.posZ;//Z座標
        int x2 = x + velX;//次のX座標
        int z2 = z + velZ;//次のZ座標
        int result;
        if (velX != 0 && velZ != 0) {
            tileFlagsAt(x, z);//現在のセル
            final boolean right = velX > 0;//右に移動
            final boolean down = velZ > 0;//下に移動
            final int nxx = firstHitTile(x, x2, z, z);//次のX座標までのセル
            final int tzx = firstHitTile(x, x, z, z2);//次のZ座標までのセル
            final int nxxi = offsetOf(x2, z);//次のセル
            final int nxzi = offsetOf(x, z2);//次のセル
            final int direction = getFacing(k1);
            int flags = 0;
            //左端
            if (x2 <= k1.width >> 1 && velX < 0) {
                if (tzx == -1) {
                    k1.velocityZ = 0;
                }
                result = direction & 0xFFFF | 0x10000;
            //右端
            } else if (x2 >= tileMap[0].length * tileWidth - (k1.width >> 1) && velX > 0) {
                if (tzx == -1) {
                    k1.velocityZ = 0;
                }
                result = direction & 0xFFFF | 0x20000;
            } else {
                if (nxx == -1) flags = right ? 32 : 16;//移動先
                if (tzx == -1 || nxzi == -1 || z2 > tileMap.length * tileHeight2) flags |= down ? 128 : 64;//下

                if ((isOne(nxx) && isOne(tzx))//ふさがっている場合
                    || (nxxi == -1 && nxzi == -1)) {
                    flags = (right ? 32 : 16) | (down ? 128 : 64);
                } else if (isOne(nxx) && (!isOne(tzx) || tzx != -1)) {
                    flags = right ? 32 : 16;
                } else if (isOne(nxx) && nxx == -1 || !isOne(tzx)) {
                    if (x2 - viewX <= k1.width >> 1) {
                        if (tzx == -1) {
                            k1.velocityZ = 0;
                        }
                        return direction & 0xFFFF | 0x40000;
                    }
                    // 480 is the visible width measured from viewX. The sprite may not get closer
                    // than half its width to either view edge.
                    if (x2 - viewX >= 480 - (k1.width >> 1)) {
                        if (tzx == -1) {
                            k1.velocityZ = 0;
                        }
                        return direction & 0xFFFF | 0x80000;
                    }
                } else {
                    flags |= down ? 128 : 64;
                }
                // The 16/32/64/128 flags become 0x100000/0x200000/0x400000/0x800000 after the
                // shift, so diagonal moves report the same codes as the single-axis branch below.
                result = flags << 16 | direction & 0xFFFF;
            }
        } else {
            if (velX != 0) {
                final int tx = tileFlagsAt(x, z);//現在のセル
                final boolean right = velX > 0;//右に移動
                final int nxx = firstHitTile(x, x2, z, z2);
                final int direction = getFacing(k1);
                if (x2 <= k1.width >> 1 && !isOne(nxx)
                        && velX < 0) {
                    return direction & 0xFFFF | 0x10000;
                }
                if (x2 >= tileMap[0].length * tileWidth - (k1.width >> 1)
                        && !isOne(nxx) && velX > 0) {
                    return direction & 0xFFFF | 0x20000;
                }
                // A hostile tile ahead only counts as a block when its cell index is above the
                // current cell index and not negative.
                if (isOne(nxx) && tx < nxx && nxx >= 0) {
                    return right ? direction & 0xFFFF | 0x200000
                            : direction & 0xFFFF | 0x100000;
                }
                if (x2 - viewX <= k1.width >> 1 && !isOne(nxx)) {
                    return direction & 0xFFFF | 0x40000;
                }
                if (x2 - viewX >= 480 - (k1.width >> 1)
                        && !isOne(nxx)) {
                    return direction & 0xFFFF | 0x80000;
                }
            } else if (velZ != 0) {
                final boolean down = velZ > 0;
                final int xindex = tileFlagsAt(x2, z2);
                final int direction = getFacing(k1);
                if (xindex == -1 || isOne(xindex)) {
                    // Only a downward block clears velocityZ. An upward block returns 0x400000 and
                    // leaves the velocity for the caller.
                    if (down) {
                        k1.velocityZ = 0;
                        return direction & 0xFFFF | 0x800000;
                    }
                    return direction & 0xFFFF | 0x400000;
                }
            }
            // -1 means nothing blocks the move, including when both velocities are zero. Because
            // -1 has every bit set, callers must compare against -1 before testing any flag bit.
            result = -1;
        }
        return result;
    }

    /**
     * Returns true when attacker touched defender, either with its own box or with a non-child
     * shadow sprite. A sprite never collides with itself.
     */
    private boolean resolveCollision(Sprite attacker, Sprite defender) {
        boolean hit = false;
        if (attacker != defender) {
            if (collides(attacker, defender)
                    && (byte) (defender.pixelOffsetX >> 8 & ~0) != 3) {//当たり判定が発生した場合
                switch (defender.spriteId) {
                    //プレイヤーにあたった場合
                    case 0:
                        // While shootTimer runs, the player can only be hit by an attacker whose
                        // pixelOffsetX is 533.
                        if (shootTimer != 0
                                && attacker.pixelOffsetX != 533) {
                            return hit;
                        }
                        defender.baseFrame = 0;
                        if (defender.velocityY != 0) {
                            hit = true;
                        }
                        if (hit) {
                            changeState(defender, attacker, (short) 770);
                            break;
                        }
                        if (attacker.spriteId == 25) {
                            changeState(defender, attacker, (short) 770);
                            // After a hit from sprite 25, the player is protected for 80 ticks by
                            // the check above, and the end is flagged.
                            shootTimer = 80;
                            shooting = true;
                            break;
                        }
                        //攻撃を受けた場合
                        switch (attacker.pixelOffsetX) {
                            case 512:
                                if (attacker.spriteId == 8) {
                                    changeState(defender, attacker,
                                            (short) 770);
                                    break;
                                }
                                changeState(defender, attacker, (short) 769);
                                break;
                            case 517:
                            case 518:
                            case 519:
                            case 531:
                            case 545:
                            case 546:
                                changeState(defender, attacker, (short) 770);
                                break;
                            case 533:
                                changeState(defender, attacker, (short) 773);
                                break;
                            default:
                                changeState(defender, attacker, (short) 769);
                                break;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 27:
                        // While flashTicks is nonzero, ids 11..16 ignore every attacker except one
                        // whose pixelOffsetX is 521.
                        if (flashTicks != 0 && attacker.pixelOffsetX != 521) {
                            switch (defender.spriteId) {
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                    return hit;
                                default:
                                    break;
                            }
                        }
                        if (attacker.spriteId == 0) {
                            moved = true;
                            // moved is set for any player contact. Combo and idleTicks only change
                            // for the listed frameIndexes[1] values.
                            switch (attacker.frameIndexes[1]) {
                                case 4:
                                case 11:
                                case 21:
                                    changeState(defender, attacker,
                                            (short) 770);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 15:
                                    // When the defender's pixelOffsetX is 531, the player attacker
                                    // is also put into state 770. This happens before the
                                    // defender's own state change.
                                    if (defender.pixelOffsetX == 531) {
                                        changeState(attacker, defender, (short) 770);
                                    }
                                    changeState(defender, attacker, (short) 769);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 16:
                                case 17:
                                case 18:
                                    if (defender.pixelOffsetX == 531) {
                                        changeState(attacker, defender, (short) 770);
                                    }
                                    changeState(defender, attacker, (short) 768);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 19:
                                    changeState(defender, attacker, (short) 770);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 20:
                                case 33:
                                case 36:
                                    changeState(defender, attacker, (short) 771);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                case 31:
                                case 32:
                                    changeState(defender, attacker, (short) 16);
                                    player.comboCount++;
                                    idleTicks = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 24:
                        changeState(defender, attacker, (short) 1);
                        break;
                    case 25:
                        changeState(defender, attacker, (short) 3840);
                        break;
                    default:
                        break;
                }
                // Reported as a hit even when the switch made no state change, for example with an
                // unlisted spriteId.
                hit = true;
            } else {
                if (defender.spriteId > 10 && defender.spriteId < 17
                        && player.comboCount > 25 && randomRange(0, 10) > 2) {
                    changeState(defender, attacker, (short) 518);
                }
                if (attacker.shadowSprite != null
                        && !attacker.shadowSprite.isChild
                        && collides(attacker.shadowSprite, defender)
                        && (byte) (defender.pixelOffsetX >> 8 & ~0) != 3
                        && (defender.spriteId != 0 || shootTimer == 0)) {
                    setFrame(attacker.shadowSprite, 1,
                            attacker.shadowSprite.getLayerMode(), true);
                    switch (defender.spriteId) {
                        case 0:
                            changeState(defender, attacker, (short) 770);
                            break;
                        default:
                            break;
                    }
                    hit = true;
                }
            }
        }
        return hit;
    }

    /**
     * Steps k1 by 2 units per axis along the direction code from directionTo. The codes combine 1
     * = -X, 2 = +X, 4 = -Z and 8 = +Z, so 5 = 4|1. An axis the code does not name keeps its old
     * velocity. Passing the same sprite twice only returns its layer mode.
     */
    private static int getSeparation(Sprite k1, Sprite k2) {
        final int direction;
        if (k1 == k2) {
            direction = k1.getLayerMode();
        } else {
            int dstX = k2.posX;
            int dstY = k2.posZ;
            int width2 = k2.width;
            int ht = k2.zHeight;
            int mov_X = dstX - k1.posX;
            int mov_Z = dstY - k1.posZ;
            direction = directionTo(k1, dstX, dstY);
            switch (direction) {
                case 1:
                    k1.velocityX = -2;
                    break;
                case 2:
                    k1.velocityX = 2;
                    break;
                case 4:
                    k1.velocityZ = -2;
                    break;
                case 5:
                    k1.velocityX = -2;
                    k1.velocityZ = -2;
                    break;
                case 6:
                    k1.velocityX = 2;
                    k1.velocityZ = -2;
                    break;
                case 8:
                    k1.velocityZ = 2;
                    break;
                case 9:
                    k1.velocityX = -2;
                    k1.velocityZ = 2;
                    break;
                case 10:
                    k1.velocityX = 2;
                    k1.velocityZ = 2;
                    break;
                default:
                    break;
            }
            // An axis stops once k1 is within k2's extent. For example, with k2.posX 100, width 20
            // and k1.posX 85, mov_X is 15, which is at most 20, so velocityX becomes 0.
            if (Math.abs(mov_X) <= width2) {
                k1.velocityX = 0;
            }
            if (Math.abs(mov_Z) <= ht) {
                k1.velocityZ = 0;
            }
        }
        return direction;
    }

    /**
     * Counts fields by counting separators after forcing a trailing one. For example, "a,b,c"
     * becomes "a,b,c," and the result is 3. Empty fields are counted, so "a,,b" gives 3.
     */
    private static int countFields(String string, String seperator) {
        int index = 0;
        // string must not be empty, since substring(-1) throws.
        if (!string.substring(string.length() - 1).equals(seperator)) {
            string = string + seperator;
        }
        int count2;
        for (count2 = 0; index != -1; count2++) {
            index = string.indexOf(seperator, ++index);
            if (index == -1) {
                break;
            }
        }
        return count2;
    }

    /**
     * Reads a binary animation file with sections in this order: modules, frames, per-frame index
     * lists, actions. Any read or format error makes it return null, so callers must check for
     * null.
     */
    private static TileData loadAnimation(String name) {
        TileData animationData = null;
        try {
            animationData = new TileData();
            DataInputStream ds = openResource("/" + name);
            int moduleLength = ds.readUnsignedShort();
            System.out.println("Module Length = " + moduleLength);
            animationData.offsets = new short[moduleLength * 5];
            for (int i = 0; i < moduleLength; i++) {
                // Values above 32767 wrap to negative when stored as short. Readers must mask with
                // 0xFFFF to get them back.
                animationData.offsets[i * 5] = (short) (ds
                        .readUnsignedShort() & 65535);
                animationData.offsets[i * 5 + 1] = (short) (ds
                        .readUnsignedShort() & 65535);
                animationData.offsets[i * 5 + 2] = (short) (ds
                        .readUnsignedShort() & 65535);
                animationData.offsets[i * 5 + 3] = (short) (ds
                        .readUnsignedByte() & 255);
                animationData.offsets[i * 5 + 4] = (short) (ds
                        .readUnsignedByte() & 255);
            }
            int frameLength = ds.readUnsignedShort();
            System.out.println("Frame Length = " + frameLength);
            animationData.leftRows = new short[frameLength][];
            animationData.spriteSheet = new short[frameLength][];
            animationData.maskData = new short[frameLength][];
            animationData.tileImages = new short[frameLength][];
            animationData.bitmapRows = new short[frameLength][];
            for (int l = 0; l < frameLength; l++) {
                animationData.spriteSheet[l] = new short[4];
                animationData.tileImages[l] = new short[4];
                animationData.maskData[l] = new short[4];
                animationData.bitmapRows[l] = new short[4];
            }
            for (int l = 0; l < frameLength; l++) {
                animationData.spriteSheet[l][0] = ds.readShort();
                animationData.spriteSheet[l][1] = ds.readShort();
                animationData.spriteSheet[l][2] = ds.readShort();
                animationData.spriteSheet[l][3] = ds.readShort();
                animationData.maskData[l][0] = ds.readShort();
                animationData.maskData[l][1] = ds.readShort();
                animationData.maskData[l][2] = ds.readShort();
                animationData.maskData[l][3] = ds.readShort();
            }
            for (int l = 0; l < animationData.spriteSheet.length; l++) {
                // Negating indices 0 and 2 and swapping them mirrors the X range about 0. For
                // example, frames {-10, 0, 30, 40} gives boxes {-30, 0, 10, 40}.
                animationData.tileImages[l][0] = (short) -animationData.spriteSheet[l][2];
                animationData.tileImages[l][2] = (short) -animationData.spriteSheet[l][0];
                animationData.tileImages[l][1] = animationData.spriteSheet[l][1];
                animationData.tileImages[l][3] = animationData.spriteSheet[l][3];
                animationData.bitmapRows[l][0] = (short) -animationData.maskData[l][2];
                animationData.bitmapRows[l][2] = (short) -animationData.maskData[l][0];
                animationData.bitmapRows[l][1] = animationData.maskData[l][1];
                animationData.bitmapRows[l][3] = animationData.maskData[l][3];
            }
            for (int l = 0; l < frameLength; l++) {
                // The count is a signed byte. A negative value makes the array allocation throw,
                // and the method returns null.
                byte m = ds.readByte();
                animationData.leftRows[l] = new short[m * 4];
                for (int n = 0; n < m * 4; n++) {
                    animationData.leftRows[l][n] = ds.readShort();
                }
            }
            int actionLength = ds.readUnsignedShort();
            System.out.println("Actions Length =" + actionLength);
            animationData.maskFlags = new byte[actionLength];
            animationData.rightRows = new short[actionLength][];
            for (int l = 0; l < actionLength; l++) {
                int m = ds.readUnsignedByte();
                // opcodes keeps the operand-pair count rather than a separate code. Counts above
                // 127 are stored as negative bytes.
                animationData.maskFlags[l] = (byte) m;
                animationData.rightRows[l] = new short[m * 2];
                for (int n = 0; n < m * 2; n++) {
                    // Operands alternate between a short and a signed byte, so even slots hold
                    // shorts and odd slots hold bytes.
                    if (n % 2 == 0) {
                        animationData.rightRows[l][n] = ds.readShort();
                    } else {
                        animationData.rightRows[l][n] = ds.readByte();
                    }
                }
            }
            closeStream(ds);
            return animationData;
        } catch (Exception e) {
            animationData = null;
        }
        return animationData;
    }

}
