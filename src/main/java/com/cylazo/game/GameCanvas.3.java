package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Game screen and script command interpreter. The view origin and the visible tile range are
 * static and shared by every instance. The view is 480 by 320 pixels, laid out in 16-pixel tiles.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int              viewX;
	public static int              viewY;
	public static boolean          active           = false;
	public static Font             font;
	public static byte             lastValue;
	private static ObjectList      currentSprite;
	public static ObjectList       entryTable;
	public static boolean          hintActive;
	public String                  currentScript;
	public boolean                 playerAlive;
	public int                     frameCounter;
	public boolean                 fastMode;
	public String                  saveKey;
	public int                     triggerCount;
	public int                     tickCount;
	public int                     scrollX          = 0;
	public int                     scrollX2         = 0;
	public int                     cursorX2         = 97;
	String                         currentText;
	int[]                          internalCount;
	int[][]                        resultTable;
	public int                     dialogResult;
	public String                  dialogInput;
	public int                     gameOverCode;
	public int                     mapTileRows;
	public int                     actionId;
	public int                     spawnPosX;
	public boolean                 suspended;
	public boolean                 repaintNeeded;
	public String                  subtitleText;

	// Executes one script command; element 0 holds the command code.
	private void runCommand(ObjectList script) {
		int cmdCode = script.getInt(0);
		switch(cmdCode) {
			case 0:
			{
				String text = script.getString(1);
				script.getBoolean(2);
				boolean setPause = script.getBoolean(3);
				dialogResult = -1;
				dialogInput = null;
				dialog = new LoadTask(this, text, setPause);
				break;
			}


			case 2:
			{
				gameMode = 3;
				playerAlive = false;
				break;
			}


			case 3: {
				cameraY = -1;
				String scriptPath = script.getString(1);
				startScript(scriptPath);
				break;
			}


			case 4:
			{
				String varName = script.getString(1);
				String payload = script.getString(2);
				registerKey(varName, payload);
				break;
			}


			case 5:
			{
				String key = script.getString(1);
				String valueSpec = script.getString(2);
				registerKey(key, valueSpec);
				// A value that names an existing entry copies that entry's value. Anything else is
				// parsed as a number.
				if (findEntryIndex(valueSpec) >= 0) {
					setCounter(key, lookupValue(valueSpec));
				} else
					setCounter(key, parseIntSafe(valueSpec));
				break;
			}


			case 6:
			{
				String key = script.getString(1);
				int idx = findEntryIndex(key);
				// Removing an unknown key does nothing.
				if (idx >= 0)
					entryTable.removeAt(idx);
				break;
			}


			case 7:
				runScriptLine(script.getString(1));
				break;


			case 8:
			{
				String left = script.getString(1);
				String right = script.getString(2);
				if (evaluateCondition(left, right)) {
				}
				break;
			}


			case 10: {

				String varName = script.getString(1);
				logMessage(varName);
				break;
			}


			case 11:
				cameraX = 5;
				cameraY = currentSprite.size();
				break;


			case 12: {
				String message = script.getString(1);
				showMessage(message);
				break;
			}


			case 14:
				setPhase(4);
				resultValue = script.getInt(1);
				resultSet = true;
				break;


			case 15: {
				String s1 = script.getString(1);
				String s2 = script.getString(2);
				String script4 = script.getString(3);
				// Trigger record: both names, the count of "|"-separated fields in the script, the
				// script itself, and a sequence number that grows with each added trigger.
				String[] trigger = new String[]{s1, s2, String.valueOf(countFields(script4, "|")), script4, String.valueOf(triggerCount)};
				triggerCount++;
				String name = "add Trigger=" + trigger[0];
				projectiles.add((Object) trigger);
				break;
			}


			case 16:
				String triggerId = script.getString(1);
				int triggerType = script.getInt(2);
				removeTrigger(triggerId, triggerType);
				break;


			case 17: {
				String scriptPath = script.getString(1);
				String target = script.getString(2);
				loadScene(scriptPath, target);
				break;
			}


			case 18: {
				String text = script.getString(1);
				String varName = script.getString(2);

				setPhase(4);
				// The answer variable exists as "0" before the choice list is shown, and the
				// highlight starts at the first option.
				registerKey(varName, "0");

				saveKey = varName;
				hoverIndex = 0;
				dialog2 = parseTrigger(text, "|");
				flashTimer = 1;
				break;
			}


			case 21: {
				int posX = script.getInt(1);
				int posY = script.getInt(2);
				int animId = script.getInt(3);
				int spawnCount = parseInt(script.getString(4));
				script.getInt(5);
				String s6 = script.getString(6);
				createSprite(posX, posY, animId, spawnCount, s6);

				break;
			}


			case 22: {
				String key = script.getString(1);
				int index = findIndex(key);
				leaveScene(index);
				break;
			}

			case 23:

			case 24: {
				setPhase(4);
				String key = script.getString(1);
				int index = findIndex(key);
				Sprite p = getActor(index);
				int tx = script.getInt(2);
				int ty = script.getInt(3);
				int[] target = getPositionPair(tx, ty);
				p.frame = target[0];
				p.animTick = target[1];
				// Commands 23 and 24 share the walk-to setup and differ only in the state: 24 uses
				// 5, 23 uses 4.
				if (cmdCode == 24)
					changeState(p, null, (short) 5);
				else
					changeState(p, null, (short) 4);
				break;
			}


			case 25: {
				String key = script.getString(1);
				int index = findIndex(key);
				int x = script.getInt(2);
				int y = script.getInt(3);
				placeActor(getActor(index), x, y);
				break;
			}


			case 26: {
				String key = script.getString(1);
				String dir = script.getString(2);
				int index = findIndex(key);
				getActor(index).setLayerMode(parseInt(dir));
				break;
			}


			case 27: {
				String key = script.getString(1);
				String name = script.getString(2);
				String curHp = script.getString(3);
				String level = script.getString(4);
				String team = script.getString(5);
				int index = findIndex(key);
				Sprite p = getActor(index);
				// "cur" in any case keeps the current value. "max" copies scaleY into health or
				// scaleZ into lifetime. Anything else is parsed as a number.
				p.scaleX = name.toLowerCase().compareTo("cur") == 0 ? p.scaleX : parseIntSafe(name);
				p.health = curHp.toLowerCase().compareTo("max") == 0 ? p.scaleY : (curHp.toLowerCase().compareTo("cur") == 0 ? p.health : parseIntSafe(curHp));
				p.lifetime = level.toLowerCase().compareTo("max") == 0 ? p.scaleZ : (level.toLowerCase().compareTo("cur") == 0 ? p.lifetime : parseIntSafe(level));
				p.tag = team.toLowerCase().compareTo("cur") == 0 ? p.tag : team;
				break;
			}


			case 28: {
				String key = script.getString(1);
				int index = findIndex(key);
				Sprite p;
				// Index -1 applies to every actor from index 1 on, so index 0 is left unchanged.
				// Commands 29 to 31 follow the same rule.
				if (index == -1) {
					for (int i = 1; i < spriteList.size(); i++) {
						getActor(i).visible = true;
					}
				} else {
					p = getActor(index);
					p.visible = true;
					p.pivotX = 0;
					changeState(p, null, (short) 32512);
				}
				break;
			}


			case 29: {
				String key = script.getString(1);
				int index = findIndex(key);
				if (index == -1) {
					for (int i = 1; i < spriteList.size(); i++) {
						getActor(i).visible = false;
					}
				} else
					getActor(index).visible = false;
				break;
			}


			case 30: {
				String key = script.getString(1);
				int index = findIndex(key);
				boolean pause = script.getBoolean(2);
				if (index == -1) {
					for (int i = 1; i < spriteList.size(); i++) {
						getActor(i).isChild = pause;
					}
				} else
					getActor(index).isChild = pause;
				break;
			}


			case 31: {
				int x = script.getInt(1);
				boolean pause = script.getBoolean(2);
				int i;
				// Unlike the neighbouring commands, this one takes a numeric index, not a key.
				if (x == -1)
					for (i = 1; i < spriteList.size(); i++) {
						getActor(i).paused = pause;
					}
				else
					getActor(x).paused = pause;
				break;
			}


			case 32: {
				String key = script.getString(1);
				int index = findIndex(key);
				Sprite p = getActor(index);
				changeState(p, null, (short) script.getInt(2));
				String frame = script.getString(3);
				if (frame != "") {
					int frameIdx = parseIntSafe(frame);
					setFrame(p, frameIdx, p.getLayerMode(), true);
				}
			}
			break;


			case 33:
				hintActive = true;
				delayFrames = 50;
				break;


			case 35: {
				cinematic = true;
				setPhase(4);
				int x = script.getInt(1);
				int y = script.getInt(2);
				int w = script.getInt(3);
				int h = script.getInt(4);
				boolean clamp = script.getBoolean(5);
				setViewport(x, y, w, h, clamp);
				break;
			}


			case 36: {
				setPhase(4);
				cinematic = true;
				String key = script.getString(1);
				int index = findIndex(key);
				boolean thirdPerson = script.getBoolean(2);
				cameraFollow = getActor(index);
				if (thirdPerson) {
					// Puts the actor at the middle of the view horizontally, 240 being half the
					// 480-pixel width. Clamping is off only for this updateCamera call and is then
					// restored.
					viewX = cameraFollow.posX - 240;
					viewY = cameraFollow.posY - cameraPadY;
					cameraSpeedX = 4;
					cameraSpeedY = 4;
					boolean prevBounds = boundsClamped;
					boundsClamped = false;
					updateCamera();
					boundsClamped = prevBounds;
				}

				// Negative origins are pulled back to 0 before the tile range is derived, so the
				// start tiles are never negative.
				if (viewX < 0)
					viewX = 0;
				if (viewY < 0)
					viewY = 0;

				// Tiles are 16 pixels, and + binds tighter than >>, so the end index is (viewX +
				// 480) >> 4. With viewX at 100, the columns run from 6 to 36 across the 480 by 320
				// view.
				tileStartX = viewX >> 4;
				tileStartY = viewY >> 4;
				tileEndX = viewX + 480 >> 4;
				tileEndY = viewY + 320 >> 4;
				drawLayers(tileStartX, tileStartY, tileEndX, tileEndY);
			}
			break;


			case 37: {
				setPhase(4);
				String lName = script.getString(1);
				int lPart = script.getInt(2);
				loadLevelPart(lName, lPart);
			}
			break;


			case 38: {
				setPhase(4);
				String who = script.getString(1);
				String s2 = script.getString(2);

				// The text wraps to panelWidth minus 30 in all, with '^' passed to wrapText; a
				// panel 200 wide wraps at 170. Some speaker names are replaced before being put in
				// front of the line as "name: text".
				int w = panelWidth - 15;
				dialogBox = null;
				pageIndex = 0;
				busy = false;
				finished = false;
				enemyName = null;
				pageIndex = 0;
				busy = true;
				finished = false;
				enemyName = who;
				if (enemyName.compareTo("\u73a9\u5bb6") == 0) {
					if (bossMode || gameMode == 17) {
						who = "\u5eb7\u5c3c";
						hintLength = 2;
					} else {
						who = "\u7f8e\u5a1c";
						hintLength = 2;
					}
				} else if (enemyName.compareTo("\u654c\u4eba\u73a9\u5bb6") == 0) {
					if (bossMode || gameMode == 17) {
						who = "\u7f8e\u5a1c";
						hintLength = 2;
					} else {
						who = "\u5eb7\u5c3c";
						hintLength = 2;
					}
				} else if (enemyName.startsWith("\u7334\u5b50")) {
					who = "\u54af\u7f57";
					hintLength = 2;
				} else if (enemyName.startsWith("\u51b2\u649e")) {
					who = "\u54af\u7f57";
					hintLength = 2;
				} else if (enemyName.startsWith("\u5564\u9152\u5175")) {
					who = "\u54af\u7f57";
					hintLength = 2;
				} else if (enemyName.startsWith("\u98de\u5200\u5175")) {
					who = "\u54af\u7f57";
					hintLength = 2;
				} else if (enemyName.startsWith("\u57ce\u9547\u5b88\u536b")) {
					who = "\u57ce\u9547\u5b88\u536b";
					hintLength = 4;
				}
				dialogBox = layoutText(new StringBuilder(String.valueOf(who)).append(": ").append(s2).toString(), font, w - 15, '^');
			}
			break;


			case 39: {
				setPhase(4);
				int delay = script.getInt(1);
				applyDelay(delay);
				break;
			}


			case 40: {
				setPhase(4);
				int delay = script.getInt(1);
				applyDelay(delay);
				break;
			}


			case 41: {
				String name = script.getString(1);
				int index = findIndex(name);
				String dir = script.getString(2);
				getActor(index).setLayerMode(dir.compareTo("R") == 0 ? 2 : 1);
				break;
			}


			case 44: {
				String file = script.getString(1);
				loadResourceByName(file);
			}
			break;


			case 46: {
				String file = script.getString(1);
				releaseResourceByName(file);
			}
			break;


			case 47: {
				int nextScene = script.getInt(1);
				int prevMap = script.getInt(2);
				int rows = script.getInt(3);
				// Toggles bound clamping. When turning it on, rows of -1 keeps the earlier row
				// count and map, and a scene of -1 sets the game-over code to 6.
				if (boundsClamped) {
					boundsClamped = false;
				} else {
					if (rows != -1) {
						mapTileRows = rows;
						bossLevel = prevMap;
					}
					boundsClamped = true;
					gameOverCode = nextScene;
					if (nextScene == -1)
						gameOverCode = 6;
				}
			}
			break;


			case 48: {
				int mode = script.getInt(1);
				String mapName = script.getString(2);
				// Mode 20 keeps the name as the current script before the screen changes.
				if (mode == 20) {
					currentText = mapName;
					setState(mode);
					setPhase(4);
				} else if (mapName != "") {
					loadLevel(mode, mode, script.getBoolean(2));
				} else
					setState(mode);
			}
			break;


			case 49:
				for (int i = 1; i < spriteList.size(); i++) {
					Sprite p = getActor(i);
					// Every actor from index 1 with a valid sprite id drops to -1 health and goes
					// through applyDamage.
					if (isValidId(p.spriteId)) {
						p.health = -1;
						applyDamage(p, null);
					}
				}
				break;


			case 50: {
				int mode = script.getInt(1);
				fastMode = mode == 1;
			}
			break;


			case 51: {
				String key = script.getString(1);
				int index = findIndex(key);
				Sprite p = getActor(index);
				p.health = p.scaleY;
			}
			break;

			// Commands 9 and 13 are accepted and do nothing.
			case 13:
			case 9:
				break;


			case 52: {
				hintActive = false;
				endScene();
				break;
			}


			case 53: {
				locked = script.getBoolean(1);
				setPhase(4);
				// The menu index is taken from the last stored value.
				resultValue = lastValue;
				resultSet = true;
			}
			break;
		}
	}

	private void moveActor(Sprite a) {
		// A blocking sprite in chapter range snaps the mover to one pixel outside its half-size,
		// checking X before Z. With the blocker at x 100 and width 20, a mover going right lands
		// at 89. Only one axis is corrected, but both velocities are cleared.
		Sprite a2 = findBlockingSprite(a, a.velocityX, a.velocityZ);

		if (a2 != null && inChapterRange(a2.spriteId)) {
			if (!a.flipped) {
				if (a.velocityX > 0)
					a.posX = a2.posX - (a2.width >> 1) - 1;
				else if (a.velocityX < 0)
					a.posX = a2.posX + (a2.width >> 1) + 1;
				else if (a.velocityZ > 0)
					a.posZ = a2.posZ - (a2.zHeight >> 1) - 1;
				else if (a.velocityZ < 0)
					a.posZ = a2.posZ + (a2.zHeight >> 1) + 1;

				a.velocityZ = 0;
				a.velocityX = 0;
			}
		}

		// A hostile tile on the path or under the actor stops horizontal and depth motion for this
		// step. Gravity still applies.
		if (isOne(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)) || isOne(tileFlagsAt(a.posX, a.posZ))) {
			a.velocityX = 0;
			a.velocityZ = 0;
		}

		a.velocityY += a.accelY;
		a.posX += a.velocityX;
		// Height takes in depth motion too. It is then capped at posZ, so the actor never sinks
		// below its ground line.
		a.posY += a.velocityY + a.velocityZ;
		a.posZ += a.velocityZ;

		if (a.posY > a.posZ)
			a.posY = a.posZ;

		if (cameraFollow != null && a == cameraFollow) {
			// Camera speed follows the player's absolute speed, truncated to a byte.
			cameraSpeedX = (byte) Math.abs(a.velocityX);
			cameraSpeedY = (byte) Math.abs(a.velocityY);
		}
	}

	private void spawnEffect(Sprite owner, int id) {

		// No effects are spawned in game mode 17. The new sprite is taken as the last entry of
		// spriteList, which relies on createSpriteDefault appending.
		if (gameMode == 17)
			return;

		createSpriteDefault(id, 0, 0, null);
		Sprite a = getActor(spriteList.size() - 1);
		a.posX = owner.posX;
		a.posY = owner.posY - 5;
		a.posZ = owner.posZ;
		if (a.posX - viewX <= a.width)
			a.setPosX(a.width);
		else if (a.posX - viewX >= 480)
			a.setPosX(480 - a.width);
		changeState(a, null, (short) 257);
	}

	private void placeActor(Sprite p, int i, int j) {
		// A value of 999 leaves that coordinate unchanged. posZ is always resynced to posY
		// afterwards.
		if (i != 999) {
			p.posX = getPositionPair(i, j)[0];
		}

		if (j != 999) {
			p.posY = getPositionPair(i, j)[1];
		}

		p.posZ = p.posY;
	}

	private static void setVelocity(Sprite a, int vx, int vz, int vy, int acc) {

		if (Sprite.active) {
			// Arithmetic shift rounds toward negative infinity, so a speed of -3 becomes -2 while
			// +3 becomes 1.
			vx >>= 1;
			vz >>= 1;
			vy >>= 1;
			acc >>= 1;
		}

		a.velocityX = vx;
		a.velocityZ = vz;
		a.velocityY = vy;
		a.accelY = acc;
	}

	private void setFrame(Sprite a, int animId, int layerMode, boolean reset) {
		TileData frames = lookupAction(a.pixelData);

		// The sequence restarts only when a different animation is asked for or reset is forced.
		// Otherwise the running animation goes on.
		if (animId != a.frameIndexes[1] | reset) {
			a.frameIndexes[1] = animId;
			a.frameIndexes[2] = 0;
			a.frameIndexes[3] = 0;
			a.frameIndexes[0] = frameAt(frames, a.frameIndexes[1], a.frameIndexes[2]);
			a.flippedX = false;
			a.lastCollision = -1;
			// frameCursor holds the animation id only while setLayerMode runs and is -1
			// afterwards.
			a.frameCursor = a.frameIndexes[1];
			a.setLayerMode(layerMode);
			a.frameCursor = -1;
		}

		boolean lastPivot = a.flippedX;
	}

	private void changeState(Sprite a, Sprite a2, int state) {
		int i = 0;
		switch (state) {
			case 0:
				a.velocityX = 0;
				a.accelY = 0;
				a.velocityY = 0;
				a.velocityZ = 0;
				// Keeps only the left or right facing and drops any other bits.
				if ((a.getLayerMode() & 2) != 0)
					a.setLayerMode(2);
				else
					a.setLayerMode(1);
				setFrame(a, 0, a.getLayerMode(), true);
				break;

			case 1:
			case 2:
				switch (a.getLayerMode()) {
					case 1:
						setVelocity(a, -4, 0, 0, 0);
						break;
					case 2:
						setVelocity(a, 4, 0, 0, 0);
						break;
					case 4:
						setVelocity(a, 0, 2, 0, 0);
						break;
					case 5:
						setVelocity(a, -4, -2, 0, 0);
						break;
					case 6:
						setVelocity(a, 4, -2, 0, 0);
						break;
					case 8:
						setVelocity(a, 0, 2, 0, 0);
						break;
					case 9:
						setVelocity(a, -4, 2, 0, 0);
						break;
					case 10:
						setVelocity(a, 4, 2, 0, 0);
						break;
					default:
						break;
				}
				setFrame(a, 1, a.getLayerMode(), false);
				break;

			case 4:
			case 5:
				// Heads toward the target kept in frame (x) and animTick (z), as set by script
				// commands 23 and 24 and by state 533. Facing combines right 2 or left 1 with 8 or
				// 4 for the depth direction.
				if (a.frame > a.posX) {
					a.setLayerMode(2);
					a.velocityX = 4;
				} else {
					a.setLayerMode(1);
					a.velocityX = -4;
				}
				if (a.animTick > a.posZ) {
					a.setLayerMode(a.getLayerMode() | 8);
					a.velocityZ = 2;
				} else {
					a.setLayerMode(a.getLayerMode() | 4);
					a.velocityZ = -2;
				}
				// State 5 (run) doubles the horizontal step from 4 to 8.
				if (a.pixelOffsetX == 5) {
					a.velocityX <<= 1;
					setFrame(a, 1, a.getLayerMode(), true);
					break;
				}
				setFrame(a, 1, a.getLayerMode(), true);
				break;

			case 6:
				setFrame(a, 1, a.getLayerMode(), true);
				break;

			case 512:
			case 3842:
			case 3843:
				break;

			case 531:
				setFrame(a, 2, a.getLayerMode(), true);
				break;

			case 533: {
				int[] target = getPositionPair(38, 8);
				a.frame = target[0];
				a.animTick = target[1];
				a.velocityX = -12;
				a.setLayerMode(1);
				setFrame(a, 2, a.getLayerMode(), true);
				markCell(2, 1);
				break;
			}

			case 534:
				a.setLayerMode(1);
				a.velocityZ = 0;
				a.accelY = 3;
				a.posZ = getPositionPair(a.posX, 15)[1];
				a.velocityY = -13;
				a.velocityX = -9;
				setFrame(a, 17, 1, true);
				break;

			case 768:
				// Facing is set from the attacker. The hit reaction runs only when applyDamage
				// returns false.
				if (a2.spriteId == 0 && (a2.getLayerMode() & 2) != 0)
					a.setLayerMode(1);
				else
					a.setLayerMode(2);
				if (!applyDamage(a, a2)) {
					attackTarget(a2, a);
					setFrame(a, 7, a.getLayerMode(), true);
					placeHudSprite(a, false);
				}
				break;

			case 769:
				if (a2.spriteId == 0 && (a2.getLayerMode() & 2) != 0)
					a.setLayerMode(1);
				else
					a.setLayerMode(2);
				if (!applyDamage(a, a2)) {
					attackTarget(a2, a);
					moveActor(a);
					setFrame(a, 6, a.getLayerMode(), true);
					placeHudSprite(a, true);
				}
				break;

			case 770:
			case 771:
				// Copies the attacker's facing, then turns the other way and moves opposite to the
				// new facing. An attacker facing right sends the actor right at 8 with an upward
				// speed of 13. The push is cancelled if the path crosses a hostile tile.
				a.setLayerMode(a2.getLayerMode());
				a.velocityZ = 0;
				a.accelY = 3;
				a.velocityY = -13;
				if ((a.getLayerMode() & 2) != 0) {
					a.setLayerMode(1);
					a.velocityX = 8;
				} else if ((a.getLayerMode() & 1) != 0) {
					a.setLayerMode(2);
					a.velocityX = -8;
				}
				if (!applyDamage(a, a2)) {
					if (isOne(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)))
						a.velocityX = 0;
					if (state == 771)
						setFrame(a, 9, a.getLayerMode(), true);
					else
						setFrame(a, 8, a.getLayerMode(), true);
					placeHudSprite(a, false);
				}
				break;

			case 772:
				a.accelY = 3;
				a.velocityY = -6;
				if (a.velocityX > 0)
					a.velocityX = 4;
				else
					a.velocityX = -4;
				if (isOne(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)))
					a.velocityX = 0;
				setFrame(a, 14, a.getLayerMode(), true);
				break;

			case 1536:
				a.velocityX = 0;
				a.velocityZ = 0;
				a.posY = player.posY - 6;
				a.posZ = player.posZ;
				// The held actor sits 6 pixels above the thrower, offset by half its own width to
				// the thrower's facing side, and turned back toward the thrower.
				if ((player.getLayerMode() & 2) != 0) {
					a.setLayerMode(1);
					a.posX = player.posX + (a.width >> 1);
				} else {
					a.setLayerMode(2);
					a.posX = player.posX - (a.width >> 1);
				}
				setFrame(a, 10, a.getLayerMode(), true);
				break;

			case 1537:
				if ((player.getLayerMode() & 2) != 0) {
					a.setLayerMode(2);
					a.velocityX = 4;
				} else {
					a.setLayerMode(1);
					a.velocityX = -4;
				}
				a.posX = player.posX;
				a.posY -= 12;
				if (isOne(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)))
					a.velocityX = 0;
				setFrame(a, 12, a.getLayerMode(), true);
				break;

			case 1538:
				a.accelY = 6;
				a.velocityY = -10;
				// Thrown at 14 pixels per tick in the thrower's facing direction, with gravity 6.
				if ((player.getLayerMode() & 2) != 0)
					a.velocityX = 14;
				else
					a.velocityX = -14;
				if (!applyDamage(a, a2))
					setFrame(a, 13, a.getLayerMode(), true);
				break;

			case 1539:
				markCell(5, 1);
				a.accelY = 3;
				a.velocityY = -6;
				if ((a.getLayerMode() & 2) != 0)
					a.velocityX = 4;
				else
					a.velocityX = -4;
				if (isOne(firstHitTile(a.posX, a.posX + a.velocityX, a.posZ, a.posZ + a.velocityZ)))
					a.velocityX = 0;
				setFrame(a, 14, a.getLayerMode(), true);
				break;

			case 1542:
				setFrame(a, 11, a.getLayerMode(), true);
				placeHudSprite(a, false);
				// Damage from this state applies only while phase is below 3.
				if (phase < 3)
					applyDamage(a, a2);
				break;

			case 1792:
				setFrame(a, 14, a.getLayerMode(), true);
				break;

			case 2048:
				setFrame(a, 15, a.getLayerMode(), true);
				break;

			case 3840:
				// Every listed effect is spawned before animation 16 starts.
				if (a.rowCounts != null) {
					for (; i < a.rowCounts.length; i++) {
						spawnEffect(a, a.rowCounts[i]);
					}
				}
				setFrame(a, 16, a.getLayerMode(), true);
				break;

			default:
				setFrame(a, 0, a.getLayerMode(), true);
				break;
		}
	}

}
