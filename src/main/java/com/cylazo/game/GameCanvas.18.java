package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for the game. paint() is both renderer and input handler: each frame it draws
 * the screen chosen by gameMode, then tests the last tap (pointerX/pointerY) and key codes against
 * that screen's hot spots. Layout is fixed at 480x320.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int animFrame;


    public static final int charWidth;

    public static int introStep;
    public static int sessionStarted;

    public static int showNoSave;
    public static int pendingAction2;
    public static boolean showNoArchive;


    public int spriteCount;






    public int introTimer;
	int lastX;

    
    public Image buttonImage;
    public Image buttonPressedImage;


    
	@Override
	public final void paint(Graphics g) {
		if (!this.introPlaying) {
			this.blinkFrame++;
			// The single & evaluates both sides, so animTick2 advances on every non-intro frame
			// even while attackTimer is 0.
			if ((this.attackTimer != 0) & (this.animTick2++ >= 4)) {
				nextWave();
			}
		}
		// introStep 1 is consumed here once. That frame only loads the level and draws nothing
		// else.
		if (introStep == 1) {
			introStep = 0;
			sessionStarted = 1;
			loadLevel(2, 2, false);
		} else {
			// screen shake
			if (this.inputCooldown != 0) {
				byte offsetX = 0;
				byte offsetY = 0;
				// frameCounter indexes the selected table and must stay below its length. Cases 4
				// and 5 use two-entry tables, so frameCounter must be 0 or 1 when lastInputKey
				// switches to them.
				byte[] shakeTable = {-4, 4, -2, 2, -1, 1};
				switch (this.lastInputKey) {
					case 1:
						offsetX = shakeTable[this.frameCounter];
						break;
	
					case 2:
						shakeTable = new byte[]{-4, 4, -2, 2, -1, 1};
						offsetY = shakeTable[this.frameCounter];
						break;
						
					case 3:
						shakeTable = new byte [] {1, -1, -1, 0, 0, 0};
						offsetX = shakeTable[this.frameCounter];
						offsetY = shakeTable[this.frameCounter];
						break;
	
					case 4:
						shakeTable = new byte[]{1, -1};
						// Cases 4 and 5 store the offset in fields for other drawing code instead
						// of translating the whole frame.
						this.offsetX2 = shakeTable[this.frameCounter];
						break;
	
					case 5:
						shakeTable = new byte[]{1, 0};
						this.offsetY2 = shakeTable[this.frameCounter];
						break;
				}
				g.translate(offsetX, offsetY);
				// The counter wraps after the last entry is used. For a six-entry table it reads
				// indices 0..5, and at 5 the test 5 > 4 resets it to 0.
				if (this.frameCounter++ > shakeTable.length - 2) {
					this.frameCounter = 0;
					// An inputCooldown of -1 repeats the shake endlessly. A positive value counts
					// remaining cycles, and inputLocked becomes true only when the count reaches
					// 0.
					if (this.inputCooldown == -1) {
						this.inputLocked = false;
					} else {
						this.inputCooldown--;
						this.inputLocked = false;
						if (this.inputCooldown == 0) {
							this.inputCooldown = 0;
							this.inputLocked = true;
						}
					}
					g.translate(0, 0);
				}
			}
			g.setFont(font);
			// trial time limit
			if (!hasPendingMessage && this.startTime != 0L && System.currentTimeMillis() - this.startTime >= this.timeLimit) {
				// The expiry fires once because startTime is zeroed. Unless exitMode is 1, the
				// frame also stops here after asking for activation.
				if (exitMode != 1) {
					MeteoroidActivity.instance.requestActivation();
					this.startTime = 0L;
					return;
				} else {
					this.startTime = 0L;
				}
			}
			
			if (savedSlot1 == 1) {
				hasData = true;
			}
			// Purchase results are applied on the paint thread, saved, then cleared, so each one
			// takes effect exactly once. Unknown codes still save and clear.
			if (pendingAction2 != 0) {
				switch (pendingAction2) {
					case 1:
						hasData = true;
						savedSlot1 = 1;
						break;
					case 2:
						bonusPoints += 5;
						break;
					case 3:
						bonusLives += 3;
						break;
					case 4:
						// All five entries at 1 is the test used below for battle mode being open.
						hitCounts[0] = 1;
						hitCounts[1] = 1;
						hitCounts[2] = 1;
						hitCounts[3] = 1;
						hitCounts[4] = 1;
						break;
					case 5:
						autoSaveBought = 1;
						// Case 5 writes its own save data before the shared progress save.
						saveData();
						break;
				}
				saveProgress();
				pendingAction2 = 0;
			}
			switch (this.gameMode) {
				case 0:
					drawFade(g);
					break;
				
				case 1:
					paintUnits(g);
					break;
				
				case 2:
					fillScreen(g, 0);
					
					chapterType = 0;
					
					g.drawImage(bgImage, 0, 0, 0);
					
					g.drawImage(settingsButton, 10, 170, 0);
					
					g.drawImage(stage5AltImage, 10, 234, 0);
					if (activeView == 1) {
						g.drawImage(stage5Image, 10, 234, 0);
					}
					
					// Start button: centred horizontally, 2 px above the bottom edge.
					g.drawImage(stage3Image, (480 - stage3Image.getWidth()) / 2, 320 - stage3Image.getHeight() - 2, 0);
					
					g.drawImage(iconBackImage, 327, 247, 0);
					
					// While a pending message is shown, the promo, battle and corner buttons are
					// hidden; the start and archive branches also skip their extra steps.
					if (!hasPendingMessage) {
						g.drawImage(promoBanner, 395, 195, 0);
						g.drawImage(bossImage2, 80, 247, 0);
						g.drawImage(buttonImages[6], 480 - buttonImages[6].getWidth() - 2, 2, 0);
					}

					if (hasPendingMessage) {
						g.drawImage(this.imgDemo, 0, 0, 0);
					}
					
					// An open notice takes the whole screen as its hot spot. Any tap only
					// dismisses it, and no button below is tested that frame.
					if (showNoSave == 1){
						if (pointInRect(pointerX, pointerY, 0, 0, 480, 320)) {
							showNoSave = 0;
							return;
						}
					} else if (showNoArchive) {
						if (pointInRect(pointerX, pointerY, 0, 0, 480, 320)) {
							showNoArchive = false;
						}
					} else if (!showNoArchive) {
						if (pointInRect(pointerX, pointerY, (480 - stage3Image.getWidth()) / 2, 320 - stage3Image.getHeight(), stage3Image.getWidth(), stage3Image.getHeight())) {
							if (!hasPendingMessage) {
								if (sessionStarted == 1 && exitMode != 1) {
									MeteoroidActivity.instance.requestActivation();
									return;
								}
								// lastX is a one-shot flag, so the trial clock starts on the first
								// start press only.
								if (lastX == 0) {
									lastX = 1;
									this.startTime = System.currentTimeMillis();
								}
							}
							loadLevel(22, 22, false);
							// -1,-1 lies outside every hit rectangle used here, which marks the
							// tap as consumed so it cannot fire again next frame.
							pointerX = -1;
							pointerY = -1;
						} else if (pointInRect(pointerX, pointerY, 327, 247, iconBackImage.getWidth(), iconBackImage.getHeight())) {
							if (hasSaveData()) {
								loadLevel(4, 3, false);
							} else {
								showNoArchive = true;
							}
							pointerX = -1;
							pointerY = -1;
						} else if (pointInRect(pointerX, pointerY, 10, 170, 44, 44)) {
							this.lastMode = 2;
							loadLevel(7, 7, true);
							pointerX = -1;
							pointerY = -1;
						} else if (pointInRect(pointerX, pointerY, 20, 234, 44, 44)) {
							// lastY holds the music on/off state. activeView mirrors it for
							// drawing the toggle image.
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
							pointerX = -1;
							pointerY = -1;
						} else if (pointInRect(pointerX, pointerY, 395, 195, promoBanner.getWidth(), promoBanner.getHeight())) {
							if (!hasPendingMessage) {
								try {
									GameMidlet.instance.platformRequest("http://wapgame.189.cn/hd/yx?CAF=YOUR_CAF_ID");
								} catch (Exception e) {
								}
								pointerX = -1;
								pointerY = -1;
							}
						} else if (pointInRect(pointerX, pointerY, 80, 247, promoBanner.getWidth(), promoBanner.getHeight())) {
							if (!hasPendingMessage) {
								// Battle mode opens only when all five hitCounts entries are 1.
								// Otherwise the shop opens with item 3 preselected, and cursor 2
								// is the mode it returns to.
								if (hitCounts[0] == 1 &&
										hitCounts[1] == 1 &&
										hitCounts[2] == 1 &&
										hitCounts[3] == 1 &&
										hitCounts[4] == 1) {
									this.gameMode = 150;
									pointerX = -1;
									pointerY = -1;
								}else {
									// cursor holds the mode the shop (152) returns to when its
									// exit corner is tapped.
									this.cursor = 2;
									this.gameMode = 152;
									this.nextState = 3;
								} 
							}
						} else if (pointInRect(pointerX, pointerY, 400, 0, 80, 80)) {
							this.cursor = 2;
							this.gameMode = 152;
						}
					} 
					if (showNoArchive) {
						g.setColor(0xffffff);
						// Box sized for nine characters plus a 5 px margin, centred on 240,160.
						// With charWidth 16 it starts at x 163 and is 154 px wide. The height fits
						// two lines.
						g.fillRect(240 - charWidth * 9 / 2 - 5, 160 - (lineHeight >> 1) - 5, charWidth * 9 + 10, lineHeight * 2 + 12);
						g.setColor(0xff0000);
						g.drawRect(240 - charWidth * 9 / 2 - 5, 160 - (lineHeight >> 1) - 5, charWidth * 9 + 10, lineHeight * 2 + 12);
						g.drawString("无存档，", 240 - charWidth * 4 / 2, 160 - (lineHeight >> 1) - 2, 0);
						g.drawString("请选择开始进入游戏", 240 - charWidth * 9 / 2, 160 - (lineHeight >> 1) + 2 + lineHeight, 0);
					}
					if (showNoSave == 1) {
						g.setColor(0xffffff);
						g.fillRect(240 - charWidth * 9 / 2 - 5, 160 - (lineHeight >> 1) - 5, charWidth * 9 + 10, lineHeight * 2 + 12);
						g.setColor(0xff0000);
						g.drawRect(240 - charWidth * 9 / 2 - 5, 160 - (lineHeight >> 1) - 5, charWidth * 9 + 10, lineHeight * 2 + 12);
						g.drawString("激活游戏后", 240, 160 - (lineHeight >> 1) - 2, Graphics.TOP | Graphics.HCENTER);
						g.drawString("可进入boss模式", 240, 160 - (lineHeight >> 1) + 2 + lineHeight, Graphics.TOP | Graphics.HCENTER);
					}
					break;
					
				case 3:
				case 17:
					paintSprites(g);
					break;
					
				case 5:
					drawCheatScreen(g);
					break;
					
				case 6:
					g.setFont(font);
					fillScreen(g, 1464650);
					setState(2);
					break;
					
				case 7:
				case 8:
					g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					menu.paint(g);

					// The top-left 60x60 corner or keyCode 7 leaves help. The text arrays are
					// released and the screen returns to lastMode.
					if ((pointInRect(pointerX, pointerY, 0, 0, 60, 60)) || (intsEqual(keyCode, 7))) {
						helpLines = null;
						descLines = null;
						creditsScroll = 0;
						setState(lastMode);
						pointerX = -1;
						pointerY = -1;
						break;
					}
					// Any other tap goes to the menu and is then consumed.
					if (pointInRect(pointerX, pointerY, 0, 0, 480, 320)) {
						menu.onPress(pointerX, pointerY);
						pointerX = -1;
						pointerY = -1;
					}
					break;
					
				case 9:
					drawPauseMenu(g);
					break;
					
				case 10:
					fillScreen(g, 0);
			
					g.drawImage(getImage(42), 0, 0, 0);
					
					// Every hot spot on this panel is an offset from the centred panel's top-left
					// corner.
					g.drawImage(panelImage, (480 - panelImage.getWidth()) / 2, (320 - panelImage.getHeight()) / 2, 0);
					
					g.drawImage(settingsButton, (480 - panelImage.getWidth()) / 2 + 248, (320 - panelImage.getHeight()) / 2 + 72, 0);
					
					g.drawImage(stage5AltImage, (480 - panelImage.getWidth()) / 2 + 248, (320 - panelImage.getHeight()) / 2 + 135, 0);
					if (activeView == 1) {
						g.drawImage(stage5Image, (480 - panelImage.getWidth()) / 2 + 248, (320 - panelImage.getHeight()) / 2 + 135, 0);
					}
	
					// Resuming clears cached objects, then reloads only the resource set for the
					// current mode, boss or normal.
					if ((pointInRect(pointerX, pointerY, (480 - panelImage.getWidth()) / 2 + 60, (320 - panelImage.getHeight()) / 2 + 95, 60, 60)) || (intsEqual(keyCode, 7))) {
						this.levelTick = 0;
						this.gameMode = 3;
						clearCachedObjects();
						if (bossMode){
							loadResource(50);
							loadResource(51);
							loadResource(14);
						} else {
							loadResource(5);
							loadResource(6);
						}
						pointerX = -1;
						pointerY = -1;
					} else if (pointInRect(pointerX, pointerY, (480 - panelImage.getWidth()) / 2 + 150, (320 - panelImage.getHeight()) / 2 + 95, 60, 60)) {
						this.gameMode = 15;
					} else if (pointInRect(pointerX, pointerY, (480 - panelImage.getWidth()) / 2 + 248, (320 - panelImage.getHeight()) / 2 + 135, settingsButton.getWidth(), settingsButton.getHeight())) {
						if (lastY == 0) {
							this.activeView = 1;
							playMusic(getTurnTime());
							lastY = 1;
						} else {
							this.activeView = 0;
							stopMusic();
							setStage(getTurnTime());
							lastY = 0;
						}
						pointerX = -1;
						pointerY = -1;
					} else if (pointInRect(pointerX, pointerY, (480 - panelImage.getWidth()) / 2 + 248, (320 - panelImage.getHeight()) / 2 + 72, settingsButton.getWidth(), settingsButton.getHeight())) {
						// levelTick 2 and lastMode 10 make help return to this panel.
						this.levelTick = 2;
						this.lastMode = 10;
						loadLevel(7, 7, true);
						pointerX = -1;
						pointerY = -1;
					}
					
					break;
					
				case 11:
					drawScene(g);
					drawOutlinedText(g, "触摸屏幕跳过", 0, 0, 0, 16577286, 0);
					if (pointInRect(pointerX, pointerY, 0, 0, 480, 320)) {
						clearCache();
						loadLevel(2, 2, false);
						pointerX = -1;
						pointerY = -1;
					}
					break;
					
				case 12:
					if (!hasPendingMessage) {
						// introTimer is capped at 50. Frames 0-19 show the first logo, 20-39 the
						// second, and from 40 on the splash (mode 11) takes over.
						if (introTimer < 50) {
							introTimer++;
						}
						if (introTimer < 20) {
							g.setColor(0xffffff);
							g.setClip(0, 0, 480, 320);
							g.fillRect(0, 0, 480, 320);
							g.drawImage(buttonImage, 240, (320 - buttonImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
						} else if (introTimer < 40 && introTimer >= 20) {
							g.setColor(0xffffff);
							g.setClip(0, 0, 480, 320);
							g.fillRect(0, 0, 480, 320);
							g.drawImage(buttonPressedImage, 240, (320 - buttonPressedImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
						}
						if (introTimer >= 40) {
							this.gameMode = 11;
						}
						break;
					}
					// With a pending message the logos are skipped and the splash shows at once.
					this.gameMode = 11;
					break;
					
				case 13:
					fillScreen(g, 0);
					g.setFont(font);
					g.setColor(0xffffff);
					// The clip keeps scrolling text out of the bottom 23 px strip where the corner
					// buttons draw.
					g.setClip(0, 0, 480, 297);
					
					for (int i = 0; i < creditLines.length; i++) {
						g.drawString(creditLines[i], 240, lineHeight * i + 320 + creditsScroll - 20, Graphics.TOP | Graphics.HCENTER);
					}
					
					// The credits move up 1 px per frame. The up and down keys add 5 px either
					// way.
					creditsScroll--;
					g.setClip(0, 0, 480, 320);
					drawCorners(g, 1, getImage(1));
					if (intsEqual(this.action, 6)){
						loadLevel(2, 2, true);
						creditsScroll = 0;
					} else 
					if (intsEqual(this.action, 2) || intsEqual(this.action, 56)) {
						creditsScroll -= 5;
					} else if (intsEqual(this.action, 1) || intsEqual(this.action, 50)) {
						creditsScroll += 5;
					}
					// Ends once the whole list has left the top. With 10 lines of 20 px, that is
					// when creditsScroll passes -520.
					if (creditsScroll < -((lineHeight * creditLines.length) + 320)) {
						loadLevel(2, 2, true);
					}
					break;
					
				case 15:
					drawLoadPrompt(g);
					break;
					
				case 16:
					drawExitConfirm(g);
					break;
					
				case 18:
					drawPauseScreen(g);
					break;
					
				case 19:
					loadLevel(2, 2, false);
					break;
				
				case 20:
					drawSaveProgress(g);
					break;
					
				case 21:
					this.animPhase = -1;
					scrollX2 = 0;
					scrollY = 0;
					drawIntro2(g);
					break;
					
				case 22:
					drawMenu(g);
					break;
					
				case 28:
					drawExitScreen(g);
					break;
					
				case 150://角色选择
					g.drawImage(roleBackground, 0, 0, 0);
					g.drawImage(heroIcons[3], 3 , 72, 0);
					 
					 // animFrame runs 1..5: frames 1-2 draw one highlight, 3-4 the other, and 5
					 // draws none and restarts.
					 animFrame++;
					 if (animFrame == 1 || animFrame == 2) {
						 g.drawImage(roleHighlight, rolePositions[selectedRole][0], rolePositions[selectedRole][1], 0);
					 }
					 if (animFrame == 3 || animFrame == 4) {
						 g.drawImage(roleHighlightAlt, rolePositions[selectedRole][0], rolePositions[selectedRole][1], 0);
					 }
					 if (animFrame == 5) {
						 animFrame = 0;
					 }
					
					 // A hitCounts entry of 0 marks a locked role, drawn with an overlay.
					 if (hitCounts[0] == 0) {
						 g.drawImage(bulletImages[9], rolePositions[0][0]+3, rolePositions[0][1]+3, 0);
					 }
					 if (hitCounts[1] == 0) {
						 g.drawImage(bulletImages[8], rolePositions[1][0]+3, rolePositions[1][1]+3, 0);
					 }
					 if (hitCounts[2] == 0) {
						 g.drawImage(bulletImages[6], rolePositions[2][0]+3, rolePositions[2][1]+3, 0);
					 }
					 if (hitCounts[3] == 0) {
						 g.drawImage(bulletImages[7], rolePositions[3][0]+3, rolePositions[3][1]+3, 0);
					 }
					 if (hitCounts[4] == 0) {
						 g.drawImage(bulletImages[5], rolePositions[4][0]+3, rolePositions[4][1]+3, 0);
					 }
					 switch (selectedRole) {
					 case 0:
						 g.drawImage(heroIcons[7], 308, 10, 0);
						 break;

					 case 1:
						 g.drawImage(heroIcons[4], 336, 99, 0);
						 break;

					 case 2:
						 g.drawImage(heroIcons[6], 310 , 83 , 0);
						 break;

					 case 3:
						 g.drawImage(heroIcons[0], 299, 71, 0);
						 break;

					 case 4:
						 g.drawImage(heroIcons[1], 303, 65, 0);
						 break;

					 default:
						 break;
					 }

					 chapterType = 0;
					 // While the dialog is open, role taps are ignored and only its two corner
					 // buttons react.
					 if (isRoleDialogOpen) { 
						 FrameBuffer.drawFrame(g,FrameBuffer.argb);
						 g.drawImage(bulletImages[0], (480-bulletImages[0].getWidth())/2, (320-bulletImages[0].getHeight())/2, 0);
						 g.drawImage(bulletImages[3], 0, 320-bulletImages[3].getHeight(), 0);
						 g.drawImage(bulletImages[4], 480-bulletImages[4].getWidth(), 320-bulletImages[4].getHeight(), 0); 
						 if (pointInRect(pointerX, pointerY, 0, 320-bulletImages[3].getHeight(), bulletImages[3].getWidth(), bulletImages[3].getHeight())){
							 // The shop opens on the role page (confirmed) at this role, and
							 // cursor brings it back to role select.
							 cursor = this.gameMode;
							 this.gameMode = 152;//购买对话框
							 this.confirmed = true;
							 this.nextState = 3;//游戏对战
							 this.pageCount = selectedRole;
							 isRoleDialogOpen = false;
							 pointerX = -1;
							 pointerY = -1;
						 } else if (pointInRect(pointerX, pointerY, 480-bulletImages[4].getWidth(), 320-bulletImages[4].getHeight(), bulletImages[4].getWidth(), bulletImages[4].getHeight()))	{
							 pointerX = -1;
							 pointerY = -1;
							 isRoleDialogOpen = false;
						 }
					 } else if (!isRoleDialogOpen) {
						 // The unlock test reads the role highlighted before this tap. A first tap
						 // only moves the highlight. A second tap on the same role enters the game
						 // if unlocked, or opens the unlock dialog if locked.
						 if (pointInRect(pointerX, pointerY, rolePositions[0][0], rolePositions[0][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 chapterType = 1;
								 if (selectedRole == 0){
									 loadLevel(4, 3, false);
								 }
								 selectedRole = 0;
							 }else {
								 if (selectedRole == 0) {
									 isRoleDialogOpen = true;
								 }
								 selectedRole = 0;
							 }
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, rolePositions[1][0], rolePositions[1][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 chapterType = 2;
								 if (selectedRole == 1) {
									 loadLevel(4, 3, false);
								 }
								 selectedRole = 1;
							 }else {
								 if (selectedRole == 1) {
									 isRoleDialogOpen = true;
								 }	
								 selectedRole = 1;
							 }	
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, rolePositions[2][0], rolePositions[2][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 chapterType = 3;
								 if (selectedRole == 2) {
									 loadLevel(4, 3, false);
								 } 
								 selectedRole = 2;
							 }else {
								 if (selectedRole == 2) {
									 isRoleDialogOpen = true;
								 }	
								 selectedRole = 2;
							 }	
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, rolePositions[3][0], rolePositions[3][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 chapterType = 4;
								 if (selectedRole == 3) {
									 loadLevel(4, 3, false);
								 }
								 selectedRole = 3;
							 }else {
								 if (selectedRole == 3) {
									 isRoleDialogOpen = true;
								 }	
								 selectedRole = 3;
							 }	
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, rolePositions[4][0], rolePositions[4][1], 50, 50)) {
							 if (hitCounts[selectedRole] == 1) {
								 chapterType = 5;
								 if (selectedRole == 4) {
									 loadLevel(4, 3, false);
								 }
								 selectedRole = 4;
							 }else {
								 if (selectedRole == 4) {
									 isRoleDialogOpen = true;
								 }	
								 selectedRole = 4;
							 }	
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, 250, 260, 70, 30)||(intsEqual(this.keyCode, 7))){
							 this.setState(2);//返回主菜单
							 pointerX = -1;
							 pointerY = -1;
						 }else if (pointInRect(pointerX, pointerY, 180, 260, 70, 30)) {
							 if (hitCounts[selectedRole] == 1) {
								 loadLevel(4, 3, false);
								 // chapterType is the role index plus one, so role 0 plays chapter
								 // 1.
								 chapterType = selectedRole + 1;
							 }else {
								 isRoleDialogOpen = true;
							 }
							 pointerX = -1;
							 pointerY = -1;
						 }	
					  }
					break;
					
				case 151:
					g.setColor(1);
					g.fillRect(0, 0, 480, 320);
					g.drawImage(bulletImages[2], (480-bulletImages[2].getWidth())/2, (320-bulletImages[2].getHeight())/2, 0);
					g.drawImage(bulletImages[3], 0, 320-bulletImages[3].getHeight(), 0);				 
					// The bottom-left corner returns to role select with the first role
					// highlighted and no chapter chosen.
					if (pointInRect(pointerX, pointerY, 0, 260, 60, 60)){
						this.gameMode = 150;
						this.chapterType = 0;
						this.selectedRole = 0;
						pointerX = -1;
						pointerY = -1;
					}				
					break;
					 
				case 152://购买对话框
					g.drawImage(buttonImages[3], 0, 0, 0);
					// confirmed picks the role page; otherwise the item page shows. Each branch
					// ends with its own break, without which control would fall into case 153.
					if (this.confirmed) {
						g.drawImage(buttonImages[2], (480-buttonImages[2].getWidth())/2, (320-buttonImages[2].getHeight())/2, 0);
						
						this.animFrame++;
						if (this.animFrame == 1 || this.animFrame == 2) {
							g.drawImage(buttonImages[0], enemyPoints[this.pageCount][0], enemyPoints[this.pageCount][1], 0);
						}
						if (this.animFrame == 5) {
							this.animFrame = 0;
						}
						switch (this.pageCount){
						case 0:

							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,17);
							} 

							break;

						case 1:
							
							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,17);
							} 
							break;

						case 2:
							
							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,17);
							} 
							break;

						case 3:
							 
							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,17);
							} 
							break;

						case 4:
							
							if(this.showHelp){
								drawOutlinedText(g,"已 购 买",240,272,0,-1,17);
							} 

							break;

						default:
							break;
						}
						// Two-tap buying: the first tap selects a slot. A second tap on the
						// selected slot starts the purchase if it is still locked, or shows the
						// bought label if it is already unlocked.
						if (pointInRect(pointerX, pointerY, enemyPoints[0][0], enemyPoints[0][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 0 && hitCounts[0] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[0] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 0;	
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY, enemyPoints[1][0], enemyPoints[1][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 1 && hitCounts[1] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[1] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 1;
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY, enemyPoints[2][0], enemyPoints[2][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 2 && hitCounts[2] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[2] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 2;
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY, enemyPoints[3][0], enemyPoints[3][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 3 && hitCounts[3] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[3] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 3;
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY, enemyPoints[4][0], enemyPoints[4][1], 42, 42)) {
							this.showHelp = false;
							if (this.pageCount == 4 && hitCounts[4] != 1) {
								MeteoroidActivity.instance.purchaseBattleMode();
							} else if (hitCounts[4] == 1) {
								this.showHelp = true;
							}
							this.pageCount = 4;
							pointerX = -1;
							pointerY = -1;
						}else if (pointInRect(pointerX, pointerY,400, 240, 80, 80)){
							this.showHelp = false;
							this.confirmed = false;
							pointerX = -1;
							pointerY = -1;
						}							
						break;
					}else {
						if (!this.confirmed){
							this.animFrame++;
							if (this.animFrame == 1 || this.animFrame == 2){	
								g.drawImage(buttonImages[1], bossPoints[this.nextState][0], bossPoints[this.nextState][1], 0);
							}
							if (this.animFrame == 5) {
								this.animFrame = 0;
							}
							
							switch (this.nextState) {
							
							case 0:
								if (savedSlot1 == 1) {
									drawOutlinedText(g,"已开启",240,272,0,-1,17);
								} else {
									drawOutlinedText(g,"开启女性角色",240,272,0,-1,17);
								}
								break;
							case 1:
								drawOutlinedText(g,"购买怒气",240,267,0,-1,17);
								drawOutlinedText(g,"点击怒气图标瞬间怒气全满",240,287,0,-1,17);
								break;
							case 2:
								drawOutlinedText(g,"购买复活",240,267,0,-1,17);
								drawOutlinedText(g,"当角色死亡后自动生命加满",240,287,0,-1,17);
								break;
							case 3:
								if (hitCounts[0] == 1 &&
										hitCounts[1] == 1 &&
										hitCounts[2] == 1 &&
										hitCounts[3] == 1 &&
										hitCounts[4] == 1) {
									drawOutlinedText(g,"已开启",240,272,0,-1,17);
								}else {
									drawOutlinedText(g,"开启对战模式",240,272,0,-1,17);
								} 
								break;
							case 4:
								if (autoSaveBought == 1) {
									drawOutlinedText(g,"已购买",240,272,0,-1,17);
								} else {
									drawOutlinedText(g,"自动存档",240,272,0,-1,17);
								}
								break;
							}
						// Item slots follow the same two-tap rule. Rage and revive can be bought
						// again, while the female role, battle mode and auto-save are offered only
						// until owned.
						if (pointInRect(pointerX, pointerY,bossPoints[0][0], bossPoints[0][1], 67, 92)) {
								if (this.nextState == 0 && savedSlot1 != 1) {
									MeteoroidActivity.instance.purchaseFemaleRole();
								}
								this.nextState = 0;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
							}else if (pointInRect(pointerX, pointerY, bossPoints[1][0], bossPoints[1][1], 67, 92)) {
								if (this.nextState == 1) {
									MeteoroidActivity.instance.purchaseRage();
								}
								this.nextState = 1;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
							}else if (pointInRect(pointerX, pointerY, bossPoints[2][0], bossPoints[2][1], 67, 92)){
								if (this.nextState == 2) {
									MeteoroidActivity.instance.purchaseRevive();
								}
								this.nextState = 2;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
							}else if (pointInRect(pointerX, pointerY, bossPoints[3][0], bossPoints[3][1], 67, 92)){
								if (this.nextState == 3) {
									if (hitCounts[0] != 1 ||
									hitCounts[1] != 1 ||
									hitCounts[2] != 1 ||
									hitCounts[3] != 1 ||
									hitCounts[4] != 1) {
									MeteoroidActivity.instance.purchaseBattleMode();
									}
								}
								this.nextState = 3;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
							}else if (pointInRect(pointerX, pointerY, bossPoints[4][0], bossPoints[4][1], 67, 92)) {
								if (this.nextState == 4) {
									if (autoSaveBought != 1) {
										MeteoroidActivity.instance.purchaseAutoSave();
									}
								}
								this.nextState = 4;
								this.animFrame = 0;
								pointerX = -1;
								pointerY = -1;
						} 	
							// Tested after the slot checks, so a tap consumed by a slot never
							// reaches it. Leaving restores the stored mode and resets the item
							// selection.
							if (pointInRect(pointerX, pointerY,400, 240, 80, 80)){
								this.gameMode = this.cursor;
								this.nextState = 0;
								pointerX = -1;
								pointerY = -1;
						}	
					}
						break;
					}	
					
					case 153://选择对话框
						g.setFont(font);		
						g.setColor(0);
						g.fillRect(0, 0, 480, 320);
						g.drawImage(getImage(42), 0, 0, 0);
						g.drawImage(getImage(136), 240, 40, Graphics.TOP | Graphics.HCENTER);
						g.setColor(0x1CEEF3);
						 drawIntro(g); 
						 drawLoadScreen(g);
						 g.drawImage(getImage(134), 5, 227, Graphics.BOTTOM | Graphics.LEFT);
						 g.drawImage(getImage(135), 475, 227, Graphics.BOTTOM | Graphics.RIGHT);
						 g.setClip(0, 240, 480, 40);
						 g.drawImage(getImage(4), 0, 340, Graphics.BOTTOM | Graphics.LEFT);
						 g.setClip(0, 280, 480, 40);
						 g.drawImage(getImage(4), 0, 320, Graphics.BOTTOM | Graphics.LEFT);
						 g.setClip(0, 0, 480, 320);
						 // levelTick 0 shows the description. levelTick 1 first shows the message
						 // box for messageDuration frames, then the help text.
						 if (this.levelTick == 0) {
							 textOffset = 50;
								for (int i=0;i<descLines.length;i++) {
									drawShadowText(g,descLines[i],(lineHeight+0)*(i+2)+267+4-textOffset-10);
								}
						}else if (this.levelTick == 1) {
							textOffset = 50;
							if(messageTimer++ < messageDuration){
								drawMessageBox(g);
							}else {
							for (int i=0;i<helpLines.length;i++) {
								drawShadowText(g,helpLines[i],(lineHeight+0)*(i+2)+267+4-textOffset-10);
							}
							}
						 }
						 // Cancel opens the shop with mode 22 as its return point. Key 7 or the
						 // menu button goes straight to 22.
						 if ((isCancelKey(this.action)) || (hitBackButton())) {
							 this.cursor = 22;
							 this.gameMode = 152;//购买对话框
							 pointerX = -1;
							 pointerY = -1;
						 } else if ((intsEqual(this.action, 7)) || (hitMenuButton()) ) {
							this.gameMode = 22;
							 pointerX = -1;
							 pointerY = -1;
						 } 
						 
						 g.setClip(0, 0, 480, 320);
						 FrameBuffer.drawFrame(g, FrameBuffer.argb);
						 drawOutlinedText(g,"是否开启该角色",240,130,0,-1,17);
						 g.setClip(0, 0, 480, 320);
						 drawCorners(g, 12, getImage(1));
						 break;						 
					}
			// Only in mode 3 do action codes 53 and 5 survive to the next frame, so they keep
			// acting while held. Every other action is cleared after one frame, so a single key
			// press acts once.
			if ((this.gameMode != 3) || ((this.action != 53) && (this.action != 5)))
				this.action = 0;
			this.frameKey = 0;
		}
	}

}
