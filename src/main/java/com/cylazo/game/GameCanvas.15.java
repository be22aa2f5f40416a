package com.cylazo.game;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画布，继承自Canvas。
 * 负责游戏逻辑、菜单与画面的绘制。
 */
public final class GameCanvas extends Canvas implements Runnable
{
	static int tempWidth;
	/** 作弊 */
	public static byte keyLogIndex;
	protected static byte cheatState;
	static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** 作弊码 */
	public static final int[] cheatCode = { 1, 1, 2, 2, 3, 3, 4, 4, 57 };
	public static int[] keyLog = new int[cheatCode.length];
	public static int textOffset;
	public String[] helpLines;
	public String[] descLines;
	public byte pressState;
	Image exitImage;
	boolean hasData;
	/** 提示信息相关变量 */
	String warningText; // 消息总显示时长
	public boolean messageVisible;
	public int dragStartY = 0;
	public int pointerColor = 0;
	static int lastColor;
	public boolean enabled = false;
	public Image image = null;
	int lastY;
	public byte type;
	public String exitUrl;
	Image cpImage;
	Image fadeImageA;
	Image fadeImageB;
	Image fadeImageC;

	/** 敌人AI行为更新 */
	private void healActor(Sprite actor) {
		actor.pivotX++;
		// A blocked or visible actor skips the AI decision but is still updated.
		if (isBlocked(actor) || actor.visible) {
			updateNpc(actor);
			return;
		}
		switch (actor.pixelOffsetX) {
		case 0:
			// pivotX counts frames in the current state. A new decision is made only once it
			// passes a random 2..8.
			if (actor.pivotX > randomRange(2, 8)) {
				if (actor.overlaps(player, 80, 20)) {
					if (actor.overlaps(player, 40, 6)) {
						actor.pivotY = randomRange(4, Math.abs(actor.scaleX) + 16);
						actor.setLayerMode(directionTo(actor, player.posX, player.posZ));
						if (actor.pivotY < Math.abs(actor.scaleX) + 8) {
							actor.baseFrame = randomRange(0, actor.colCounts.length - 1);
							setFrame(actor,
									actor.colCounts[actor.baseFrame], actor.getLayerMode(),
									true);
							changeState(actor, null, (short) 512);
						} else {
							changeState(actor, null, (short) 1);
							actor.velocityX *= -1;
							actor.velocityZ = 2;
							if (randomRange(0, 9) < 5) { // 随机改变上下方向
								actor.velocityZ *= -1;
							}
						}
					} else if (actor.overlaps(player, 240, tileHeight2 * 3)
							&& randomRange(4, 16) < Math.abs(actor.scaleX) + 8) {
						/** 敌人跑动，朝主角位置移动 */
						int absX = Math.abs(player.posX - actor.posX), absZ = Math
								.abs(player.posZ - actor.posZ);
						if (actor.posX < player.posX) {
							actor.velocityX = 6;
							actor.setLayerMode(2);
							// pivotY becomes the run length in frames: absX/6 - absZ/3 + 2.
							// Example: absX 60 and absZ 9 give 10 - 3 + 2 = 9.
							actor.pivotY = absX / actor.velocityX;
						} else {
							actor.velocityX = -6;
							actor.pivotY = absX / Math.abs(actor.velocityX);
							actor.setLayerMode(1);
						}
						if (actor.posZ < player.posZ) {
							actor.velocityZ = 3;
							actor.setLayerMode(actor.getLayerMode() | 8);
							actor.pivotY = actor.pivotY - absZ / actor.velocityZ;
						} else {
							actor.velocityZ = -3;
							actor.pivotY = actor.pivotY - absZ / Math.abs(actor.velocityZ);
							actor.setLayerMode(actor.getLayerMode() | 4);
						}
						actor.frame = player.posX;
						actor.animTick = player.posZ;
						actor.pivotY += 2;
						if (actor.spriteId == 1 || actor.spriteId == 8) {
							changeState(actor, null, (short) 531);
						} else {
							changeState(actor, null, (short) 1);
						}
					} else {
						actor.pivotY = randomRange(2, 15);
						actor.setLayerMode(directionTo(actor, player.posX, player.posZ));
						if (actor.pivotY < 3) { // 反向移动
							actor.setLayerMode(directionTo(actor, player.posX, player.posZ));
							actor.velocityX *= -1;
							// The shift rounds toward negative infinity, so -3 becomes -2.
							actor.velocityX >>= 1; // 速度减半
							if (randomRange(0, 9) < 3) {
								actor.velocityZ = 0;
							}
							changeState(actor, null, (short) 1);
						} else {
							if (actor.pivotY < 8) {
								actor.setLayerMode(directionTo(actor, player.posX, player.posZ));
								changeState(actor, null, (short) 1);
							} else {
								actor.setLayerMode(directionTo(actor, player.posX, player.posZ));
								changeState(actor, null, (short) 1);
								actor.velocityZ = 0;
							}
						}
					}
				} else {
					if (actor.overlaps(player, 240, tileHeight2 * 3)) {
						actor.pivotY = randomRange(4, 10);
						actor.setLayerMode(directionTo(actor, player.posX, player.posZ));
						changeState(actor, null, (short) 2);
					} else {
						changeState(actor, null, (short) 6);
					}
				}
			}
			break;
		case 1:
		case 2:
			// True when velocity points against the facing bits (1 or 2), meaning the actor is
			// backing away. A backing actor is not stopped by being close.
			boolean boolean3 = ((actor.getLayerMode() & 1) != 0 && actor.velocityX > 0)
					|| ((actor.getLayerMode() & 2) != 0 && actor.velocityX < 0);
			if (actor.overlaps(player, 30, 4) && !boolean3) {
				actor.pivotY = 0;
				changeState(actor, null, (short) 0);
			} else if (actor.pivotY-- <= 0) {
				actor.pivotY = 0;
				changeState(actor, null, (short) 0);
			}
			break;
		case 6:
			// State 6 keeps turning toward the player until within 60 x 20, then goes back to
			// deciding.
			if (actor.overlaps(player, 60, 20)) {
				changeState(actor, null, (short) 0);
				break;
			}
			actor.setLayerMode(getSeparation(actor, player));
			break;
		default:
			break;
		}
		updateNpc(actor);
	}

	/** 查找事件在剧本中的位置 */
	private static void logMessage(String falgText) {
		// Matches the first entry whose first string equals the name plus ':', ignoring case. The
		// index goes into cameraY; with no match, cameraY keeps its old value.
		for (int idx = 0; idx < currentSprite.size(); idx++) {
			String ePname = ((ObjectList) currentSprite.get(idx)).getString(0);
			ePname = ePname.toLowerCase();
			falgText = falgText.toLowerCase();
			if (ePname.equals(falgText + ":")) {
				falgText = "falg=" + falgText + ":" + idx;

				cameraY = idx; // 这里找到了事件定义码
				break;
			}
		}
	}

	/** 音乐开关界面，同时记录作弊按键 */
	private void drawCheatScreen(Graphics g)
	{
		int val = action;
		// 记录按键并与作弊码比较
		if (val != 0 && !canAct()) {
			// keyLogIndex stays below keyLog.length only because of the reset below.
			keyLog[keyLogIndex++] = val;
			int matchCount = 0;
			for (int i = 0; i < keyLog.length; i++) {
				if (keyLog[i] == cheatCode[i])
					matchCount++;
			}
			// All 9 slots matching sets state 2; at least 7 of 9 matching (more than 9 - 3) sets
			// state 1. The != guards stop a held match from restarting the 50-frame cooldown on
			// every key.
			if (matchCount > keyLog.length - 1 && cheatState != 2) {
				cheatState = 2;
				this.shooting = true;
				shootTimer = 50;
			} else if (matchCount > keyLog.length - 3 && cheatState != 1) {
				cheatState = 1;
				this.shooting = true;
				shootTimer = 50;
			} else {
				cheatState = 0;
			}
			// The log is cleared only after the comparison, so the 9th key still counts. Key 48
			// (Canvas.KEY_NUM0) also clears the log, giving a way to restart the sequence.
			if (keyLogIndex + 1 > keyLog.length) {
				keyLogIndex = 0;
				keyLog = new int[cheatCode.length];
			} else if (val == 48) {
				keyLogIndex = 0;
				keyLog = new int[cheatCode.length];
			}
		}

		fillScreen(g, 0);
		g.setFont(font);

		g.drawImage(getImage(42), 0, 0, 0);
		g.setClip(0, 0, 480, 320);
		drawCorners(g, 2, getImage(1));

		// 音乐开关状态图片
		if (lastY == 1) {
			g.drawImage(heartImage, 240, 106, 17);
		} else {
			g.drawImage(cpImage, 240, 106, 17);
		}

		this.activeView = 1;
		if (isCancelKey(val) || val == 6 || hitMenuButton()) {
			pressState = 0;
			levelTick = 0;
			this.setState(mode);
			// Moving the pointer off-screen stops the same tap from matching a region again on the
			// next frame.
			pointerX = -100;
		} else if (pointInRect(pointerX, pointerY, 0, 106, 480, 100)) {
			pointerX = -100;
			if (lastY == 0) {
				this.activeView = 1;
				playMusic(1);

				lastY = 1;
			} else {
				this.activeView = 0;
				stopMusic();
				setStage(1);
				lastY = 0;
			}
		}

	}

	/** 播放背景音乐 */
	private void playMusic(int f) {
		// While music is off (activeView 0), the track is only prepared and never started. focus
		// records the playing track only while music is on.
		if (activeView == 0) {
			stopMusic();
			setStage(f);
		} else {
			// Reselecting the current track skips reloading and just restarts the player.
			if (this.focus != f) {
				stopMusic();
				setStage(f);
			}
			try {
				bgmPlayer.start(); // 播放音乐
			} catch (Exception ex) {
			}
			this.focus = f;
		}
	}

	/** 执行脚本中的赋值运算 */
	private static void runScriptLine(String falg2) {
		int val = 0, calcResult = 0;
		String index[];
		ObjectList str = parseTrigger(falg2, "=");
		// The target variable must already exist in entryTable, because findEntryIndex returns -1
		// for an unknown name.
		index = (String[]) entryTable.get(findEntryIndex(str.getString(0).trim()));
		for (byte i = (byte) 0; i < 5; i++) {
			String mathFlag = "+-*/%";
			// Operators are tried in the order + - * / %, and the first one found is the only one
			// applied. Example "a = b * 3" with b = 4 stores 12 in a.
			val = falg2.indexOf(mathFlag.charAt(i));
			if (val >= 0) {
				String varStr1 = falg2.substring(falg2.indexOf('=') + 1, val).trim(),
						varStr2 = falg2.substring(val + 1, falg2.length()).trim();
				val = lookupValue(varStr1);
				// A missing variable and a variable holding 0 both fall back to parsing the text.
				// A literal such as "3" becomes 3, and an unknown name becomes 0.
				if (val == 0) {
					val = parseIntSafe(varStr1);
				}
				int value2 = lookupValue(varStr2);
				if (value2 == 0) {
					value2 = parseIntSafe(varStr2);
				}
				switch (i) {
				case 0:
					calcResult = val + value2;
					break;
				case 1:
					calcResult = val - value2;
					break;
				case 2:
					calcResult = val * value2;
					break;
				case 3:
					// A zero divisor is replaced by 1, so x / 0 gives x and x % 0 gives 0.
					calcResult = val / (value2 == 0 ? 1 : value2); // 避免除0
					break;
				case 4:
					calcResult = val % (value2 == 0 ? 1 : value2);
					break;
				default:
					calcResult = 0;
					break;
				}
				val = calcResult;
				String line = index[0] + "=" + val;

				setCounter(index[0], val);
				break;

			}
		}
	}

	/** 画面切换效果 */
	private void drawFade(Graphics g) {
		if (difficulty2 == 1)
		{
			// bgOffset is the total fade length in frames. With three images and bgOffset 60, A
			// shows for frames 0-19, B for 20-39 and C for 40-59. Mode 1 draws nothing in its
			// second half.
			if (delayFrames < bgOffset / 2) {
				fillScreen(g, 0xffffff);
				g.drawImage(fadeImageA, 240, (320 - fadeImageA.getHeight()) / 2, 17);
			}
		}
		else if (difficulty2 == 2)
		{
			if (delayFrames < bgOffset / 2) {
				fillScreen(g, 0xff9000);
				g.drawImage(fadeImageA, 240, (320 - fadeImageA.getHeight()) / 2, 17);
			} else {
				fillScreen(g, 0);
				g.drawImage(fadeImageB, 240, (320 - fadeImageB.getHeight()) / 2, 17);

			}
		}
		else if (difficulty2 == 3)
		{
			if (delayFrames < bgOffset / 3) {
				fillScreen(g, 0xffffff);
				g.drawImage(fadeImageA, 240, (320 - fadeImageA.getHeight()) / 2, 17);

			} else if (delayFrames < bgOffset / 3 * 2) {
				fillScreen(g, 0xffffff);
				g.drawImage(fadeImageB, 240, (320 - fadeImageB.getHeight()) / 2, 17);
			} else {
				fillScreen(g, 0);
				g.drawImage(fadeImageC, 240, (320 - fadeImageC.getHeight()) / 2, 17);
			}
		}
		delayFrames++;
		if (delayFrames >= bgOffset) {
			delayFrames = 0;
			// When the fade ends the images are dropped so they can be collected after the level
			// loads.
			loadLevel(1, 1, true);
			fadeImageA = null;
			fadeImageB = null;
			fadeImageC = null;
		}
	}

	/** 是否存在存档数据 */
	private static boolean hasSaveData() {
		boolean isHaveRecord = false;
		try {
			// The store is opened without creating it, so a missing store, or any error, reports
			// no save.
			RecordStore r = RecordStore.openRecordStore("chenz", false);
			if (r.getNumRecords() > 0) {
				isHaveRecord = true;
			}
		} catch (Exception e) {
		}
		return isHaveRecord;
	}

	/** 查找变量在变量表中的索引，找不到返回-1 */
	private static int findEntryIndex(String strName) {
		// The match ignores case, and the first entry with that name wins.
		int index = -1;
		String name = strName.toLowerCase();
		for (index = 0; index < entryTable.size(); index++) {
			if (((String[]) entryTable.get(index))[0].toLowerCase().equals(
					name)) {
				return index;
			}
		}
		return -1;
	}

	private void nextWave() {
		this.attackTimer = 0;
		this.animTick2 = 0;
		pendingAction = 0;
	}

	/** 显示精气或生命值不足的提示 */
	private void setState2(int v) {
		switch (v) {
			case 0:
				warningText = "精气不足";
				break;
			case 1:
				warningText = "生命值不足";
				break;

			default:
				warningText = null;
		}
		messageTimer = 0;
		messageVisible = true;
		// Messages last 40 frames. An unknown v clears the text but still shows the box.
		messageDuration = 40;
		if (messageDuration == 0) {
			messageDuration = 40;
		}
	}

	/** 选择界面，左右切换两页说明 */
	private void drawMenu(Graphics g)
	{
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, 480, 320);
		g.drawImage(getImage(42), 0, 0, 0);

		g.drawImage(getImage(136), 240, 40, Graphics.HCENTER | Graphics.TOP);

		g.setColor(0x1ceef3);

		drawIntro(g);
		drawLoadScreen(g);
		// 左右箭头
		g.drawImage(getImage(134), 5, 227, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(getImage(135), 475, 227, Graphics.BOTTOM | Graphics.RIGHT);

		g.setClip(0, 240, 480, 40);
		g.drawImage(getImage(4), 0, 340,
				Graphics.BOTTOM | Graphics.LEFT);

		g.setClip(0, 280, 480, 40);
		g.drawImage(getImage(4), 0, 320,
				Graphics.BOTTOM | Graphics.LEFT);

		g.setClip(0, 0, 480, 320);

		// 显示文本
		if (levelTick == 0) {

			textOffset = 50;
			for (int i = 0; i < descLines.length; i++) {
				// The y position works out to lineHeight * (i + 2) + 211. Example: lineHeight 20
				// puts the first line at 251.
				drawShadowText(g, descLines[i], lineHeight * (i + 2) + 267 + 4 - textOffset - 10);
			}
		} else if (levelTick == 1) {

			textOffset = 50;

			if (messageTimer++ < messageDuration) {
				// 在屏幕上显示临时消息
				drawMessageBox(g);
			} else {
				for (int i = 0; i < helpLines.length; i++) {
					drawShadowText(g, helpLines[i], lineHeight * (i + 2) + 267 + 4 - textOffset - 10);
				}
			}
		}

		g.setClip(0, 0, 480, 320);

		drawCorners(g, 12, getImage(1));

		if (isCancelKey(action) || hitBackButton()) {
			busy = false;
			if (levelTick == 0) {
				bossMode = true;
			} else {
				bossMode = false;
			}

			// Page 0 stores 1 in the "男人" variable and page 1 stores 0.
			setCounter("男人", bossMode ? 1 : 0);

			if (!hasPendingMessage) {
				if (hasData || levelTick != 1) {
					loadLevelPart("null", 40);
					forceAlt = true;
					gameOverCode = 6;

					loadLevel(17, 17, false);

				} else {
					// Page 1 without data switches to mode 153, keeping the current mode in
					// cursor.
					cursor = gameMode;
					gameMode = 153;
				}
				pointerX = -1;
				pointerY = -1;
			} else {
				if (!hasData && levelTick == 1) {
					loadLevelPart("请先完成康尼剧情。", 40);
				} else {
					loadLevelPart("null", 40);
					forceAlt = true;
					gameOverCode = 6;

					loadLevel(17, 17, false);
				}
			}

		} else if (intsEqual(action, 7) || hitMenuButton()) {
			loadLevelPart("null", 40);

			loadLevel(2, 2, false);

			pointerX = -1;
			pointerY = -1;

		} else if (isAlly(action) || pointInRect(pointerX, pointerY, 0, 0, 235, 280)) {
			// 切换页面
			if (animStep == 20 || animStep == 72) {
				textOffset = 0;
				// A duration of 0 makes the message box on page 1 end at once, so the help lines
				// show after a page switch.
				messageDuration = textOffset;
				// levelTick flips between pages 0 and 1. Flipping is allowed only when animStep is
				// at 20 or 72, which starts the slide by setting 51 or 1.
				levelTick = 1 - levelTick;
				if (animStep == 20) {
					animStep = 51;
				} else if (animStep == 72) {
					animStep = 1;
				}
				pointerX = -100;
			}
		} else if (isBossStage(action) || pointInRect(pointerX, pointerY, 245, 0, 240, 280)) {
			// 切换页面
			if (animStep == 20 || animStep == 72) {
				textOffset = 0;
				messageDuration = textOffset;
				levelTick = 1 - levelTick;
				if (animStep == 20) {
					animStep = 51;
				} else if (animStep == 72) {
					animStep = 1;
				}
				pointerX = -100;
			}
		}
	}

	/** 从变量表中获取指定变量的当前值 */
	private static int lookupValue(String s) {
		int retVal = 0;
		String lowers = s.toLowerCase();
		// s must not be empty. A leading '$' is dropped, so "$hp" and "hp" name the same variable.
		if (lowers.charAt(0) == '$') {
			lowers = lowers.substring(1);
		}
		String tname;
		for (int f = 0; f < entryTable.size(); f++) {
			tname = ((String[]) entryTable.get(f))[0];
			tname = tname.toLowerCase();
			if (tname.compareTo(lowers) != 0) {
				continue;
			} else {
				// A stored value that is not a number reads as 0, the same as a missing variable.
				retVal = parseIntSafe(((String[]) entryTable.get(f))[1]);
				break;
			}

		}
		return retVal;
	}

	/** 更新摄像机坐标 */
	private void updateCamera()
	{
		boolean camX = false, camY = false;
		if (cameraFollow != null) {
			cameraTargetX = cameraFollow.posX;
			cameraTargetY = cameraFollow.posY;

			// Default speeds apply only while the speed is 0, so a speed set earlier is kept.
			if (cameraSpeedY == 0) {
				cameraSpeedY = 2;
			}
			if (cameraSpeedX == 0) {
				cameraSpeedX = 4;
			}
		}
		int xRight, xLeft,

				/* right and bottom coordinates */
				xView2 = (mapPixelWidth - 480), yView2 = (mapHeight - 320);
		// 横向移动
		if (viewX < (cameraTargetX - (cameraSpeedX + 240 + (cameraAccelX)))
				&& cameraShakeX == 0) {

			viewX += (cameraSpeedX + (cameraAccelX));

			if (Math.abs(viewX - (cameraTargetX - (cameraSpeedX + 240 + (cameraAccelX)))) > 20) {

				cameraAccelX++;

			}
		}

		else if (viewX > cameraTargetX - 240 && viewX > 0) {
			viewX -= (cameraSpeedX + (cameraAccelX));
			if (Math.abs(viewX - (cameraTargetX - 240)) > 20) {
				cameraAccelX++;
			}
		}

		else {
			/* Avoid any acceleration when scrolling has stopped */
			cameraAccelX = 0;

			camX = true;
		}

		// 纵向移动
		if (viewY < (cameraTargetY - (cameraPadY + (cameraSpeedY + (cameraAccelY)))))
		{
			viewY += cameraSpeedY + (cameraAccelY);
			if (Math.abs(viewY - (cameraTargetY - (cameraPadY + cameraSpeedY + (cameraAccelY)))) > 20) {

				// Vertical acceleration grows twice as fast as horizontal acceleration.
				cameraAccelY += 2;
			}
		}

		else if (viewY <= cameraTargetY - cameraPadY) {
			/* Avoid any acceleration when scrolling has stopped */

			cameraAccelY = 0;

			/* Moving up and down have stopped */
			camY = true;
		} else {
			viewY -= cameraSpeedY + (cameraAccelY);
			if (Math.abs(viewY - (cameraTargetY - cameraPadY)) > 20) {
				cameraAccelY += 2;
			}
		}
		if (boundsClamped) {

			// Bounds are in 16-pixel tiles. Example: bossLevel 20 and mapTileRows 40 give a range
			// of 200..640.
			xLeft = (bossLevel << 4) - 120;
			xRight = mapTileRows << 4;
		} else {
			xLeft = 0;
			xRight = xView2;
		}
		/* Don't allow camera to leave world */
		if (viewX <= xLeft) {
			cameraShakeX = viewX = xLeft;

			/* halt the map scroll speed */
			cameraAccelX = 0;

			camX = true;
		} else {

			cameraShakeX = 0;
		}
		if (viewX >= xRight) {
			viewX = xRight;

			/* halt the map scroll speed */
			cameraAccelX = 0;

			camX = true;
		}

		/* Don't allow camera to leave world */

		if (viewY <= 0) {
			viewY = 0;
			/* halt the map scroll speed */
			cameraAccelY = 0;
			camY = true;
		}
		if (viewY >= yView2) {
			viewY = yView2;
			/* halt the map scroll speed */
			cameraAccelY = 0;
			camY = true;
		}
		// 镜头停止移动后结束过场
		if (camX && camY) {
			if (cinematic) {
				clearEffects();
				cinematic = !cinematic;
			}

		}
	}

	/** 退出确认 */
	private void drawExitConfirm(Graphics g2) {
		g2.setFont(font);
		fillScreen(g2, 0);
		g2.setColor(0xffffff);
		g2.drawString("确定退出？", 240, 160,
				Graphics.HCENTER | Graphics.BASELINE);
		g2.drawString("是", 0, 318, Graphics.BOTTOM
				| Graphics.LEFT);
		g2.drawString("否", 480, 318,
				Graphics.BOTTOM | Graphics.RIGHT);

		// 如果选择退出
		if (action == 6 || hitBackButton()) {
			stopMusic();
			GameMidlet.quit();
			pointerX = -100;
		} else if (action == 7 || hitMenuButton()) {/* 取消 */
			pointerX = -100;
			gameMode = 2;
		}
	}

	private static boolean isCancelKey(int keyCode) {
		// 53 is Canvas.KEY_NUM5.
		return intsEqual(keyCode, 5) || intsEqual(keyCode, 53) || intsEqual(keyCode, 6);
	}

	/** 安全的字符串转int */
	private static int parseIntSafe(String str) {
		// Null, empty or non-numeric text gives 0, so a real 0 cannot be told apart from a failed
		// parse.
		int i = 0;
		try {
			i = Integer.parseInt(str);
		} catch (Exception e) {
		}
		return i;
	}

	private void updateBossState2() {
		inputCooldown = 0;
		frameCounter = 0;
		inputLocked = false;
		lastInputKey = -1;
	}

	/** 退出画面 */
	private void drawExitScreen(Graphics g2) {
		g2.setColor(0);
		g2.fillRect(0, 0, 480, 320);
		if (exitImage == null) {
			try {
				exitImage = Image.createImage("/" + "logo" + "/"
						+ "exit" + ".png");
			} catch (Exception e) {
			}
		}
		if (exitImage != null) {
			g2.drawImage(exitImage, 240, (320 - exitImage
					.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
		}
		g2.setColor(0xffffff);
		// 更多精彩
		String[] tmp = TextPages.wrapText("更多精彩游戏\n尽在游戏频道\nwap.gameportal.example",
				460, smallFont, '\n');
		g2.setClip(0, 0, 480, 320 - smallFont.getHeight() - 5);
		for (int i = 0; i < tmp.length; i++) {
			g2.drawString(tmp[i], 240, tempWidth + 140 + smallFont.getHeight() * i,
					Graphics.TOP | Graphics.HCENTER);
		}
		g2.setClip(0, 0, 480, 320);
		g2.drawString("访问", 2, 315, Graphics.BOTTOM | Graphics.LEFT);
		g2.drawString("退出", 478, 315, Graphics.BOTTOM
				| Graphics.RIGHT);

		if (action == 6) {
			try {
				// The game quits after the request whether it succeeds or not.
				GameMidlet.instance.platformRequest(exitUrl);
			} catch (Exception e) {
				e.printStackTrace();
				stopMusic();
				GameMidlet.quit();
			}
			stopMusic();
			GameMidlet.quit();
		}

		else if (action == 7) { // 退出
			stopMusic();
			GameMidlet.quit();
		}
	}

	private static boolean isAlly(int keyCode) {
		// 52 is Canvas.KEY_NUM4.
		return intsEqual(keyCode, 3) || intsEqual(keyCode, 52);
	}

	/** 读取文本资源文件 */
	private static StringBuffer readTextFile(String s) {
		StringBuffer sb = new StringBuffer();
		try {
			System.out.println("binFileName" + s);
			DataInputStream dataInputStream = openResource(s);
			String name = "/" + s;

			// The format is a signed 16-bit count followed by that many 16-bit chars. A negative
			// count yields an empty buffer. Any read error returns null.
			short length = dataInputStream.readShort();

			for (int b2 = 0; b2 < length; b2++) {
				sb.append((char) dataInputStream.readShort());
			}

			dataInputStream.close();

			s = ("" + sb);

		} catch (Exception ex3) {
			logError(ex3, "");
			return null;
		}
		return sb;
	}
}
