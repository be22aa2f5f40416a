package com.cylazo.game;

import android.content.SharedPreferences;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  public static boolean flag = false;


  private static Hashtable scriptCache;
  public int frameKey;
  public int introFrame;
  public boolean introPlaying;
  public boolean introDone;
  public Image[] effectImages;
  public int saveStep;
  public boolean inputLocked;
  public int total;
  public int startX = 0;
  public int startY = 0;
  public int endX = 0;
  public int endY = 0;
  public int selection = 0;
  public int lastMode;
  public int lastScene;
  public int saveRequest;
  public int timer;
  public int turnCount;

  // ---------------------------------------------------------------------------
  // drawPauseScreen
  // ---------------------------------------------------------------------------
  private void drawPauseScreen(Graphics g) {
    g.setFont(font);
    fillScreen(g, 0);
    Image pauseImg = getImage(43);
    drawRegionSafe(g, pauseImg, 0, 0, pauseImg.getWidth(), pauseImg.getHeight(), 0, 240, 160, 3);
    g.setColor(0xFFFFFF);
    drawAlignedText(g, "按任意键返回主菜单", 240, 270, 0x11);

    if (action != 0) {
      // highScores must not be empty. Only its last entry is compared with newScore.
      if (newScore < highScores[highScores.length - 1]) {
        loadLevel(2, 2, false);
      } else {
        loadScores();
      }
    }
    // The rectangle covers the whole 480x320 screen, so any touch counts as "any key".
    if (pointInRect(pointerX, pointerY, 0, 0, 480, 320)) {
      if (newScore < highScores[highScores.length - 1]) {
        loadLevel(2, 2, false);
      } else {
        loadScores();
      }
    }
  }

  // ---------------------------------------------------------------------------
  // drawLoadPrompt
  // ---------------------------------------------------------------------------
  private void drawLoadPrompt(Graphics g) {
    g.setFont(font);
    fillScreen(g, 0);
    g.drawImage(backButton, 0, 0, 0);

    if (pointInRect(pointerX, pointerY, 0, 220, 100, 100)) {
      if (saveRequest == 1) {
        // saveRequest is cleared first so the stage and music are applied only once.
        saveRequest = 0;
        setStage(focus);
        playMusic(focus);
      }
      clearCachedObjects();
      levelTick = 2;
      lastMode = 2;
      loadLevel(2, 2, false);
      // The pointer is moved off-screen so the same tap is not handled again next frame.
      pointerX = -1;
      pointerY = -1;
    } else if (action == 7 || hitMenuButton()) {
      gameMode = 10;
    }
  }

  // ---------------------------------------------------------------------------
  // drawSaveProgress
  // ---------------------------------------------------------------------------
  private void drawSaveProgress(Graphics g) {
    fillScreen(g, 0);
    g.setFont(font);

    // saveStep advances once per frame. Step 0 sets the text, so "保存中" is drawn before the
    // blocking write on step 2. After step 30 the screen moves on.
    if (saveStep == 0) {
      playerName = "保存中";
    } else if (saveStep == 2) {
      try {
        playerName = "保存中";
        // The record layout is UTF text, score, player level, then the boss flag, in that order.
        // Any reader must use the same order.
        RecordStore rs = RecordStore.openRecordStore("chenz", true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeUTF(currentText);
        dos.writeInt(newScore);
        dos.writeInt(player.speed);
        dos.writeBoolean(bossMode);
        byte[] data = bos.toByteArray();
        // Once a record exists, record 1 is overwritten, so only one save slot is kept.
        if (rs.getNumRecords() > 0) {
          rs.setRecord(1, data, 0, data.length);
        } else {
          rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
        dos.close();
        playerName = "保存成功";
      } catch (Exception e) {
        playerName = "保存失败";
      }
    } else if (saveStep > 30) {
      fillScreen(g, 0);
      // The increment below still runs after this reset, so saveStep leaves this frame at 1.
      saveStep = 0;
      setState(3);
      clearEffects();
    }

    saveStep++;
    g.setColor(0xFFFFFF);
    drawAlignedText(g, playerName, 240, 160, 0x03);
  }

  // ---------------------------------------------------------------------------
  // hitBackButton / hitMenuButton
  // ---------------------------------------------------------------------------
  private boolean hitBackButton() {
    // Game modes 17 and 3 use larger hit areas for the buttons.
    if (gameMode == 17 || gameMode == 3) {
      return pointInRect(pointerX, pointerY, 0, 218, 45, 30);
    }
    return pointInRect(pointerX, pointerY, 0, 290, 30, 30);
  }

  private boolean hitMenuButton() {
    if (gameMode == 17 || gameMode == 3) {
      return pointInRect(pointerX, pointerY, 430, 218, 50, 102);
    }
    return pointInRect(pointerX, pointerY, 450, 290, 30, 30);
  }

  // ---------------------------------------------------------------------------
  // isBlocked
  // ---------------------------------------------------------------------------
  private boolean isBlocked(Sprite sp) {
    boolean blocked = false;

    // The sprite type is bits 8 to 15 of pixelOffsetX.
    byte spType = (byte) ((sp.pixelOffsetX >> 8) & 0xFF);

    // 遍历所有精灵检查碰撞
    for (int i = 0; i < spriteList.size(); i++) {
      Sprite other = getActor(i);
      // The first matching sprite switches sp to state 770 and ends the check.
      if (sp != other && collides(other, sp) && isValidId(other.spriteId)
          && (byte) ((other.pixelOffsetX >> 8) & 0xFF) == 6
          // 类型不是 2, 6, 15 时, 改变状态为 770
          && spType != 2 && spType != 6 && spType != 15
          && sp.pixelOffsetX != 0x303 && sp.pixelOffsetX != 0x302) {
        changeState(sp, other, (short) 770);
        blocked = true;
        return blocked;
      }
    }

    // 计算玩家与 sp 的距离
    int dx = player.posX - (sp.posX + sp.velocityX);
    int dy = player.posZ - (sp.posZ + sp.velocityZ);

    boolean canEngage;
    if (Math.abs(dx) <= player.width >> 1 && Math.abs(dy) <= player.height) {
      canEngage = true;
    } else {
      canEngage = false;
    }

    // 如果可以交战
    if (canEngage && !player.visible) {
      if (player.pixelOffsetX == 1 && ((byte) ((player.pixelOffsetX >> 8) & 0xFF)) != 5) {
        // 检查交战类型
        if (((byte) ((sp.pixelOffsetX >> 8) & 0xFF)) == 0) {
          changeState(player, sp, (short) 1280);
          changeState(sp, player, (short) 1536);
          this.target = sp;
          targetIndex = 0;
          phase = 0;
          return true;
        }
        return blocked;
      }
      return blocked;
    }
    return blocked;
  }

  // ---------------------------------------------------------------------------
  // applyTileAnchor
  // ---------------------------------------------------------------------------
  private boolean applyTileAnchor(Sprite sprite) {
    boolean result = false;

    // 获取碰撞数据
    int collisionData = getRangeTo(sprite);
    // The high 16 bits are read as a signed short, so a negative value means no collision and the
    // whole switch is skipped.
    short tileType = (short) (collisionData >> 16);   // 高16位为碰撞类型
    short tileIndex = (short) (collisionData & 0xFFFF); // 低16位为瓦片索引

    // 如果有碰撞
    if (tileType >= 0) {
      // 碰撞瓦片的像素坐标
      int tileMapWidth = tileMap[0].length;
      // % binds tighter than <<, so this is (index % columns) * 16. With 30 columns, index 65
      // gives column 5 and row 2, which is pixel (80, 32).
      int tilePixelX = tileIndex % tileMapWidth << 4;
      int tilePixelY = tileIndex / tileMapWidth << 4;

      // 索引为 -1 时保持精灵当前坐标
      int anchorXRight = (tileIndex == -1) ? sprite.posX : tilePixelX + tileWidth + 1;
      int anchorXLeft = (tileIndex == -1) ? sprite.posX : tilePixelX - 2;
      int anchorYBottom = (tileIndex == -1) ? sprite.posY : tilePixelY + tileHeight + 1;
      int anchorYTop = (tileIndex == -1) ? sprite.posY : tilePixelY - 2;

      int mapTotalWidth = tileMap[0].length * tileWidth;
      // 1/2: 地图左右边缘, 4/8: 屏幕左右边缘, 16/32: 瓦片右/左侧, 64/128: 瓦片下/上方, 其余为组合
      switch (tileType) {
        case 1:
          sprite.posX = sprite.width >> 1;
          sprite.velocityX = 0;
          break;
        case 2:
          sprite.velocityX = 0;
          sprite.posX = mapTotalWidth - 2 - (sprite.width >> 1);
          break;
        case 4:
          // The screen-edge cases only move sprite id 0, and they go through setPosX rather than
          // assigning x directly.
          if (sprite.spriteId == 0) {
            sprite.setPosX(sprite.width >> 1);
            sprite.velocityX = 0;
          }
          break;
        case 8:
          if (sprite.spriteId == 0) {
            sprite.velocityX = 0;
            sprite.setPosX(480 - (sprite.width >> 1));
          }
          break;
        case 16:
          sprite.velocityX = 0;
          sprite.posX = anchorXRight;
          break;
        case 32:
          sprite.velocityX = 0;
          sprite.posX = anchorXLeft;
          break;
        case 64:
          sprite.velocityZ = 0;
          sprite.posZ = anchorYBottom;
          break;
        case 65:
          sprite.posX = sprite.width >> 1;
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          break;
        case 66:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = mapTotalWidth - 2 - (sprite.width >> 1);
          break;
        case 80:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = anchorXRight;
          sprite.posZ = anchorYBottom;
          break;
        case 96:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = anchorXLeft;
          sprite.posZ = anchorYBottom;
          break;
        case 128:
          sprite.velocityZ = 0;
          sprite.posZ = anchorYTop;
          break;
        case 129:
          sprite.posX = sprite.width >> 1;
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          break;
        case 130:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = mapTotalWidth - 2 - (sprite.width >> 1);
          break;
        case 144:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = anchorXRight;
          sprite.posZ = anchorYTop;
          break;
        case 160:
          sprite.velocityX = 0;
          sprite.velocityZ = 0;
          sprite.posX = anchorXLeft;
          sprite.posZ = anchorYTop;
          break;
        default:
          break;
      }
    }

    return result;
  }

  // ---------------------------------------------------------------------------
  // makeRange / getPositionPair
  // ---------------------------------------------------------------------------
  private static int[] makeRange(int pixX, int pixY) {
    // Half of mapCols / tileHeight2 is added before dividing by 16. With mapCols 16, pixel X 40
    // gives (8 + 40) >> 4 = 3.
    return new int[]{((mapCols >> 1) + pixX) >> 4, ((tileHeight2 >> 1) + pixY) >> 4};
  }

  private int[] getPositionPair(int tileX, int tileY) {
    // This maps a tile to its pixel centre. Tile X 3 with tileWidth 16 gives 48 + 8 = 56.
    return new int[]{(tileX << 4) + (tileWidth >> 1), (tileY << 4) + (tileHeight >> 1)};
  }

  // ---------------------------------------------------------------------------
  // offsetOf
  // ---------------------------------------------------------------------------
  private int offsetOf(int px, int py) {
    int result = -1;
    // Negative or past-the-map coordinates give -1. Otherwise the result is row * columns + column
    // on 16-pixel cells, e.g. (40, 20) with 30 columns gives 1 * 30 + 2 = 32.
    if (px >= 0 && py >= 0 && px <= tileMap[0].length * tileWidth && py <= tileMap.length * tileHeight) {
      result = (py >> 4) * tileMap[0].length + (px >> 4);
    }
    return result;
  }

  // ---------------------------------------------------------------------------
  // parseInt
  // ---------------------------------------------------------------------------
  private static int parseInt(String s) {
    // Only "l", in either case, yields 1. Every other string yields 2.
    return s.toLowerCase().compareTo("l") == 0 ? 1 : 2;
  }

  // ---------------------------------------------------------------------------
  // loadAssets
  // ---------------------------------------------------------------------------
  private static void loadAssets() { // 读取存档数据
    // MeteoroidActivity.instance must already be set. Keys that are missing read as 0.
    SharedPreferences prefs = MeteoroidActivity.instance.getSharedPreferences("SIM1", 0);
    exitMode = prefs.getInt("cun_0", 0);
    savedSlot1 = prefs.getInt("cun_1", 0);
    bonusPoints = prefs.getInt("cun_2", 0);
    bonusLives = prefs.getInt("cun_3", 0);
    autoSaveBought = prefs.getInt("cun_4", 0);
    int index = 0;
    // Keys cun_5 to cun_9 fill hitCounts[0..4], so hitCounts needs at least 5 slots.
    for (int i = 0; i <= 4; i++) {
      int cunIndex = 5 + i;
      hitCounts[index++] = prefs.getInt("cun_" + cunIndex, 0);
    }
  }

  private void applyDelay(int i) {
    fadeMode = (byte)i;
    exitPending = true;

    // Modes 1 and 3 fade with step +6, and modes 2 and 4 with -6. Any other mode still sets
    // exitPending but keeps the previous direction.
    if(fadeMode==1||fadeMode==3){
      fadeDirection = 6;
      // With bonus > 0 in cameraX 4, modes 1 and 3 are cancelled at once and effects are
      // cleared.
      if(bonus>0 && cameraX==4){
        fadeMode = 0;
        fadeDirection = 0;
        clearEffects();
        exitPending = false;
      }
    }else if(fadeMode == 2||fadeMode==4){
      fadeDirection = -6;
    }

  }

  private void leaveScene(int index) {
    lastScene = -1;
    if (index == -1) {
      // The loop stops before index 0, so the first sprite survives and ids restart at 1. Mode -2
      // empties the list and restarts ids at 0.
      for (int i = spriteList.size() - 1; i > 0; i--) {
        spriteList.removeAt(i);
      }
      nextSpriteId = 1;
    } else if (index == -2) {
      followSprite = null;
      comboBar = null;
      spriteList.clear();
      nextSpriteId = 0;
    } else {
      // The sprite is read before removeAt at the end, because after removal the index refers to a
      // different sprite.
      if (isValidId(getActor(index).spriteId)) {
        personCount--;
        String msg = "----------scene_personNums" + personCount;
      }
      // Each sprite id frees its own set of resources. Id 27 frees a different one in boss mode or
      // game mode 17.
      switch (getActor(index).spriteId) {
        case 11:
          releaseResource(58);
          releaseResource(59);
          releaseResource(60);
          break;
        case 12:
          releaseResource(89);
          releaseResource(90);
          releaseResource(91);
          break;
        case 13:
          releaseResource(94);
          releaseResource(95);
          releaseResource(93);
          break;
        case 14:
          releaseResource(98);
          releaseResource(99);
          releaseResource(97);
          break;
        case 15:
          releaseResource(102);
          releaseResource(103);
          releaseResource(101);
          break;
        case 16:
          releaseResource(106);
          releaseResource(107);
          releaseResource(105);
          break;
        case 27:
          if (bossMode || gameMode == 17) {
            releaseResource(5);
            break;
          } else {
            releaseResource(50);
            break;
          }
      }
      spriteList.removeAt(index);
    }
  }

  private void clearCachedObjects() {
    // cache needs more than 141 slots.
    cache[138] = null;
    cache[139] = null;
    cache[140] = null;
    cache[141] = null;
    cache[137] = null;
    cache[0x2A] = null;
  }

  private void onActorDied(Sprite sprite) {
    // pivotX counts calls. In state 0 nothing happens until it exceeds a random value from 2 to 9.
    sprite.pivotX++;
    if (!isBlocked(sprite) && !sprite.visible) {
      int i2 = sprite.pixelOffsetX;
      switch (i2) {
        case 0:
          if (sprite.pivotX <= randomRange(2, 9)) {
            break;
          } else if (sprite.overlaps(player, 60, 20)) {
            if (sprite.overlaps(player, 30, 4)) {
              sprite.pivotY = randomRange(4, 16);
              sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
              if (sprite.pivotY < Math.abs(sprite.scaleX) + 8) {
                sprite.baseFrame = 0;
                changeState(sprite, null, (short) 512);
                System.out.println("1 ");

              } else {
                changeState(sprite, null, (short) 1);
                if (sprite.velocityX != 0) {
                  sprite.velocityX *= -1;
                } else {
                  sprite.velocityX = 4;
                }
                sprite.velocityZ = 2;
                if (randomRange(0, 9) < 5) {
                  sprite.velocityZ *= -1;
                }
                System.out.println("2");
              }
            } else {
              if (sprite.overlaps(player, 240, tileHeight2 * 3)) {
                int i7 = Math.abs(player.posX - sprite.posX);
                int i8 = Math.abs(player.posZ - sprite.posZ);
                if (sprite.posX < player.posX) {
                  sprite.velocityX = 8;
                  sprite.setLayerMode(2);
                  // pivotY becomes the frames needed to reach the player, roughly horizontal minus
                  // vertical steps, plus 2. For dx 80 and dy 20 that is 80/8 - 20/4 + 2 = 7.
                  sprite.pivotY = i7 / sprite.velocityX;
                } else {
                  sprite.velocityX = -8;
                  sprite.pivotY = i7 / Math.abs(sprite.velocityX);
                  sprite.setLayerMode(1);
                }
                if (sprite.posZ < player.posZ) {
                  sprite.velocityZ = 4;
                  sprite.setLayerMode(sprite.getLayerMode() | 8);
                  sprite.pivotY -= i8 / sprite.velocityZ;
                } else {
                  sprite.velocityZ = -4;
                  sprite.pivotY -= i8 / Math.abs(sprite.velocityZ);
                  sprite.setLayerMode(sprite.getLayerMode() | 4);
                }
                // The player's position at this moment is stored in frame and animTick.
                sprite.frame = player.posX;
                sprite.animTick = player.posZ;
                sprite.pivotY += 2;

                if (Math.abs(sprite.posX - player.posX) < 10 && Math.abs(sprite.posZ - player.posZ) < 30) {
                  changeState(sprite, null, (short) 1);
                  sprite.velocityX *= -1;
                  sprite.velocityZ = 2;
                  if (randomRange(0, 9) < 5) {
                    sprite.velocityZ *= -1;
                  }
                  System.out.println("3");
                } else if (sprite.pixelOffsetX == 0) {
                  if (randomRange(0, 9) < 6) {
                    changeState(sprite, null, (short) 0x213);
                  } else {
                    changeState(sprite, null, (short) 1);
                    if (randomRange(0, 9) < 5) {
                      sprite.velocityZ *= -1;
                    }
                  }
                }
              } else {
                sprite.pivotY = randomRange(2, 15);
                sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                if (sprite.pivotY < 3) {
                  sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                  changeState(sprite, null, (short) 1);
                  sprite.velocityX *= -1;
                  sprite.velocityX >>= 1;
                  if (randomRange(0, 9) < 3) {
                    sprite.velocityZ = 0;
                  }
                } else if (sprite.pivotY < 8) {
                  sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                  changeState(sprite, null, (short) 1);
                } else {
                  sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
                  changeState(sprite, null, (short) 1);
                  sprite.velocityZ = 0;
                }
              }
            }
          } else if (sprite.overlaps(player, 0xF0, tileHeight2 * 3)) {
            sprite.pivotY = randomRange(4, 10);
            sprite.setLayerMode(directionTo(sprite, player.posX, player.posZ));
            changeState(sprite, null, (short) 2);
          } else {
            changeState(sprite, null, (short) 6);
          }
          break;
        case 1:
        case 2:
          boolean z = true;
          boolean z2 = (sprite.getLayerMode() & 1) != 0 && sprite.velocityX > 0;
          if ((sprite.getLayerMode() & 2) == 0 || sprite.velocityX >= 0) {
            z = false;
          }
          if (!sprite.overlaps(player, 30, 4) || z2 || z) {
            // This is a post-decrement, so state 0 is entered one call after pivotY reaches 0, and
            // pivotY is then clamped back to 0.
            int i10 = sprite.pivotY;
            sprite.pivotY = i10 - 1;
            if (i10 <= 0) {
              sprite.pivotY = 0;
              changeState(sprite, null, (short) 0);
            }
          } else {
            sprite.pivotY = 0;
            changeState(sprite, null, (short) 0);
          }
          break;
        case 6:
          if (sprite.overlaps(player, 60, 20)) {
            changeState(sprite, null, (short) 0);
          } else {
            sprite.setLayerMode(getSeparation(sprite, player));
          }
          break;
        case 531:
          if (sprite.flippedX) {
            changeState(sprite, null, (short) 0);
            break;
          }
          break;
      }
    }
    // Weapon handling runs every call, whatever branch was taken above.
    updateNpc(sprite);
  }

  private void showMessage(String str) {
    int indexOf;
    String substring;
    int i;
    if (isNumeric(str)) {
      int i2 = 0;
      while (true) {
        if (i2 >= 6) {
          i = 0;
          substring = null;
          break;
        } else if ((indexOf = str.indexOf("=!<>[]".charAt(i2))) != -1) {
          substring = str.substring(0, indexOf);
          String substring2 = str.substring(indexOf + 1, str.length());
          if (findEntryIndex(substring2) != -1) {
            i = lookupValue(substring2);
            break;
          }
          i = parseIntSafe(substring2);
          break;
        } else {
          i2++;
        }
      }
      int i3 = cameraY + 1;
      // Script entries after cameraY run until the named value reaches the target. Entry type
      // 13 restarts from the current cameraY. The last entry executed becomes the new
      // cameraY.
      while (lookupValue(substring) < i) {
        ObjectList e = (ObjectList) ((ObjectList) currentSprite.get(i3));
        int i4 = e.getInt(0);
        runCommand(e);
        if (i4 == 13) {
          i3 = cameraY;
        } else {
          i3++;
        }
      }
      cameraY = i3 - 1;
    }
  }

  private void drawIntro2(Graphics graphics) {
    // The loader thread is created and started only once, on the first frame.
    if (this.dialog.thread == null) {
      LoadTask loadTask = this.dialog;
      loadTask.thread = new Thread(loadTask);
      LoadTask loadTask2 = this.dialog;
      loadTask2.thread.start();
    }
    if (introPlaying) {
      // Clamping before the increment caps introFrame at 121. The clip width grows with it, e.g.
      // 60 gives 70 px and 120 gives 141 px.
      if (introFrame > 120) {
        introFrame = 120;
      }
      introFrame++;
    }
    if (!introDone) {
      fillScreen(graphics, 0);
      graphics.drawImage(effectImages[0], 0, 0, 0);
      graphics.drawImage(effectImages[1], 240, 290, 33);
      graphics.setClip(200, 0, (introFrame * 141) / 120, 320);
      graphics.drawImage(effectImages[2], 240, 276, 3);
      graphics.setClip(0, 0, 480, 320);
      graphics.setColor(-1);
      graphics.setFont(font);
    }

    // When playback ends, the next state is entered and the intro images are released.
    if (!introPlaying) {
      setState(introStep2);
      if (gameMode == 3) {
        playMusic(getTurnTime());
      }
      this.dialog = null;
      this.effectImages = null;
    }
  }

  private int findIndex(String name) {
    int o1;
    // "-1" and "-2" pass through as leaveScene codes, and "玩家" maps to slot 0. An unknown name
    // also yields -1.
    if (name.equals("-1")) {
      o1 = -1;
    } else {
      if (name.equals("-2")) {
        o1 = -2;
      } else {
        o1 = 0;
        if (!name.equals("玩家")) {
          o1 = 0;
          while (true) {
            if (o1 < spriteList.size()) {
              if (name.equals(getActor(o1).name)) {
                break;
              }
              o1++;
            } else {
              o1 = -1;
              break;
            }
          }

        }
      }
    }
    return o1;
  }

  private Sprite getActor(int index) {
    return (Sprite) spriteList.get(index);
  }

  private void markCell(int x, int y) {
    // Calls with y below -1 are ignored.
    if (y >= -1) {
      byte oldX = lastInputKey;
      lastInputKey = (byte) x;
      inputCooldown = (byte) y;
      frameCounter = 0;
      inputLocked = false;
    }
  }


  private static boolean inChapterRange(int chapter) {
    // Both bounds are inclusive.
    return chapter >= 20 && chapter <= 29;
  }

  private int getBaseLevel(int index) {
    int index2 = 0;
    while (true) {
      // Returns the first sprite whose lastHit equals index, or -1 if none does.
      if (index2 >= spriteList.size()) {
        index2 = -1;
        break;
      } else if (((Sprite) spriteList.get(index2)).lastHit == index) {
        break;
      } else {
        index2++;
      }
    }
    return index2;
  }

  private static ObjectList cachedScript(String fileName) {
    ObjectList list = null;
    try {
      // Script names are stored under bracketed keys. A missing name returns null.
      list = (ObjectList) scriptCache.get("[" + fileName + "]");
    } catch (Exception e) {
      logError(e, "");
    }
    return list;
  }

  private void clearState() {
    this.frameKey = 0;
    this.action = 0;
    this.pendingAction = 0;
    this.keyCode = 0;
  }
}
