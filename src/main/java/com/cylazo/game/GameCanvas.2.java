package com.cylazo.game;

import android.content.SharedPreferences;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static int exitMode;

	public static int[] tilesetColumns;


	/**
	 * Script phase (3 running, 4 waiting, 5 idle); cameraY is the index of the script entry.
	 */
	public static int cameraX;

	public static int cameraY;

	public static Graphics backGraphics;

	/**
	 * 当前屏区域大小
	 */

	private static int tileStartX;

	private static int tileStartY;
	private static int tileEndX;
	private static int tileEndY;


	public static int[] hitCounts;

	/**
	 * This and the fields below it are among the values saveProgress persists.
	 */
	public static int savedSlot1;

	public static int bonusPoints;
	public static int bonusLives;
	public static int autoSaveBought;

	public static int mapCols;
	public static int tileHeight2;
	public static int cameraTargetX;
	public static int cameraPadY;

	public static boolean isPremium;

	static Random randomSource;

	public int levelTick;
	public int gameMode;


	public LoadTask dialog;


	public Image bgLayers[];

	public ObjectList layers;

	public int cameraSpeedX;
	public int cameraSpeedY;

	public int cameraTargetY;

	public Sprite cameraFollow;
	public byte cameraAccelX;
	public byte cameraAccelY;
	public boolean boundsClamped;

	boolean forceAlt;

	byte areaId;

	int layerCount;

	public int personCount;

	public int counter;

	public int phase = 0;

	public int baseValue = 97;

	public Image cachedImage = null;


	private int nextSpriteId;



	Thread thread;



	public static int randomRange(int min, int max) {
		// The unsigned shift clears the sign bit so the modulo is never negative; the result is
		// min..max-1, e.g. randomRange(2, 5) gives 2, 3 or 4, and any max <= 0 gives 0.
		return max <= 0 ? 0 : ((randomSource.nextInt() >>> 1) % (max - min) + min);
	}

	/**
	 * Keeps a stepped value in 0..limit: going below 0 jumps to limit and going above limit jumps
	 * to 0, e.g. 1 + -3 with limit 9 gives 9 and 8 + 3 gives 0.
	 */
	private static int addWrapped(int a, int limit, int b) {
		int sum = a + b;

		if (b < 0) {
			if (sum < 0) {
				sum = limit; // 防止负数
			}
		} else if (sum > limit) {
			sum = 0; // 防止溢出
		}

		return sum;
	}

	private static int frameAt(TileData tileData, int row, int col) {
		// Reads only even columns of rightRows, e.g. col 3 reads index 6, as an unsigned byte.
		return tileData.rightRows[row][col << 1] & 0xff; // 乘2 再取低 8 位

	}

	private static int readInt32(byte[] data, int offset) {
		int b0 = data[offset] & 0xff;
		int b1 = data[offset + 1] & 0xff;
		int b2 = data[offset + 2] & 0xff;
		int b3 = data[offset + 3] & 0xff;
		// Big-endian: bytes 00 00 01 02 give 258; offset + 3 must be inside the array.
		return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
	}

	// 获取引用
	private TileData lookupAction(int[] indexList) {
		// The last entry, cut to 16 bits, is the index into cache.
		return (TileData) cache[(short) indexList[indexList.length - 1]];
	}

	private static ObjectList layoutText(String text, Font font, int maxWidth, char delimiter) {
		ObjectList lines = new ObjectList();
		try {
			// The trailing delimiter makes the final line flush like any other line, so empty text
			// yields one empty line.
			String wrapped = text + delimiter;

			int lineStartIndex = 0;

			int lastBreakIndex = 0; // 最后一个可折行点

			for (int pos = 0; pos < wrapped.length(); pos++) {

				char ch = wrapped.charAt(pos);

				boolean isNewline = ch == delimiter;

				// 空格 或 基本字符，标记可折行点
				if (((ch == ' ' || ch == ',') && isBasicChar(ch)) || isNewline || !isBasicChar(ch)) {
					lastBreakIndex = pos;
				}

				// 当前行宽度
				String currentLine = wrapped.substring(lineStartIndex, pos + 1);
				boolean overflow = font.stringWidth(currentLine) > maxWidth;

				// 需要换行：手动换行 或 超过宽度
				if (overflow || isNewline) {
					// On overflow the line is cut just before the character that made it too wide,
					// and that character starts the next line.
					if (overflow) {
						lastBreakIndex = pos;
					}

					// 提取当前行
					String line = wrapped.substring(lineStartIndex, lastBreakIndex);
					lines.add(line);

					// 下一行起始
					lineStartIndex = isNewline ? lastBreakIndex + 1 : lastBreakIndex;
				}
			}
		} catch (Exception e) {
			// On an exception the lines gathered so far are still returned.
			logError(e, "subS");
		}

		return lines;
	}

	private Sprite createSprite(int type, int x, int y, int layerMode, String name) {
		Sprite sprite = new Sprite();
		int[] groundEffectSlots = new int[]{17, 18};
		int[] shadowSlots = new int[]{56, 57};

		// Each slot list goes through loadResources before lookupAction reads cache with the
		// same list.
		loadResources(groundEffectSlots);

		loadResources(shadowSlots);

		sprite.spriteId = (byte) type;
		sprite.scaleX = 6;

		switch (type) {
			case 0:
			case 27:

				if (type != 27) {
					sprite.name = "玩家";
				}

				sprite.speed = 3;
				sprite.health = 1200;
				sprite.lifetime = 0;
				sprite.scaleZ = 1000;
				sprite.damage = 0;
				sprite.score = 0;
				sprite.width = 40;
				sprite.height = 51;
				sprite.colCounts = new int[]{15, 16, 17, 531, 1542, 4, 11, 31, 32, 33, 36};

				if (canAct()) {
					sprite.timeline = new int[]{1010, 1010, 2010, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000};
				} else {
					sprite.timeline = new int[]{10, 10, 10, 10, 10, 10, 10, 20, 200, 200, 200};
				}

				if (forceAlt || gameMode == 17) {
					if (type == 0) {
						sprite.pixelData = new int[]{50, 53, 51, 14, 52};
					}

					if (type == 27) {
						sprite.pixelData = new int[]{5, 15, 15, 7};
						// forceAlt covers only one type 27 sprite and is cleared after it.
						forceAlt = false;
					}
				} else {

					if (type == 0) {
						if (isPremium) {
							if (!bossMode) {
								sprite.pixelData = new int[]{15, 15, 53, 7};
							} else {
								sprite.pixelData = new int[]{15, 53, 15, 15, 52};
							}
						} else {
							if (!bossMode) {
								sprite.pixelData = new int[]{5, 6, 53, 7};
							} else {
								sprite.pixelData = new int[]{50, 53, 51, 14, 52};
							}
						}
					}

					if (type == 27) {
						if (bossMode) {
							sprite.pixelData = new int[]{5, 15, 15, 7};
						} else {
							sprite.pixelData = new int[]{50, 15, 15, 15, 52};
						}
					}
				}

				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				TileData shadowTile = lookupAction(shadowSlots);
				sprite.linkedSprite = new Sprite(shadowSlots, shadowTile);
				sprite.linkedSprite.isChild = true;
				break;
			case 1:
				sprite.health = areaId * 20 + 50;
				sprite.pixelData = new int[]{66, 67};
				sprite.colCounts = new int[]{3, 4, 5, 2};
				sprite.timeline = new int[]{10, 10, 20, 30};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 30;
				sprite.height = 53;
				sprite.currentFrame = 3;
				break;
			case 2:
				sprite.health = areaId * 15 + 50;
				sprite.pixelData = new int[]{68, 69};
				sprite.colCounts = new int[]{2};
				sprite.timeline = new int[]{10};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				sprite.currentFrame = 4;
				int[] childTypes = new int[]{68, 11};

				loadResources(childTypes);

				sprite.setShadowSprite(childTypes, lookupAction(childTypes));

				int choice = maxOf(new int[]{1, 2, 50, 80});

				// If maxOf returns 80, rowCounts is left unchanged.
				if (choice == 1) {
					sprite.rowCounts = new int[]{31};
				} else if (choice == 2) {
					sprite.rowCounts = new int[]{30};
				} else if (choice == 50) {
					sprite.rowCounts = new int[]{32};
				}

				break;
			case 3:
				sprite.health = areaId * 20 + 60;
				sprite.pixelData = new int[]{121, 40};
				sprite.colCounts = new int[]{2};
				sprite.timeline = new int[]{10};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 28;
				sprite.height = 48;
				sprite.currentFrame = 2;
				int choice3 = maxOf(new int[]{1, 2, 50, 80});

				if (choice3 == 1) {
					sprite.rowCounts = new int[]{31};
				} else if (choice3 == 2) {
					sprite.rowCounts = new int[]{30};
				} else if (choice3 == 50) {
					sprite.rowCounts = new int[]{32};
				}

				break;
			case 6:
				sprite.health = areaId * 15 + 50;
				sprite.pixelData = new int[]{12, 13};
				sprite.colCounts = new int[]{2};
				sprite.timeline = new int[]{10};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 28;
				sprite.height = 48;
				sprite.currentFrame = 1;
				int choice1 = maxOf(new int[]{1, 2, 50, 80});

				if (choice1 == 1) {
					sprite.rowCounts = new int[]{31};
				} else if (choice1 == 2) {
					sprite.rowCounts = new int[]{30};
				} else if (choice1 == 50) {
					sprite.rowCounts = new int[]{32};
				}

				break;
			case 4:
				sprite.width = 24;
				sprite.height = 50;
				sprite.health = areaId * 15 + 60;
				sprite.pixelData = new int[]{12, 13};
				sprite.colCounts = new int[]{2};
				sprite.timeline = new int[]{10};

				int maxVal = maxOf(new int[]{60, 2, 80});

				if (maxVal == 2) {
					sprite.rowCounts = new int[]{32};
				}

				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.currentFrame = 0;
				break;
			case 11:
				sprite.scaleY = 1000;
				sprite.health = 1000;
				sprite.pixelData = new int[]{58, 59, 53, 60};
				sprite.colCounts = new int[]{3, 4, 5, 2};
				sprite.timeline = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				int[] shadowTypes2 = new int[]{10, 61};

				loadResources(shadowTypes2);

				sprite.setShadowSprite(shadowTypes2, lookupAction(shadowTypes2));
				sprite.currentFrame = 10;
				break;
			case 12:
				sprite.scaleY = 1500;
				sprite.health = 1500;
				if (gameMode == 17) {
					sprite.pixelData = new int[]{89, 15, 53, 91};
				} else {
					sprite.pixelData = new int[]{89, 90, 53, 91};
				}
				sprite.colCounts = new int[]{3, 4, 5, 2};
				sprite.timeline = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				sprite.currentFrame = 11;
				break;
			case 13:
				sprite.scaleY = 1200;
				sprite.health = 1200;
				sprite.pixelData = new int[]{93, 94, 53, 95};
				sprite.colCounts = new int[]{3, 4, 5, 2};
				sprite.timeline = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				int[] shadowTypes3 = new int[]{94, 96};
				loadResources(shadowTypes3);
				sprite.setShadowSprite(shadowTypes3, lookupAction(shadowTypes3));
				sprite.currentFrame = 10;
				break;
			case 14:
				sprite.scaleY = 1800;
				sprite.health = 1800;
				sprite.pixelData = new int[]{97, 98, 53, 99};
				sprite.colCounts = new int[]{3, 4, 5, 2};
				sprite.timeline = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				int[] shadowTypes4 = new int[]{98, 100};

				loadResources(shadowTypes4);

				sprite.setShadowSprite(shadowTypes4, lookupAction(shadowTypes4));
				sprite.currentFrame = 10;
				break;
			case 15:
				sprite.scaleY = 2000;
				sprite.health = 2000;
				sprite.pixelData = new int[]{101, 102, 53, 103};
				sprite.colCounts = new int[]{3, 4, 5, 2};
				sprite.timeline = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				sprite.currentFrame = 10;
				break;
			case 16:
				sprite.scaleY = 3000;
				sprite.health = 3000;
				sprite.pixelData = new int[]{105, 106, 53, 107};
				sprite.colCounts = new int[]{3, 4, 5, 2};
				sprite.timeline = new int[]{20, 20, 30, 40};
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.width = 34;
				sprite.height = 72;
				sprite.currentFrame = 10;
				break;
			case 20:
				sprite.width = 16;
				sprite.height = 34;
				sprite.zHeight = 6;
				break;
			case 23:
				sprite.pixelData = new int[]{46, 47};
				break;
			case 24:
				sprite.width = 46;
				sprite.height = 70;
				sprite.zHeight = 10;
				sprite.scaleY = 100;
				sprite.health = 100;
				sprite.rowCounts = new int[]{31};
				sprite.frameIndexes[0] = 0;
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.pixelData = new int[]{62, 63};
				break;
			case 25:
				sprite.width = 60;
				sprite.height = 60;
				sprite.zHeight = 1;
				sprite.scaleY = 1;
				sprite.health = 1;
				sprite.colCounts = new int[]{3, 4, 5, 2};
				sprite.timeline = new int[]{10, 10, 20, 30};
				sprite.rowCounts = new int[]{31};
				sprite.frameIndexes[1] = 0;
				sprite.setOverlaySprite(groundEffectSlots, lookupAction(groundEffectSlots));
				sprite.pixelData = new int[]{64, 65};
				break;
			case 30:
				sprite.width = 80;
				sprite.height = 20;
				sprite.zHeight = -1;
				sprite.health = 500;
				sprite.frameIndexes[1] = 1;
				sprite.pixelData = new int[]{21, 22};
				break;
			case 31:
				sprite.width = 80;
				sprite.height = 20;
				sprite.zHeight = -1;
				sprite.health = 200;
				sprite.frameIndexes[1] = 2;
				sprite.pixelData = new int[]{21, 22};
				break;
			case 32:
				sprite.width = 80;
				sprite.height = 20;
				sprite.zHeight = -7;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{21, 22};
				break;
			case 47:
				sprite.pixelData = new int[]{38, 39};
				break;
			case 48:
				sprite.pixelData = new int[]{15, 31};
				break;
			case 49:
				sprite.pixelData = new int[]{109, 131, 132, 133, 110};
				break;
			case 50:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{123, 124};
				break;
			case 51:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{125, 126};
				break;
			case 52:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{142, 143};
				break;
			case 53:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{144, 145};
				break;
			case 54:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{146, 147};
				break;
			case 55:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{148, 149};
				break;
			case 56:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{150, 151};
				break;
			case 57:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{152, 153};
				break;
			case 58:
				sprite.zHeight = 20;
				sprite.health = 50;
				sprite.frameIndexes[1] = 0;
				sprite.pixelData = new int[]{25, 26};
				break;
			default:
				sprite.width = mapCols;
				sprite.height = tileHeight2;
				break;
		}

		loadResources(sprite.pixelData);
		sprite.tileData = lookupAction(sprite.pixelData);
		// scaleY always ends equal to health, whatever the case set before.
		sprite.scaleY = sprite.health;
		// lastHit holds the sprite's running creation number, which goes up by one per sprite
		// made.
		sprite.lastHit = nextSpriteId;

		placeActor(sprite, x, y);
		sprite.setLayerMode(layerMode);
		sprite.name = name;


		// personCount counts every sprite with a valid id except types 0 and 27.
		if (isValidId(sprite.spriteId) && sprite.spriteId != 0 && sprite.spriteId != 27) {
			personCount++;
		}

		spriteList.add(sprite);
		nextSpriteId++;
		return sprite;
	}

	private Sprite createSpriteDefault(int type, int x, int y, String name) {

		// Layer mode 2 is the default placement.
		return createSprite(type, x, y, 2, name);
	}

	public static Image loadImage(String fileName) {
		Image image = null;
		try {
			// The leading slash makes the name resolve from the resource root; on failure null is
			// returned after logging.
			image = Image.createImage("/" + fileName);
		} catch (Exception e) {
			logError(e, "fileName " + fileName);

		}
		return image;
	}

	public static void saveProgress() {

		// Mode 0 is the private preferences mode.
		SharedPreferences p = MeteoroidActivity.instance.getSharedPreferences("SIM1", 0);
		SharedPreferences.Editor sharedata = p.edit();
		// Key order cun_0 to cun_9 must match whatever reads these values back.
		sharedata.putInt("cun_0", exitMode);
		sharedata.putInt("cun_1", savedSlot1);
		sharedata.putInt("cun_2", bonusPoints);
		sharedata.putInt("cun_3", bonusLives);
		sharedata.putInt("cun_4", autoSaveBought);
		// hitCounts needs at least five entries.
		sharedata.putInt("cun_5", hitCounts[0]);
		sharedata.putInt("cun_6", hitCounts[1]);
		sharedata.putInt("cun_7", hitCounts[2]);
		sharedata.putInt("cun_8", hitCounts[3]);
		sharedata.putInt("cun_9", hitCounts[4]);

		// commit writes synchronously, so the calling thread waits for the disk write.
		sharedata.commit();
	}

	private void drawLayers(int leftTile, int topTile, int rightTile, int bottomTile) {
		backGraphics.setColor(0);
		// The last layer is never drawn here, and rows and columns past the layer's own size are
		// skipped.
		for (int layer = 0; layer < this.layerCount - 1; layer++) {
			for (int y = topTile; y <= bottomTile && y < ((short[][]) this.layers.get(layer)).length; y++) {
				for (int x = leftTile; x <= rightTile && x < ((short[][]) this.layers.get(layer))[0].length; x++) {
					short tileData = ((short[][]) this.layers.get(layer))[y][x];
					// Tiles wrap into a back buffer 31 columns by 21 rows of 16 px cells, so map
					// column 40 lands at (40 % 31) * 16 = 144.
					int screenX = (x % 31) << 4;
					int screenY = (y % 21) << 4;

					int tileId = tileData & 0xff;
					// The low 8 bits pick the tile and the bits from 12 up give the drawRegion
					// transform.
					int flip = (tileData >> 12) & 0xff;

					// Source cell comes from the layer's tileset width, e.g. tile 37 with 10
					// columns gives srcX 112, srcY 48.
					int srcX = (tileId % tilesetColumns[layer]) << 4;
					int srcY = (tileId / tilesetColumns[layer]) << 4;

					try {
						// A failing tile is skipped silently so the rest of the layer still draws.
						backGraphics.drawRegion(this.bgLayers[layer], srcX, srcY, mapCols, tileHeight2, flip, screenX, screenY, 0);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private void setViewport(int targetX, int targetY, int speedX, int speedY, boolean hardJump) {
		// Setting a fixed target drops any sprite the camera was following.
		this.cameraFollow = null;
		this.cameraTargetX = targetX;
		this.cameraTargetY = targetY;
		this.cameraSpeedX = speedX;
		this.cameraSpeedY = speedY;
		this.cameraAccelX = 0;
		this.cameraAccelY = 0;

		if (hardJump) {
			// A hard jump centres the 480 px wide view on the target horizontally and places it
			// cameraPadY above the target vertically.
			this.viewX = this.cameraTargetX - 480 / 2;
			this.viewY = this.cameraTargetY - cameraPadY;
			boolean oldClamp = this.boundsClamped;
			// Clamping is off only while updateCamera runs for the jump, then restored at the end.
			this.boundsClamped = false;
			updateCamera();
			// Negative positions are pulled to 0 before the tile range is computed.
			if (this.viewX < 0) {
				this.viewX = 0;
			}

			if (this.viewY < 0) {
				this.viewY = 0;
			}

			// The tile range is inclusive, e.g. viewX 100 covers columns 6 to 36.
			tileStartX = this.viewX >> 4;
			tileStartY = this.viewY >> 4;
			tileEndX = (this.viewX + 480) >> 4;
			tileEndY = (this.viewY + 320) >> 4;
			drawLayers(tileStartX, tileStartY, tileEndX, tileEndY);

			this.boundsClamped = oldClamp;
		}
	}

	private void loadLevel(int level, int stage, boolean isBonus) {
		this.dialog = new LoadTask(this, level, stage, isBonus);
		clearState();
		// levelTick restarts from 0 on every level load.
		levelTick = 0;
		updateBossState2();
	}

	private static void drawFrameCell(int frameIndex, Image image, int x, int y, int anchor, Graphics g, int frameW, int frameH) {
		// A frame index of -1 draws nothing.
		if (frameIndex != -1) {
			int fw = image.getWidth() / frameW;

			// Frames are laid out row by row across the image, e.g. width 96 with frameW 32 gives
			// 3 per row, so frame 4 is at (32, frameH).
			drawRegionSafe(g, image, (frameIndex % fw) * frameW, (frameIndex / fw) * frameH, frameW, frameH, 0, x, y, anchor);
		}
	}


}
