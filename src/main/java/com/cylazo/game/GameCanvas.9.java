package com.cylazo.game;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.meteoroid.plugin.vd.DefaultVirtualDevice;

/**
 * Game canvas that parses sequence and trigger data, maps touches on the movement pad, applies hit
 * reactions to sprites and draws the shop buttons.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static boolean soundEnabled = false;
   public static int rageMeter;
   public static int rageMax;
   public Image[] buttonImages;
   public int action;
   public int pointerX;
   public int pointerY;
   public int status;
   public boolean busy;
   public byte animTick2;
   public int attackTimer;
   public ObjectList dialog2;
   public static int offsetX = 0;
   public int selectIndex = 0;
   public int cursorY2 = 240;
   public int cursorX;
   public int cursorY;
   public boolean running;
   public byte loadState;

   private static boolean evaluateCondition(final String scriptString, final String msg) {
      boolean isMatch = true;
      final int type1 = scriptString.indexOf("&&");
      final int type2 = scriptString.indexOf("||");
      String lhs = "";
      String strCompareRight = "";
      // Only an operator at index 1 or later counts; one at the very start is treated as absent.
      // When both occur, && decides the split and the mode.
      if ((type1 > 0) || (type2 > 0)) {
         // split at whichever operator was found
         final int splitAt = (type1 > 0) ? type1 : type2;
         // The character just before the operator is dropped, so operands are expected to be
         // separated by a space: "a && b" gives "a" and "b".
         lhs = scriptString.substring(0, (splitAt - 1)).trim();
         strCompareRight = scriptString.substring((splitAt + 2), scriptString.length()).trim();
      }
      // With && the condition fails only when both sides are numeric, with || when either is, and
      // without an operator when the whole string is; a failure logs msg and returns false.
      if (type1 > 0) {
         if (isNumeric(lhs) && isNumeric(strCompareRight)) {
            isMatch = false;
         }
      } else if (type2 > 0) {
         if (isNumeric(lhs) || isNumeric(strCompareRight)) {
            isMatch = false;
         }
      } else if (isNumeric(scriptString)) {
         isMatch = false;
      }
      if (!isMatch) {
         logMessage(msg);
         return false;
      }
      // With an empty msg a match also needs an entry whose first int is 9 at or after menuIndex;
      // menuIndex moves past the other entries and stops on that one, and the result is false if
      // none remains.
      if (msg.length() <= 0) {
         for (int i = menuIndex; i < currentSprite.size(); ++i) {
            final ObjectList s = (ObjectList) currentSprite.get(i);
            if (s.getInt(0) == 9) {
               return isMatch;
            }
            ++menuIndex;
         }
         return false;
      }
      return isMatch;
   }

   /**
    * Offset of the position the sprite reaches after one step of its current velocity.
    */
   private int getFacing(final Sprite spr) {
      return offsetOf((spr.posX + spr.velocityX), (spr.posZ + spr.velocityZ));
   }

   /**
    * Reads a binary sequence file from the jar root: a model type byte, one ignored byte, frame
    * links of five values, per-frame boxes and tiles, then the palette block. The reads follow the
    * file layout and cannot be reordered.
    */
   private static TileData loadSequence(final String fileName) {
      try {
         final TileData rs = new TileData();
         final DataInputStream in = openResource(("/" + fileName));
         final byte typeOfModel = in.readByte();
         in.readByte();
         final int frameLinkNum = in.readUnsignedShort();
         rs.offsets = new short[(frameLinkNum * 5)];
         for (int i = 0; i < frameLinkNum; ++i) {
            // Unsigned 16-bit values are kept in shorts, so anything above 32767 reads back
            // negative; readers must mask with 0xFFFF to recover it.
            rs.offsets[(i * 5)] = (short) (in.readUnsignedShort() & '\uffff');
            rs.offsets[((i * 5) + 1)] = (short) (in.readUnsignedShort() & '\uffff');
            rs.offsets[((i * 5) + 2)] = (short) (in.readUnsignedShort() & '\uffff');
            rs.offsets[((i * 5) + 3)] = (short) (in.readUnsignedByte() & 255);
            rs.offsets[((i * 5) + 4)] = (short) (in.readUnsignedByte() & 255);
         }
         final int frameNum = in.readUnsignedShort();
         rs.leftRows = new short[frameNum][];
         byte[][] spriteSheetTemp = new byte[frameNum][];
         byte[][] maskTemp = new byte[frameNum][];
         byte[][] tileImagesTemp = new byte[frameNum][];
         byte[][] bitmapRowsTemp = new byte[frameNum][];
         switch (typeOfModel) {
            case 1:
               rs.spriteSheet = new short[frameNum][];
               rs.tileImages = new short[frameNum][];
               spriteSheetTemp = new byte[frameNum][];
               tileImagesTemp = new byte[frameNum][];
               break;
            case 2:
               rs.maskData = new short[frameNum][];
               rs.bitmapRows = new short[frameNum][];
               maskTemp = new byte[frameNum][];
               bitmapRowsTemp = new byte[frameNum][];
               break;
            case 3:
               rs.spriteSheet = new short[frameNum][];
               rs.maskData = new short[frameNum][];
               rs.tileImages = new short[frameNum][];
               rs.bitmapRows = new short[frameNum][];
               spriteSheetTemp = new byte[frameNum][];
               maskTemp = new byte[frameNum][];
               tileImagesTemp = new byte[frameNum][];
               bitmapRowsTemp = new byte[frameNum][];
               break;
         }
         for (int j = 0; j < frameNum; ++j) {
            switch (typeOfModel) {
               // Only type 3 reads per-frame boxes: four bytes into spriteSheet, then four into
               // maskData. tileImages and bitmapRows get their values from the mirroring below.
               case 3:
                  rs.spriteSheet[j] = new short[4];
                  rs.tileImages[j] = new short[4];
                  spriteSheetTemp[j] = new byte[4];
                  tileImagesTemp[j] = new byte[4];
                  in.read(spriteSheetTemp[j], 0, 4);
                  rs.maskData[j] = new short[4];
                  rs.bitmapRows[j] = new short[4];
                  maskTemp[j] = new byte[4];
                  bitmapRowsTemp[j] = new byte[4];
                  in.read(maskTemp[j], 0, 4);
                  break;
            }
            // Each tile is a signed short followed by three signed bytes, stored flat, four values
            // per tile.
            final int tileNum = in.readUnsignedByte();
            rs.leftRows[j] = new short[(tileNum * 4)];
            for (int k = 0; k < (tileNum * 4); ++k) {
               if ((k % 4) == 0) {
                  rs.leftRows[j][k] = in.readShort();
               } else {
                  rs.leftRows[j][k] = in.readByte();
               }
            }
         }
         if (typeOfModel == 3) {
            for (int j2 = 0; j2 < spriteSheetTemp.length; ++j2) {
               for (int k2 = 0; k2 < spriteSheetTemp[0].length; ++k2) {
                  rs.spriteSheet[j2][k2] = spriteSheetTemp[j2][k2];
               }
            }
            for (int j2 = 0; j2 < tileImagesTemp.length; ++j2) {
               for (int k2 = 0; k2 < tileImagesTemp[0].length; ++k2) {
                  rs.tileImages[j2][k2] = tileImagesTemp[j2][k2];
               }
            }
            for (int j2 = 0; j2 < maskTemp.length; ++j2) {
               for (int k2 = 0; k2 < maskTemp[0].length; ++k2) {
                  rs.maskData[j2][k2] = maskTemp[j2][k2];
               }
            }
            for (int j2 = 0; j2 < bitmapRowsTemp.length; ++j2) {
               for (int k2 = 0; k2 < bitmapRowsTemp[0].length; ++k2) {
                  rs.bitmapRows[j2][k2] = bitmapRowsTemp[j2][k2];
               }
            }
            // horizontally mirrored boxes are derived from the read ones
            for (int j2 = 0; j2 < spriteSheetTemp.length; ++j2) {
               // Mirroring swaps and negates the horizontal edges and keeps indices 1 and 3, so
               // spriteSheet {-5, -20, 8, 0} yields tileImages {-8, -20, 5, 0}; maskData mirrors
               // into bitmapRows the same way. The byte cast turns -(-128) back into -128.
               rs.tileImages[j2][0] = (byte) -rs.spriteSheet[j2][2];
               rs.tileImages[j2][2] = (byte) -rs.spriteSheet[j2][0];
               rs.tileImages[j2][1] = rs.spriteSheet[j2][1];
               rs.tileImages[j2][3] = rs.spriteSheet[j2][3];
               rs.bitmapRows[j2][0] = (byte) -rs.maskData[j2][2];
               rs.bitmapRows[j2][2] = (byte) -rs.maskData[j2][0];
               rs.bitmapRows[j2][1] = rs.maskData[j2][1];
               rs.bitmapRows[j2][3] = rs.maskData[j2][3];
            }
         }
         final int paletteCount = in.readUnsignedShort();
         rs.maskFlags = new byte[paletteCount];
         rs.rightRows = new short[paletteCount][];
         for (int l = 0; l < paletteCount; ++l) {
            // Each palette entry is a count byte followed by that many pairs of a signed short and
            // a signed byte. The count is kept as a byte, so counts above 127 read back negative.
            final int blockedBy = in.readUnsignedByte();
            rs.maskFlags[l] = (byte) blockedBy;
            rs.rightRows[l] = new short[(blockedBy * 2)];
            for (int m = 0; m < (blockedBy * 2); ++m) {
               if ((m % 2) == 0) {
                  rs.rightRows[l][m] = in.readShort();
               } else {
                  rs.rightRows[l][m] = in.readByte();
               }
            }
         }
         closeStream(in);
         return rs;
      } catch (final Exception ex) {
         final String fileNameFailed = "err--- " + fileName;
         logError(ex, ("fileNameFailed = " + fileName));
         return null;
      }
   }

   private static ObjectList parseTrigger(final String _code, final String divide) {
      String str = "";
      String code = _code;
      // Appending the divider ends the last token. Dividers are skipped one character at a time,
      // so divide must be a single character.
      code = (code + divide);
      str = "";
      final ObjectList strList = new ObjectList();
      // An empty code yields a list holding one empty string.
      if (code.length() < 2) {
         strList.add("");
         return strList;
      }
      String temp = code;
      for (int oldPos = 0, newPos = 0, i = 0; i < temp.length();) {
         if ((newPos = temp.indexOf(divide, oldPos)) < 0) {
            return strList;
         }
         // Two dividers in a row give an empty token, on which charAt(0) throws, so input must not
         // contain them.
         str = temp.substring(oldPos, newPos);
         // A quoted token runs to the next quote, so it may hold the divider; the quotes are
         // stripped and the divider right after the closing quote is skipped. With "," the input
         // a,"b,c",$x gives a, b,c and the lookup of x.
         if (str.charAt(0) == ("" + '\"').charAt(0)) {
            newPos = temp.indexOf(("" + '\"'), (oldPos + 1));
            str = temp.substring((oldPos + 1), newPos);
            ++newPos;
         }
         // A token starting with $ is replaced by the string form of lookupValue for the rest of
         // the name.
         if (str.charAt(0) == '$') {
            str = (String.valueOf(lookupValue(str.substring(1))));
         }
         strList.add(str);
         ++i;
         oldPos = ++newPos;
      }
      return strList;
   }

   private void loadShopImages() {
      try {
         // Images shop_0 to shop_6 load in order; a failure stops the loop and leaves that slot
         // and later ones null. Slot 6 is the button drawn by drawShopHud.
         buttonImages = new Image[7];
         for (int i = 0; i < 7; ++i) {
            buttonImages[i] = Image.createImage(("/shop/shop_" + i + ".png"));
         }
      } catch (final Exception e) {
      }
   }

   private void setElapsed(final int elapsed) {
      // The first value is stored; the same value again, with nothing pending, moves to
      // pendingAction; once both are set and differ, nextWave runs. Calls of 5, 5, 7 and then any
      // value reach nextWave on the fourth call, while 5, 5, 5 never do.
      if (attackTimer == 0) {
         attackTimer = elapsed;
         animTick2 = 0;
      } else if ((pendingAction == 0) & (attackTimer == elapsed)) {
         attackTimer = 0;
         pendingAction = elapsed;
      } else if ((pendingAction != 0) & (attackTimer != 0) & (attackTimer != pendingAction)) {
         nextWave();
      }
   }

   private void onPointerPressed(final int x, final int y) {
      // The pad accepts x 84 to 164 and y 224 to 314; outside it the cursor goes back to 97, 240,
      // the same as the field defaults.
      if ((x > 83) && (x < 165) && (y > 223) && (y < 315)) {
         // Pointers 0 and 1 each raise their own flag.
         if (DefaultVirtualDevice.pointerID == 0) {
            cursorX = 1;
         }
         if (DefaultVirtualDevice.pointerID == 1) {
            cursorY = 1;
         }
         cursorX2 = x - 28;
         cursorY2 = y - 31;
         // Sectors 1 to 4 select layer modes 4, 8, 1 and 2.
         if (aimSector(x, y) == 1) {
            action = 1;
            // In mode 3, with pixelOffsetX 1 or 2, the cooldown slots latch per direction: a
            // sector clears the other three and restarts the state only on its first press, not
            // while held.
            if ((gameMode == 3) && ((player.pixelOffsetX == 1) || (player.pixelOffsetX == 2))) {
               cooldowns[1] = 0;
               cooldowns[2] = 0;
               cooldowns[3] = 0;
               if (cooldowns[0] == 0) {
                  // The layer mode is set between the two changeState calls so the second one sees
                  // the new direction.
                  changeState(player, null, (short) 0);
                  player.setLayerMode(4);
                  changeState(player, null, (short) 1);
                  cooldowns[0] = 1;
               }
            }
         } else if (aimSector(x, y) == 2) {
            action = 2;
            if ((gameMode == 3) && ((player.pixelOffsetX == 1) || (player.pixelOffsetX == 2))) {
               cooldowns[0] = 0;
               cooldowns[2] = 0;
               cooldowns[3] = 0;
               if (cooldowns[1] == 0) {
                  changeState(player, null, (short) 0);
                  player.setLayerMode(8);
                  changeState(player, null, (short) 1);
                  cooldowns[1] = 1;
               }
            }
         } else if (aimSector(x, y) == 3) {
            action = 3;
            if ((gameMode == 3) && ((player.pixelOffsetX == 1) || (player.pixelOffsetX == 2))) {
               cooldowns[1] = 0;
               cooldowns[0] = 0;
               cooldowns[3] = 0;
               if (cooldowns[2] == 0) {
                  changeState(player, null, (short) 0);
                  player.setLayerMode(1);
                  changeState(player, null, (short) 2);
                  cooldowns[2] = 1;
               }
            }
         } else if (aimSector(x, y) == 4) {
            action = 4;
            if ((gameMode == 3) && ((player.pixelOffsetX == 1) || (player.pixelOffsetX == 2))) {
               cooldowns[1] = 0;
               cooldowns[2] = 0;
               cooldowns[0] = 0;
               if (cooldowns[3] == 0) {
                  changeState(player, null, (short) 0);
                  player.setLayerMode(2);
                  changeState(player, null, (short) 2);
                  cooldowns[3] = 1;
               }
            }
         }
      } else {
         cursorX2 = 97;
         cursorY2 = 240;
         if ((gameMode == 3) && (player.pixelOffsetX != 1)) {
            final short s = player.pixelOffsetX;
         }
      }
   }

   /**
    * Sets the reaction of attacked to actionID: motion, facing and frame state. Layer mode bit 1
    * means negative x, bit 2 positive x, bit 4 negative z and bit 8 positive z, as the velocities
    * below show.
    */
   private void applyAction(final Sprite attacked, final Sprite attacker, final int actionID) {
      int i = 0;
      switch (actionID) {
         case 0:
            // Stopping clears all motion and drops the depth bits, keeping only the horizontal
            // facing; bit 2 wins over bit 1.
            attacked.velocityX = 0;
            attacked.accelY = 0;
            attacked.velocityY = 0;
            attacked.velocityZ = 0;
            if ((attacked.getLayerMode() & 2) != 0) {
               attacked.setLayerMode(2);
            } else {
               attacked.setLayerMode(1);
            }
            setFrame(attacked, 0, attacked.getLayerMode(), true);
            break;
         case 1:
            switch (attacked.getLayerMode()) {
               case 1:
                  setVelocity(attacked, -4, 0, 0, 0);
                  break;
               case 2:
                  setVelocity(attacked, 4, 0, 0, 0);
                  break;
               case 4:
                  setVelocity(attacked, 0, 2, 0, 0);
                  break;
               case 5:
                  setVelocity(attacked, -4, -2, 0, 0);
                  break;
               case 6:
                  setVelocity(attacked, 4, -2, 0, 0);
                  break;
               case 8:
                  setVelocity(attacked, 0, 2, 0, 0);
                  break;
               case 9:
                  setVelocity(attacked, -4, 2, 0, 0);
                  break;
               case 10:
                  setVelocity(attacked, 4, 2, 0, 0);
                  break;
            }
            setFrame(attacked, 1, attacked.getLayerMode(), false);
            break;
         case 2:
            if ((attacked.getLayerMode() & 2) != 0) {
               attacked.velocityX = 6;
            } else if ((attacked.getLayerMode() & 1) != 0) {
               attacked.velocityX = -6;
            }
            if ((attacked.getLayerMode() & 4) != 0) {
               attacked.velocityZ = -3;
            } else if ((attacked.getLayerMode() & 8) != 0) {
               attacked.velocityZ = 3;
            }
            setFrame(attacked, 1, attacked.getLayerMode(), false);
            break;
         case 4:
         case 5:
            // Here frame and animTick hold a target point, which case 533 fills from
            // getPositionPair, and the sprite turns toward it on both axes: a target with larger x
            // and z gives mode 10 and velocity 4, 2.
            if (attacked.frame > attacked.posX) {
               attacked.setLayerMode(2);
               attacked.velocityX = 4;
            } else {
               attacked.setLayerMode(1);
               attacked.velocityX = -4;
            }
            if (attacked.animTick > attacked.posZ) {
               attacked.setLayerMode(attacked.getLayerMode() | 8);
               attacked.velocityZ = 2;
            } else {
               attacked.setLayerMode(attacked.getLayerMode() | 4);
               attacked.velocityZ = -2;
            }
            // Sprites with pixelOffsetX 5 move at 8 instead of 4 horizontally.
            if (attacked.pixelOffsetX == 5) {
               attacked.velocityX <<= 1;
               setFrame(attacked, 1, attacked.getLayerMode(), true);
               break;
            }
            setFrame(attacked, 1, attacked.getLayerMode(), true);
            break;
         case 6:
            setFrame(attacked, 1, attacked.getLayerMode(), true);
            break;
         case 1536:
            attacked.velocityX = 0;
            attacked.velocityZ = 0;
            // The held sprite sits 6 above the player at the same depth, half its width ahead in
            // the player's facing direction and turned back toward the player.
            attacked.posY = (player.posY - 6);
            attacked.posZ = player.posZ;
            if ((player.getLayerMode() & 2) != 0) {
               attacked.setLayerMode(1);
               attacked.posX = (player.posX + (attacked.width >> 1));
            } else {
               attacked.setLayerMode(2);
               attacked.posX = (player.posX - (attacked.width >> 1));
            }
            setFrame(attacked, 7, attacked.getLayerMode(), true);
            break;
         case 1537:
            if ((player.getLayerMode() & 2) != 0) {
               attacked.setLayerMode(2);
               attacked.velocityX = 4;
            } else {
               attacked.setLayerMode(1);
               attacked.velocityX = (-4);
            }
            attacked.posX = player.posX;
            attacked.posY = (attacked.posY - 12);
            // Velocity is dropped when the first tile along the path is hostile, so the sprite is
            // not moved into it.
            if (isOne(firstHitTile(attacked.posX, (attacked.posX + attacked.velocityX), attacked.posZ, (attacked.posZ + attacked.velocityZ)))) {
               attacked.velocityX = 0;
            }
            setFrame(attacked, 9, attacked.getLayerMode(), true);
            break;
         case 1538:
            attacked.accelY = 6;
            attacked.velocityY = -10;
            if ((player.getLayerMode() & 2) != 0) {
               attacked.velocityX = 14;
            } else {
               attacked.velocityX = -14;
            }
            if (!applyDamage(attacked, attacker)) {
               setFrame(attacked, 10, attacked.getLayerMode(), true);
            }
            break;
         case 1539:
            markCell(5, 1);
            attacked.accelY = 3;
            attacked.velocityY = -6;
            if ((attacked.getLayerMode() & 2) != 0) {
               attacked.velocityX = 4;
            } else {
               attacked.velocityX = -4;
            }
            if (isOne(firstHitTile(attacked.posX, (attacked.posX + attacked.velocityX), attacked.posZ, (attacked.posZ + attacked.velocityZ)))) {
               attacked.velocityX = 0;
            }
            setFrame(attacked, 11, attacked.getLayerMode(), true);
            break;
         case 1542:
            setFrame(attacked, 8, attacked.getLayerMode(), true);
            placeHudSprite(attacked, false);
            if (phase < 3) {
               applyDamage(attacked, attacker);
            }
            break;
         case 1792:
            setFrame(attacked, 11, attacked.getLayerMode(), true);
            break;
         case 2048:
            setFrame(attacked, 12, attacked.getLayerMode(), true);
            break;
         case 3840:
            if (attacked.rowCounts != null) {
               for (; i < attacked.rowCounts.length; ++i) {
                  spawnEffect(attacked, attacked.rowCounts[i]);
               }
            }
            setFrame(attacked, 13, attacked.getLayerMode(), true);
            break;
         case 512:
            break;
         case 533: {
            final int[] pos = getPositionPair(38, 8);
            attacked.frame = pos[0];
            attacked.animTick = pos[1];
            attacked.velocityX = (-8);
            attacked.setLayerMode(1);
            setFrame(attacked, 2, attacked.getLayerMode(), true);
            break;
         }
         case 768:
            if (attacker != null) {
               if ((attacker.spriteId == 0) && ((attacker.getLayerMode() & 2) != 0)) {
                  attacked.setLayerMode(1);
               } else {
                  attacked.setLayerMode(2);
               }
               // A true result from applyDamage skips the hit animation and the HUD placement;
               // every case here that calls it follows this rule except 1542, which ignores the
               // result.
               if (applyDamage(attacked, attacker)) {
                  break;
               }
               attackTarget(attacker, attacked);
            }
            setFrame(attacked, 4, attacked.getLayerMode(), true);
            placeHudSprite(attacked, false);
            break;
         case 769:
            if (attacker != null) {
               if ((attacker.spriteId == 0) && ((attacker.getLayerMode() & 2) != 0)) {
                  attacked.setLayerMode(1);
               } else {
                  attacked.setLayerMode(2);
               }
               if (applyDamage(attacked, attacker)) {
                  break;
               }
               attackTarget(attacker, attacked);
            }
            moveActor(attacked);
            setFrame(attacked, 3, attacked.getLayerMode(), true);
            placeHudSprite(attacked, true);
            break;
         case 770:
         case 771:
            if (attacker != null) {
               // With an attacker the victim first takes the attacker's mode, and the flip below
               // turns it to face the attacker while flinging it the way the attacker faces: an
               // attacker facing 2 gives mode 1 and velocityX 8.
               attacked.setLayerMode(attacker.getLayerMode());
               if (applyDamage(attacked, attacker)) {
                  break;
               }
            } else {
               // With no attacker the mode is bit-inverted, so a sprite facing 2 has bit 1 set
               // below, keeps facing 2 and is flung at velocityX -8; facing 1 likewise keeps 1
               // with +8.
               attacked.setLayerMode(~attacked.getLayerMode());
            }
            attacked.velocityZ = 0;
            attacked.accelY = 3;
            attacked.velocityY = -13;
            if ((attacked.getLayerMode() & 2) != 0) {
               attacked.setLayerMode(1);
               attacked.velocityX = 8;
            } else if ((attacked.getLayerMode() & 1) != 0) {
               attacked.setLayerMode(2);
               attacked.velocityX = -8;
            }
            // Horizontal launch is cancelled when the tile ahead or the current cell is hostile,
            // so the sprite only rises and falls in place.
            if (isOne(firstHitTile(attacked.posX, (attacked.posX + attacked.velocityX), attacked.posZ, (attacked.posZ + attacked.velocityZ))) || isOne(tileFlagsAt(attacked.posX, attacked.posZ))) {
               attacked.velocityX = 0;
            }
            if (actionID == 771) {
               setFrame(attacked, 6, attacked.getLayerMode(), true);
            } else {
               setFrame(attacked, 5, attacked.getLayerMode(), true);
            }
            placeHudSprite(attacked, false);
            break;
         case 772:
            attacked.accelY = 3;
            attacked.velocityY = -6;
            // Keeps the sign of the horizontal motion but sets its speed to 4; zero counts as
            // negative.
            if (attacked.velocityX > 0) {
               attacked.velocityX = 4;
            } else {
               attacked.velocityX = -4;
            }
            if (isOne(firstHitTile(attacked.posX, (attacked.posX + attacked.velocityX), attacked.posZ, (attacked.posZ + attacked.velocityZ)))) {
               attacked.velocityX = 0;
            }
            setFrame(attacked, 11, attacked.getLayerMode(), true);
            break;
         case 16:
            if (!applyDamage(attacked, attacker)) {
               setFrame(attacked, 14, attacked.getLayerMode(), true);
               placeHudSprite(attacked, true);
            }
            break;
         default:
            setFrame(attacked, 0, attacked.getLayerMode(), true);
            break;
      }
   }

   private void drawShopHud(final Graphics g) {
      if ((gameMode != 17) && (chapterType == 0)) {
         // Positions assume a 480 pixel wide screen; the shop button is right-aligned at the top.
         g.drawImage(buttonImages[6], (480 - buttonImages[6].getWidth()), 1, 0);
         g.drawImage(keyImage2, 385, 175, 0);
         g.drawImage(healIcon, 430, 175, 0);
         drawOutlinedText(g, ("" + bonusLives), 440, 192, 0, -1, 0);
         drawOutlinedText(g, ("" + bonusPoints), 395, 192, 0, -1, 0);
         // Checked on every draw and before any tap: while lives remain, health of 10 or less
         // costs one life, is refilled to 1200 and saved.
         if ((bonusLives > 0) && (player.health <= 10)) {
            --bonusLives;
            player.health = 1200;
            saveProgress();
         }
         // Taps are ignored while busy, or while dialog2 is shown with flashTimer 1.
         if (!busy && ((dialog2 == null) || (flashTimer != 1))) {
            if (player != null) {
               if (pointInRect(pointerX, pointerY, (480 - buttonImages[6].getWidth()), 1, buttonImages[6].getWidth(), buttonImages[6].getHeight())) {
                  // The current gameMode is kept in cursor before switching to mode 152.
                  cursor = gameMode;
                  gameMode = 152;
                  // Resetting the pointer to -1 consumes the tap so one press acts once, even when
                  // nothing is bought.
                  pointerX = -1;
                  pointerY = -1;
               } else if (pointInRect(pointerX, pointerY, 385, 175, keyImage2.getWidth(), keyImage2.getHeight())) {
                  // Points are spent only when lifetime is below 1000; lifetime is set to 1000 and
                  // the rage meter is filled.
                  if ((bonusPoints > 0) && (player.lifetime < 1000)) {
                     --bonusPoints;
                     player.lifetime = 1000;
                     rageMeter = rageMax;
                     saveProgress();
                  }
                  pointerX = -1;
                  pointerY = -1;
               } else if (pointInRect(pointerX, pointerY, 430, 175, healIcon.getWidth(), healIcon.getHeight())) {
                  // A life is spent only when health is not already 1200.
                  if ((bonusLives > 0) && (player.health != 1200)) {
                     --bonusLives;
                     player.health = 1200;
                     saveProgress();
                  }
                  pointerX = -1;
                  pointerY = -1;
               }
            }
         }
      }
   }
}
