package com.cylazo.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.meteoroid.core123.DeviceManager;

public final class GameCanvas extends Canvas implements Runnable{
	public static boolean PAUSED = false;
	Image imageLeft;
	byte blinkFrame;
	public int pageIndex;
	public String enemyName;
	public ObjectList dialogBox;
	RecordStore recordStore;
	boolean hasRun;
	private int frameCounter2;
	public int count2;
	public int currentTime = 0;
	public boolean isDragging = false;
	public byte skillLevel = 0;
	public int clipPosition = 500;
	int hintLength;
	public int earnedCoins;
	public int menuState;
	public boolean playerMoving;
	public byte combo;

	/**
	 * The store is deleted before it is rewritten, so the reopened store is normally empty and the
	 * add branch runs, leaving the new record ID in hitTimer. setRecord with hitTimer runs only
	 * when the delete failed and the old record is still there.
	 */
	private void saveData() {
		try {
			RecordStore.deleteRecordStore("ChenZenSave");
		} catch (RecordStoreException e) {
			System.out.println("delete RMS ChenZenSave failure");
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// The record holds hasData and then hasRun, one byte each. loadData reads them back in
			// this same order.
			dos.writeBoolean(hasData);
			dos.writeBoolean(hasRun);
			System.out.println("isHasRun Write= " + hasRun);
			recordStore = RecordStore.openRecordStore("ChenZenSave", true);
			byte[] bData = bos.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				hitTimer = recordStore.addRecord(bData, 0, bData.length);
			} else {
				recordStore.setRecord(hitTimer, bData, 0, bData.length);
			}
			recordStore.closeRecordStore();
			dos.close();
			bos.close();
		} catch (Exception e3) {
			// recordStore is still null if openRecordStore threw. That NullPointerException is
			// caught here along with any close failure.
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
			System.out.println("DataSave() exception");
		}
	}

	private void drawPauseMenu(Graphics g) {
		g.drawImage(getImage(42), 0, 0, 0);

		if (bossMode) {
			// This maps areaId to a stage number, and the table differs by mode. For areaId 1,
			// boss mode gives stage 1 and normal mode gives stage 0. An areaId not in the table
			// falls back to 0.
			int[] mapID = { 0, 1, 4, 5, 6 };
			int mapFrame = 0;
			for (int i = 0; i < mapID.length; i++) {
				if (mapID[i] == areaId) {
					mapFrame = i;
					break;
				}
			}
			if (getImage(117) != null) {
				drawFrameCell(mapFrame, getImage(117), 240, 120, 3, g, 86, 29);
				drawFrameCell(areaId, getImage(118), 240, 190, 3, g, 176, 30);
			} else {
				// stageName is indexed by areaId directly, so areaId must be between 0 and 7.
				String[] stageName = { "骑士练习场", "巴士底小镇", "巴士底近郊", "巴士底都城", "巴士底皇城外", "巴士底皇宫", "皇宫大殿", "皇宫深处" };
				drawOutlinedText(g, "第" + mapFrame + "关", 240, 160
						- lineHeight * 3 / 2, 16711680, 16777215, 65);
				drawOutlinedText(g, stageName[areaId], 240, 160 + lineHeight
						* 3 / 2, 16711680, 16777215, 65);
			}
		} else {
			int[] mapID = { 1, 2, 4, 5, 6, 7 };
			int mapFrame = 0;
			for (int i = 0; i < mapID.length; i++) {
				if (mapID[i] == areaId) {
					mapFrame = i;
					break;
				}
			}
			if (getImage(117) != null) {
				drawFrameCell(mapFrame, getImage(117), 240, 120, 3, g, 86, 29);
				drawFrameCell(areaId, getImage(118), 240, 190, 3, g, 176, 30);
			} else {
				String[] stageName = { "骑士练习场", "巴士底小镇", "巴士底近郊", "巴士底都城", "巴士底皇城外", "巴士底皇宫", "皇宫大殿", "皇宫深处" };
				drawOutlinedText(g, "第" + mapFrame + "关", 240, 160
						- lineHeight * 3 / 2, 16711680, 16777215, 65);
				drawOutlinedText(g, stageName[areaId], 240, 160 + lineHeight
						* 3 / 2, 16711680, 16777215, 65);
			}
		}
	}

	private static boolean isBossStage(int id) {
		return intsEqual(id, 4) || intsEqual(id, 54);
	}

	private int getImageHeight(int resId) {
		return ((Image)loadResource(resId)).getHeight();
	}

	private void loadData() {
		byte[] bData = new byte[4];
		for (int i = 0; i < 4; i++) {
			bData[i] = 0;
		}
		try {
			recordStore = RecordStore.openRecordStore("ChenZenSave", true);
			// This takes the highest record ID in use as the record to read. For example, if the
			// next ID is 2, record 1 is read.
			hitTimer = recordStore.getNextRecordID();
			if (hitTimer > 0) {
				hitTimer--;
			}
			if (recordStore.getNumRecords() == 0) {
				// A fresh store gets four zero bytes. On the next load, readBoolean decodes them
				// as hasData = false and hasRun = false.
				hitTimer = recordStore.addRecord(bData, 0, bData.length);
			} else {
				byte[] record = recordStore.getRecord(hitTimer);
				ByteArrayInputStream bis = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bis);
				hasData = dis.readBoolean();
				hasRun = dis.readBoolean();
				System.out.println("isHasRun = LOAD" + hasRun);
				dis.close();
				bis.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ignored) {
			}
			System.out.println("DataLoad() exception");
		}
	}

	private void drawAnimatedIcons(Graphics g) {
		g.setClip(0, 0, 480, 320);
		// The counter advances even while busy, so the blink phase keeps running. Each icon is
		// drawn on one frame in three.
		frameCounter2++;
		int[] frameSize = { 67, 67, 22, 112, 62, 177 };
		int[] eachFrameWidth = { 47, 100, 72, 72, 70, 70 };
		int[] frameHeight = { 79, 79, 33, 123, 73, 192 };
		int[] eachFrameHeight = { 49, 102, 74, 74, 74, 70 };
		int[] spAction = { 1, 5, 3, 5, 7, 9 };
		int[] offsetX2 = { 335, 335, frameSize[5] + 8, frameSize[2] + 3,
				frameSize[5] + 8, frameSize[5] + 8, frameSize[5] + 8, 70 };
		int[] offsetY2 = { 200, 200, eachFrameWidth[5] - 21,
				eachFrameWidth[2] - 23, eachFrameWidth[5] - 21,
				eachFrameWidth[5] - 21, eachFrameWidth[5] - 21, 49 };
		if (busy == true) {
			return;
		}
		switch (animPhase) {
		case 0:
			if (frameCounter2 % 3 == 0) {
				g.drawImage(imageHero, 18 + originX - 25, 219 + originY - 25, 0);
			}
			break;
		case 1:
			if (frameCounter2 % 3 == 0) {
				g.drawImage(imageCoin, 355 + originX - 14, 258 + originY - 20, 0);
			}
			break;
		case 2:
			if (frameCounter2 % 3 == 0) {
				g.drawImage(imageCharge, 170 + originX - 13,
						219 + originY - 19, 0);
			} else {
				g.drawImage(imageCoin, 355 + originX - 14, 258 + originY - 20, 0);
			}
			break;
		case 3:
			if (frameCounter2 % 3 == 0) {
				g.drawImage(imageLeft, 64, cursorY2, 0);
			}
			break;
		case 4:
			if (frameCounter2 % 3 == 0) {
				g.drawImage(imageGate, 304 + originX, 320 + originY + 20, 33);
			}
			break;
		case 5:
			if (frameCounter2 % 3 == 0) {
				g.drawImage(imageExit, 348 + originX + 3, 273 + originY + 11,
						33);
			}
			break;
		}

	}

	/**
	 * This returns null when the resource is missing. openResource then returns null, and the
	 * resulting read failure is caught here.
	 */
	private static byte[] readResourceBytes(String path) {
		try {
			DataInputStream dis = openResource(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while (true) {
				int tem = dis.read();
				if (tem == -1) {
					break;
				}
				bos.write(tem);
			}
			dis.close();
			return bos.toByteArray();
		} catch (Exception e) {
			logError(e, "");
			logError(e, "no" + path);
		}
		return null;
	}

	private static final String getMimeType(String name) {
		// Any suffix other than wav or mp3 is treated as MIDI. The suffix is matched without the
		// dot and regardless of case.
		String mimeType = "audio/midi";
		if (name.toLowerCase().endsWith("wav"))
			mimeType = "audio/x-wav";
		else if (name.toLowerCase().endsWith("mp3"))
			mimeType = "audio/mpeg";
		return mimeType;
	}

	private Image getImage(int resId) {
		return (Image) loadResource(resId);
	}

	private void clearEffects() {
		// The loop runs backwards so that removeAt never shifts an entry that has not been checked
		// yet. Every entry equal to 4 is removed.
		for (int i = effectList.size() - 1; i >= 0; i--) {
			if (((Integer) effectList.get(i)).intValue() == 4) {
				effectList.removeAt(i);
			}
		}
		if (effectList.isEmpty())
			cameraX = 3;
	}

	private void drawTextPanel(Graphics g) {
		int type = 3;
		if (busy != true) {
			return;
		}
		int flag2 = 1;

		g.setFont(font);
		if (enemyName != null) {
			getImageWidth();
			getImageHeight(33);
			if (enemyName.compareTo("玩家") == 0) {
				if ((this.player.getLayerMode() & 2) == 2) {
					g.drawImage(getImage(32), 0, 270 - getImage(32).getHeight(),
							0);
				} else {
					drawImageRegion(g, getImage(32), 480, 320 - 50, 40);
				}
			} else {
				if (enemyName.startsWith("华工")) {
					type = 0;
					hintLength = 2;
				} else if (enemyName.startsWith("猴子")) {
					type = 1;
				} else if (enemyName.startsWith("冲撞")) {
					type = 2;
				} else if (enemyName.startsWith("啤酒兵")) {
					type = 3;
				} else if (enemyName.startsWith("飞刀兵")) {
					type = 4;
				} else if (enemyName.compareTo("洛多") == 0) {
					type = 10;
					hintLength = 2;
					// loadResource reads cacheKeys[35] only while cache[35] is null. A new face
					// file therefore appears only after slot 35 has been released.
					cacheKeys[35] = "bossface_0.png";
					flag2 = this.findActorByName("洛多").getLayerMode();
				} else if (enemyName.compareTo("雷利") == 0) {
					type = 11;
					hintLength = 2;
					cacheKeys[35] = "bossface_1.png";
					flag2 = this.findActorByName("雷利").getLayerMode();
				} else if (enemyName.compareTo("巴雷尔") == 0) {
					type = 12;
					hintLength = 3;
					cacheKeys[35] = "bossface_2.png";
					flag2 = this.findActorByName("巴雷尔").getLayerMode();
				} else if (enemyName.compareTo("克鲁泽") == 0) {
					type = 13;
					hintLength = 3;
					cacheKeys[35] = "bossface_3.png";
					flag2 = this.findActorByName("克鲁泽").getLayerMode();
				} else if (enemyName.compareTo("国王") == 0) {
					type = 14;
					hintLength = 2;
					cacheKeys[35] = "bossface_4.png";
					flag2 = this.findActorByName("国王").getLayerMode();
				} else if (enemyName.compareTo("卡琳娜") == 0) {
					type = 15;
					hintLength = 3;
					cacheKeys[35] = "bossface_5.png";
					flag2 = this.findActorByName("卡琳娜").getLayerMode();
				} else if (enemyName.compareTo("敌人玩家") == 0) {
					type = 21;
					flag2 = this.findActorByName("敌人玩家").getLayerMode();
				} else {
					type = 0;
				}
				// Types 10 to 19 show the face from slot 35, and types 20 and up show slot 92.
				// Lower types show no portrait.
				if (type >= 10) {
					if (type < 20) {
						if ((flag2 & 2) == 2) {
							g.drawImage(getImage(35), 0,
									270 - getImage(35).getHeight(), 0);
						} else {
							drawImageRegion(g, getImage(35), 480,
									320 - 50, 40);
						}
					} else {
						if ((flag2 & 2) == 2) {
							g.drawImage(getImage(92), 0,
									270 - getImage(92).getHeight(), 0);
						} else {
							drawImageRegion(g, getImage(92), 480, 270
									- getImage(92).getHeight(), 24);
						}
					}
				}
			}
		}
		if (dialogBox != null) {
			// 显示对话内容
			g.drawImage(getImage(4), 0, 320 - getImage(4)
					.getHeight(), 0);
			g.setClip(0, 0, 480, 320);
			int total = dialogBox.size();
			for (int i = 0; i < itemsPerPage; i++) {
				int index = pageIndex * itemsPerPage + i;
				if (index < total) {
					g.setColor(0x000000);
					drawOutlinedText(g, "" + dialogBox.get(index), 13,
							273 + i * lineHeight - 30, 0x000000,
							-1, 0);
					if (pageIndex == 0) {
						g.setColor(16516357);
						g.drawString(("" + dialogBox.get(0)).substring(0,
								hintLength + 1), 13, 243, 0);
					}

				}
			}

		}


	}

	private static DataInputStream openResource(String imagePath) {
		String imgpath = "openStream" + imagePath;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(DeviceManager.device.getResourceAsStream(imagePath));
		} catch (Exception e) {
		}
		return dis;
	}

	/**
	 * Resources load lazily, are cached by slot, and are chosen by file suffix regardless of case.
	 * An unknown suffix or "pak" leaves the slot null, so the load is attempted again on every
	 * call.
	 */
	private Object loadResource(int index) {
		String key = cacheKeys[index];
		if (cache[index] == null) {
			if (key.toLowerCase().endsWith("png")) {
				cache[index] = loadImage(key);
			} else if (key.toLowerCase().endsWith("ani")) {
				cache[index] = loadSequence(key);
			} else if (key.toLowerCase().endsWith("bin2")) {
				cache[index] = loadAnimation(key);
			} else if (key.toLowerCase().endsWith("pnc")) {
				// A .pnc file lists hex values one per line, and its last line names the PNG to
				// load. For example, the lines "FF0000", "00FF00", "a.png" give rep = {0xFF0000,
				// 0x00FF00}. A value above 7FFFFFFF makes parseInt throw.
				String infoFile = "/".concat(key);
				String[] infos = readLines(infoFile);
				System.out.println("infos.length = " + infos.length);
				int[] rep = new int[infos.length - 1];
				String pngFile = infos[infos.length - 1];
				for (int i = 0; i < rep.length; i++) {
					rep[i] = Integer.parseInt(infos[i].trim(), 16);
				}

				byte[] data = readResourceBytes("/" + pngFile);
				recolorPng(data, rep);
				cache[index] = Image.createImage(data, 0, data.length);
			} else if (key.toLowerCase().endsWith("txt")) {
				String file = "/".concat(key);
				cache[index] = readLines(file);
			} else {
				key.toLowerCase().endsWith("pak");
			}
		}
		return cache[index];
	}

	private static void resetState() {
		cameraX = 5;
		currentSprite.clear();
		scriptCache.clear();
		cameraY = 0;
	}

	private void drawMenu2(Graphics g) {
		if (dialog2 == null) {
			return;
		}
		if (this.flashTimer != 1) {
			return;
		}

		g.setFont(font);
		// This centres the rows vertically. For example, 3 rows at lineHeight 20 give (320 - 60)
		// >> 1 = 130.
		int startY = (320 - dialog2.size() * lineHeight) >> 1;
		if (gameMode != 0x11) {
			g.setColor(0);
			g.fillRect(0, 0, 480, 320);
		}

		if (chapterType == 0) {
			if (gameMode != 0x11) {
				loadAssets();
				if (autoSaveBought == 0) {
					g.setColor(0);
					g.fillRect(0, 0, 480, 320);

					g.setColor(-1);
					g.drawString("当前游戏无存档", 240, 150, 1 | 64);
					g.drawString("是否进入商城购买存档？", 240, 170, 1 | 64);
					g.drawString("是", 0, 320 - 2, 4 | 32);
					g.drawString("否", 480, 320 - 2, 8 | 32);
					// 左半区域,是
					if (pointInRect(this.pointerX, this.pointerY,
							0 + 0,
							320 - 60,
							60, 60)) {
						// The current mode is kept in cursor before switching to mode 152.
						this.cursor=gameMode;
						this.gameMode = 152;
						this.nextState = 4;
						// Moving the pointer to -100 puts it outside both 60x60 corner boxes, so
						// the same tap is not handled again on the next frame.
						this.pointerX = -100;
						return;
					}
					// 右半区域,否
					if (pointInRect(this.pointerX, this.pointerY,
							0 + 480 - 60,
							320 - 60,
							60, 60)) {
						this.hoverIndex = 1;
						if (findEntryIndex(saveKey) >= 0) {
							setCounter(saveKey, this.hoverIndex);
						}
						this.flashTimer = 0;
						clearEffects();
						this.pointerX = -100;
					}
				} else if (autoSaveBought == 1) {
					this.hoverIndex = 0;
					if (findEntryIndex(saveKey) >= 0) {
						setCounter(saveKey, this.hoverIndex);
					}
					String selectText = "select=" + this.hoverIndex;

					this.flashTimer = 0;
					clearEffects();
				} else {

					for (int i = 0; i < dialog2.size(); i++) {
						g.drawImage(getImage(111), 0, startY
								+ (getImage(111).getHeight() + 3) * i, 0);
					}
					int iH = getImage(111).getHeight() + 3;
					g.setColor(0xffffff);
					for (int i = 0; i < dialog2.size(); i++) {
						String text = dialog2.getString(i);
						// This centres the text horizontally. A 100 px string starts at x = 190.
						// The cursor beside it moves 0 to 3 px left as blinkFrame cycles.
						int x = (480 - font.stringWidth(text)) >> 1;

						drawAlignedText(g, dialog2.getString(i), x, startY
								+ iH * i + (2), 0);
						if (this.hoverIndex == i) {
							drawImageRegion(g, getImage(37), x
									- blinkFrame % 4 - 8, startY
									+ iH * hoverIndex + (iH >> 1) - 7, 0);
						}
					}
				}
			} else {
				for (int i = 0; i < dialog2.size(); i++) {
					g.drawImage(getImage(111), 0, startY
							+ (getImage(111).getHeight() + 3) * i, 0);
				}
				int iH = getImage(111).getHeight() + 3;
				g.setColor(0xffffff);
				for (int i = 0; i < dialog2.size(); i++) {
					String text = dialog2.getString(i);
					int x = (480 - font.stringWidth(text)) >> 1;

					drawAlignedText(g, dialog2.getString(i), x, startY
							+ iH * i + (2), 0);
					if (this.hoverIndex == i) {
						drawImageRegion(g, getImage(37), x - blinkFrame
								% 4 - 8, startY + iH * hoverIndex
								+ (iH >> 1) - 7, 0);
					}
				}
			}
		} else {

			// Any non-zero chapterType skips the menu. It clears the menu and moves to state 151.
			chapterType = 0;
			dialog2 = null;
			this.flashTimer = 0;

			GameCanvas.this.setState(151);
		}
	}

	private int getTurnTime() {
		int t = 0;
		// Areas 0 to 5 give areaId + 3, so area 2 gives 5. Any other area gives 0.
		switch (areaId) {
		case 0:
			t = 3;
			break;
		case 1:
			t = 4;
			break;
		case 2:
			t = 5;
			break;
		case 3:
			t = 6;
			break;
		case 4:
			t = 7;
			break;
		case 5:
			t = 8;
			break;
		}
		return t;
	}

	private void releaseResource(int index) {
		// Clearing the slot makes the next loadResource call read the file again.
		cache[index] = null;
		System.gc();
	}

	private void loadResourceByName(String name) {
		for (int i = 0; i < cacheKeys.length; i++) {
			if (cacheKeys[i].compareTo(name) == 0) {
				loadResource(i);
				break;
			}
		}
	}

	/**
	 * 显示弹出菜单
	 *
	 * @param g
	 *            画笔
	 */
	private void drawMenuItems(Graphics g) {
		if (dialog2 == null) {
			return;
		}
		if (this.flashTimer != 1) {
			return;
		}

		g.setFont(font);
		int startY = (320 - dialog2.size() * lineHeight) >> 1;
		if (gameMode != 0x11) {
			g.setColor(0);
			g.fillRect(0, 0, 480, 320);
		}

		for (int i = 0; i < dialog2.size(); i++) {
			g.drawImage(getImage(111), 0, startY
					+ (getImage(111).getHeight() + 3) * i, 0);
		}
		int iH = getImage(111).getHeight() + 3;
		g.setColor(0xffffff);
		for (int i = 0; i < dialog2.size(); i++) {
			String text = dialog2.getString(i);
			int x = (480 - font.stringWidth(text)) >> 1;

			drawAlignedText(g, dialog2.getString(i), x, startY
					+ iH * i + (2), 0);
			if (this.hoverIndex == i) {
				drawImageRegion(g, getImage(37), x - blinkFrame % 4
						- 8, startY + iH * hoverIndex + (iH >> 1)
						- 7, 0);
			}
		}

	}

	private void stopMusic() {
		try {
			if (bgmPlayer != null) {
				bgmPlayer.close();

			}

		} catch (Exception e) {
		}
	}

	private void releaseResourceByName(String name) {
		for (int i = 0; i < cacheKeys.length; i++) {
			// The key is lowercased but name is not, so name must be passed in lowercase. Only the
			// first match is released.
			if (cacheKeys[i].toLowerCase().compareTo(name) == 0) {
				releaseResource(i);
				break;
			}
		}
	}

	private void drawMessageBox(Graphics g) {
		if (message == null)
			return;
		g.setFont(font);
		ObjectList msgLines = layoutText(message, font, 480, '^');
		// The box rises from the bottom edge, with one spare line. For example, 2 lines at
		// lineHeight 20 give a top of 320 - 20 - 40 = 260 and a height of 60. The three fills that
		// follow are inset by 1 px each, which draws a layered border.
		int msgHeight = 320 - lineHeight - msgLines.size() * lineHeight;
		int maxWidth = msgLines.size() * lineHeight + lineHeight;

		g.setClip(0, 0, 480, 320);
		g.setColor(3223857);
		g.fillRect(0, msgHeight, 480, maxWidth);
		g.setColor(13395507);
		g.fillRect(1, msgHeight + 1, 480 - 2, maxWidth - 2);
		g.setColor(3221538);
		g.fillRect(2, msgHeight + 2, 480 - 4, maxWidth - 4);
		g.drawImage(getImage(2), 0, msgHeight, 0);
		drawImageRegion(g, getImage(2), 480, msgHeight, 24);
		Image image = getImage(2);
		int bottom = msgHeight + maxWidth;
		// Transform 6 rotates the corner image 270 degrees, and anchor 36 (BOTTOM|LEFT) pins it to
		// the bottom-left corner.
		g.drawRegion(image, 0, 0, image.getWidth(),
				image.getHeight(), 6, 0, bottom, 36);
		Image image1 = getImage(2);
		// Transform 3 rotates the corner image 180 degrees, and anchor 40 (BOTTOM|RIGHT) pins it
		// to the bottom-right corner.
		g.drawRegion(image1, 0, 0, image1.getWidth(),
				image1.getHeight(), 3, 480, bottom,
				40);
		g.setColor(3223857);
		g.drawRect(0, msgHeight, 480, maxWidth);

		g.setColor(65280);
		for (int i = 0; i < msgLines.size(); i++) {
			int drawY = 320 - msgLines.size() * lineHeight + i * lineHeight
					+ (msgLines.size() > 1 ? 5 : 0);
			drawAlignedText(g, msgLines.get(i).toString(), 240,
					drawY, 3);
		}
	}

	private static boolean isOne(int value) {
		return value == 1;
	}

	// 按行优先顺序取地图块，越界时返回-1
	private byte getTile(int index) {
		byte tile = -1;
		try {
			int length = tileMap[0].length;
			// For example, with rows 10 wide, index 23 gives row 2, column 3. Every row is assumed
			// to be as wide as row 0, and a shorter row also yields -1.
			tile = tileMap[index / length][index % length];
		} catch (Exception e) {
		}
		return tile;
	}

}
