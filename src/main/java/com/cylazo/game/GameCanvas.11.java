package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;

public final class GameCanvas extends Canvas implements Runnable {
	static final int SHADOW_COLOR = 3026478;
	static final int LIGHT_COLOR = 16308424;
	static final int MEDIUM_COLOR = 15755360;
	static final int DARK_COLOR = 14163992;
	static final int BLACK_COLOR = 0;
	public static final int SCREEN_WIDTH = 480;
	static final int SCREEN_HEIGHT = 320;

	static int sharedCounter;
	public static int stabProgress;
	public static int scriptStep;
	public static boolean freeSuperAttack = false;
	public static boolean hasPendingMessage = false;
	public static int tileWidth = 24;
	public static int tileHeight = 24;
	public static int tileLayerHeight = 100;
	/**
	 * Bytes packed high to low: FrameBuffer.alpha, tileWidth, tileHeight, tileLayerHeight. With 24, 24
	 * and 100 the low three bytes give 1572864 + 6144 + 100 = 1579108. Each part must stay below
	 * 256 or it spills into the next byte. Static fields initialise in textual order, so the
	 * fields read here must be declared above this line or they read as 0.
	 */
	public static int packedConfig = FrameBuffer.alpha * 16777216 + GameCanvas.tileWidth * 65536
			+ GameCanvas.tileHeight * 256 + GameCanvas.tileLayerHeight;
	public static int extraFlag = 0;
	public static int bobOffset;
	public static boolean bobDirUp;
	public static int chargeShot;
	public static int chargeMax;

	Image hudBottomImage;

	public int keyCode;
	public boolean locked;
	Image imageHero;
	Image imageCharge;
	Image imageGate;
	Image imageExit;
	Image imageCoin;
	Image imgYes;
	public int delayFrames;
	public int lastCameraX;
	public boolean shooting;
	public int shootTimer;
	public boolean flashing;
	public int lastTrackX;
	public int trackX;
	public int stillFrames;
	public int resultValue;
	public boolean resultSet;
	public byte bannerPosA;
	public byte bannerPosB;
	public int retryCount;
	public int timerCount = 0;
	public boolean dragging = false;
	public byte directionState = 0;
	public int waitTime = 500;

	MessageConnection messageConnection;
	public int rageLevel;
	public int comboLevel;
	public int originX;
	public int originY;
	public short fadeOffset;
	public int gold;
	public int chapter2;
	public String keyA;
	public String keyB;
	public byte stateFlag;


	private void paintSprites(Graphics g) {
		// The world is drawn shifted up 90 px unless menuIndex is 1. The translation is undone
		// before the HUD, so any return in between leaves it applied.
		fillScreen(g, 0);
		if (menuIndex != 1) {
			g.translate(0, -90);
		}
		// Both values climb one per frame and stop at 100.
		if( rageLevel == 1 ) {
			if( maxRage < 100 ) {
				maxRage++;
			}
		}
		if( comboLevel == 1 ) {
			if( fourCount < 100 ) {
				fourCount++;
			}
		}
		// Only while no delay runs in mode 3: sceneState steps one per frame up to lastValue while
		// locked and back to 0 otherwise. The score HUD shows only at 0.
		if( delayFrames == 0 && gameMode == 3 ) { 
			if( sceneState < lastValue && locked ) {
				sceneState ++;
			} else if( sceneState > 0 && !locked ) {
				sceneState --;
			}
		}
 		advanceScript();
		int cameraOffset = offsetOf(player.posX, player.posY);
 
 		if (cameraX == 5) {
 			// script triggers: name, type, unused, parameters separated by "|"
 			triggerLoop: for (int i = 0; i < projectiles.size(); i++) {
 				String[] strlist = (String[]) projectiles.get(i);
 				String scriptName = strlist[0];
                // A non-numeric type makes parseInt throw NumberFormatException.
                int type = Integer.parseInt(strlist[1]);
 				ObjectList parseTrigger = parseTrigger(strlist[3], "|");
 				switch (type) {
					 // Type 0 fires on every pass and does not end the loop, so later triggers are
					 // still checked.
					 case 0:
 					 	pendingText = scriptName;
 						scriptStep = 0;
 						setPhase(4);
 						startScript(pendingText);
	 					clearEffects();
 						break;
 					case 1: {
 						Sprite sp = getActor(findIndex(parseTrigger.getString(0)));
 						int[] point = makeRange(sp.posX, sp.posY);
 						int b1 = parseTrigger.getInt(1);
 						parseTrigger.getInt(2);
 						if (point[0] == b1) {
 							pendingText = scriptName;
 							scriptStep = 0;
 							startScript(pendingText);
							clearState();
  							break triggerLoop;
 						}
 						break;
 					}
 					case 2: {
 						boolean flag = false;
 						int[] point = makeRange(viewX, viewY);
 						int a1 = parseTrigger.getInt(0);
 						int b1 = parseTrigger.getInt(1);
 						// Exactly one coordinate must be -1 as a wildcard. With both set or both
 						// -1, this trigger never fires.
 						if (b1 == -1) {
 							if (point[0] == a1) {
 								flag = true;
 							}
 						} else {
 							if (a1 == -1) {
 								if (point[1] == b1) {
 									flag = true;
 								}
 							}
 						}
 						if (flag == true) {
 							pendingText = scriptName;
 							scriptStep = 0;
 							startScript(pendingText);
							clearState();
  							break triggerLoop;
 						}
 						break;
 					}
 					case 4: {
 						boolean flag = false;
 						Sprite sp = getActor(findIndex(parseTrigger.getString(0)));
 						if (sp != null) {
 							short b1 = (short) parseTrigger.getInt(1);
 							// A high byte of 15 turns the test into "health at or below zero".
 							// Otherwise the whole value must equal pixelOffsetX.
 							if ((byte) (b1 >> 8) == 15) {
 								if (sp.health <= 0) {
 									flag = true;
 								}
 							} else if (b1 == sp.pixelOffsetX) {
 								flag = true;
 							}
 						}
 						if (flag == true) {
 							// This compares references, not text. The same trigger's name object
 							// cannot restart its script while it is the pending one, but an equal
 							// string from another object would still restart it.
 							if (pendingText != scriptName) {
 								pendingText = scriptName;
 								scriptStep = 0;
 								startScript(pendingText);
								clearState();
  								break triggerLoop;
 							}
 						}
 						break;
 					}
 					case 5:
 						if (personCount == parseTrigger.getInt(0)) {
 							if (pendingText != scriptName) {
 								pendingText = scriptName;
 								scriptStep = 0;
 								startScript(pendingText);
								clearState();
  								break triggerLoop;
 							}
 						}
 						break;
 					default:
 						break;
 				}
 			}
 		}
		lastCameraX = cameraOffset;
 
		setCounter("px", player.posX);
		setCounter("pz", player.posZ);
		
 		if (resultSet) {
 			// Post-decrement: a value of 3 clears on the fourth frame and leaves resultValue at
 			// -1.
 			if (resultValue-- <= 0) {
				clearEffects();
 				resultSet = false;
 			}
 		}
 
 		updateSprites(player);
 		ObjectList arrlist = new ObjectList();
		arrlist.add(player);
		int activeEnemies = 0;
 		// Index 0 is the player, already added. Sprites with ids 0 to 19 past the gameOverCode
 		// limit are neither bounds-checked nor drawn this frame. All other sprites always are.
 		for (int i = 1; i < spriteList.size(); i++) {
 			Sprite sp = getActor(i);
			if (isValidId(sp.spriteId)) {
 				// only a limited number of these sprites take part each frame
 				if (activeEnemies < gameOverCode) {
					updateSprites(sp);
 					arrlist.add(sp);
 					activeEnemies++;
 				}
 			} else {
				updateSprites(sp);
 				arrlist.add(sp);
 			}
 		}
		moved = false;

 		updateCamera();
 		// Tiles are 16 px square, and + binds tighter than >>. With viewX 100: leftx 6, rightx
 		// (100 + 480) >> 4 = 36.
 		int leftx = viewX >> 4;
 		int topy = viewY >> 4;
 		int rightx = viewX + SCREEN_WIDTH >> 4;
  		int bottomy = viewY + SCREEN_HEIGHT >> 4;
 		// The clamp comes after the tile indices are computed. Zeroing tileEndX makes the next
 		// comparison treat the right edge as newly exposed.
 		if (viewX < 0) {
 			viewX = 0;
 			tileEndX = 0;
 		}
		// Only the newly exposed strip of tiles is redrawn into the back buffer. The rest is
		// reused from earlier frames.
		if (leftx != tileStartX || rightx != tileEndX) {
 			if (rightx > tileEndX) {
				drawLayers(tileEndX + 1, topy, rightx, bottomy);
  			} else if (leftx < tileStartX) {
				drawLayers(leftx, topy, tileStartX - 1, bottomy);
 			}
 			tileStartX = leftx;
 			tileEndX = rightx;
 		}
		if (topy != tileStartY || bottomy != tileEndY) {
 			if (bottomy > tileEndY) {
				drawLayers(leftx, tileEndY + 1, rightx, bottomy);
 			} else if (topy < tileStartY) {
				drawLayers(leftx, topy, rightx, tileStartY - 1);
 			}
 			tileStartY = topy;
 			tileEndY = bottomy;
 		}
 		// the background buffer wraps around, so the view may need up to four pieces
 		int refx = viewX % backWidth;
 		int refy = viewY % backHeight;
 		int scrx = (viewX + SCREEN_WIDTH) % backWidth;
 		int scry = (viewY + SCREEN_HEIGHT) % backHeight;
 		boolean realxs = refx < scrx;
 		boolean realys = refy < scry;
 		int a1, a2, b1, b2;
 		if (realxs && realys) {	
 			drawBackBuffer(g, refx, refy, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0);
 		} else if (realys) {	
 			a1 = backWidth - refx;
 			a2 = scrx;
 			drawBackBuffer(g, refx, refy, a1, SCREEN_HEIGHT, 0, 0);
 			drawBackBuffer(g, 0, refy, a2, SCREEN_HEIGHT, a1, 0);
 		} else if (realxs) {
 			b1 = backHeight - refy;
 			b2 = scry;
 			drawBackBuffer(g, refx, refy, SCREEN_WIDTH, b1, 0, 0);
 			drawBackBuffer(g, refx, 0, SCREEN_WIDTH, b2, 0, b1);
 		} else {	
 			a1 = backWidth - refx;
 			a2 = scrx;
 			b1 = backHeight - refy;
 			b2 = scry;
 			drawBackBuffer(g, refx, refy, a1, b1, 0, 0);
 			drawBackBuffer(g, 0, refy, a2, b1, a1, 0);
 			drawBackBuffer(g, refx, 0, a1, b2, 0, b1);
 			drawBackBuffer(g, 0, 0, a2, b2, a1, b1);
 		}
 		g.setClip(0, 0, SCREEN_WIDTH, 340);
  		if (gameMode != 17) {
			switch (areaId) {
 				case 1:
					// bannerPosA swings between 0 and 10 with bannerPosB mirrored. Halving gives a
					// 0 to 5 px bob.
					if (bannerPosA >= 10)
 						bobDirUp = true;

					if (bannerPosA <= 0) 
						bobDirUp = false;
 
					if (bobDirUp) {
						bannerPosA -= 1;
						bannerPosB += 1;
 					} else {
						bannerPosA += 1;
						bannerPosB -= 1;
 					}

					bobOffset = bannerPosA / 2;
					g.drawImage(extraImages[0], 64 - viewX, bobOffset + 144 - viewY, 0);
					g.drawImage(extraImages[1], 240 - viewX, bannerPosB / 2 + 160 - viewY, 0);
					g.drawImage(extraImages[1], 752 - viewX, bobOffset + 144 - viewY, 0);
					g.drawImage(extraImages[1], 1584 - viewX, bannerPosB / 2 + 160 - viewY, 0);
					g.drawImage(extraImages[0], 1808 - viewX, bobOffset + 144 - viewY, 0);
					g.drawImage(extraImages[0], 880 - viewX, bannerPosB / 2 + 160 - viewY, 0);
					break;
				default:
					break;
 			}
 		}
 		// sprites are drawn in depth order
 		int count = arrlist.size();
 		int[] keys = new int[count];
 		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
 			Sprite sp = (Sprite) arrlist.get(i);
 			// Depth key: posZ shifted by the sprite's step. values carries each sprite's arrlist
 			// index through the sort.
 			keys[i] = (sp.posZ << sp.step);
 			values[i] = i;
 		}
 		// The player is always entry 0 of arrlist. Adding one keeps it from tying with another
 		// sprite at the same depth, so their relative order never depends on the sort.
 		keys[0] = keys[0] + 1;
 		quickSort(keys, values, 0, keys.length - 1);
 		for (int j = 0; j < count; j++) {
 			Sprite sp = (Sprite) arrlist.get(values[j]);
			if (sp.isChild) {	
				continue;
			}
			// While the player's linked sprite is active, sprites with ids above 10 are not drawn.
			if (player.linkedSprite != null && !player.linkedSprite.isChild && sp.spriteId > 10) {
				continue;
			}
	 		if( sp.linkedSprite != null) {
 				if(  !sp.linkedSprite.isChild ) {
 					sp.linkedSprite.offsetY ++;
 					// offsetY counts frames: 1 to 2 light, 3 to 4 medium, 5 to 6 dark, then black
 					// with the linked sprite drawn at x 50 and 430.
 					if( sp.linkedSprite.offsetY  < 3  ) {
 						g.setColor( LIGHT_COLOR );
 						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
 					}  else if( sp.linkedSprite.offsetY  < 5  ) {
 						g.setColor( MEDIUM_COLOR );
 						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
 					} else if( sp.linkedSprite.offsetY  < 7  ) {
 						g.setColor( DARK_COLOR );
 						g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
 					} else {
 						g.setColor( BLACK_COLOR );
			 			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						drawSpriteFrame(g, sp.linkedSprite, 50, 150, (sp.getLayerMode() & 1) != 0);
						drawSpriteFrame(g, sp.linkedSprite, 430, 150, (sp.getLayerMode() & 1) != 0);
 					}
 				} 
				if( sp.linkedSprite.flippedX && !sp.linkedSprite.isChild ) {
					sp.linkedSprite.isChild = true;
					// Setting step from offsetX changes this sprite's depth key on later frames.
					sp.step = sp.offsetX;
					sp.linkedSprite.offsetY = 0;
				}
 			}
			if( sp.shadowSprite != null ) {
				if(  !sp.shadowSprite.isChild ) {
					drawSpriteFrame(g, sp.shadowSprite, sp.shadowSprite.posX - viewX, sp.shadowSprite.posY + (sp.zHeight >> 1) - viewY, (sp.getLayerMode() & 1) != 0 );
					sp.shadowSprite.posX += sp.shadowSprite.velocityX;
					sp.shadowSprite.posZ += sp.shadowSprite.velocityZ;
					if( sp.shadowSprite.posY > sp.shadowSprite.posZ ) {
						sp.shadowSprite.posY = sp.shadowSprite.posZ;
					}
					// A shadow leaving the map by more than two mapCols on either side, or
					// finishing its animation, is marked done and no longer drawn.
					if( sp.shadowSprite.posX < mapCols * - 2 || sp.shadowSprite.posX > mapPixelWidth + mapCols * 2 ||  ( sp.shadowSprite.frameIndexes[1] == 1 && sp.shadowSprite.flippedX )  ) 
						sp.shadowSprite.isChild = true;
				}
 			}
			switch (sp.spriteId) {	 
				case 0:
				case 27:
					if (!sp.flipped) {
						g.setColor(SHADOW_COLOR);
						g.fillRoundRect(sp.posX - (sp.width >> 1) - viewX, sp.posZ - (sp.zHeight >> 1) - viewY, sp.width, sp.zHeight, 8, 8);
					}
					// Post-decrement: the player is skipped on frames where the old timer is a
					// multiple of 3. With 9 it is hidden at 9, 6, 3 and 0. Blinking stops only
					// once canAct is false and the timer is at or below 0.
					if( shooting && shootTimer-- % 3 == 0) {
 						if( !canAct() && shootTimer <= 0) {
							shooting = ! shooting;
							shootTimer = 0;
 						}
 					} else if( menuIndex == 1 ) {
						g.setColor(BLACK_COLOR);
						g.setClip(0, 0, 480, 480);
						g.drawRect(0, 0, 480, 480);
						g.fillRect(0, 0, 480, 480);
 					} else {
 				 		drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getLayerMode() & 1) != 0);
  					}
					if (sp.overlaySprite != null) {
 				 		drawSpriteFrame(g, sp.overlaySprite, sp.posX - viewX, sp.overlaySprite.posY + 15 - viewY , (sp.getLayerMode() & 1) != 0);
						if( sp.overlaySprite.flippedX && !sp.overlaySprite.isChild )
							sp.overlaySprite.isChild = true;
					}
  					break;
				case 23:
 					drawSpriteFrame(g, sp, 25, SCREEN_HEIGHT - 205, (sp.getLayerMode() & 1) != 0);
 					break;
				case 24:
 					drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getLayerMode() & 1) != 0);
 					if (sp.overlaySprite != null) {
  				 		drawSpriteFrame(g, sp.overlaySprite, sp.posX - viewX, sp.overlaySprite.posY + 25 - viewY, (sp.getLayerMode() & 1) != 0);
						if( sp.overlaySprite.flippedX && !sp.overlaySprite.isChild )
							sp.overlaySprite.isChild = true;
 					}
 					break;
				case 30:
				case 31:
				case 32:
 					drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getLayerMode() & 1) != 0);
 					break;
				case 47:
					break; 
				default:
 					if(sp == null) {
 						break;	
 					}
					if (!sp.flipped) {
						g.setColor(SHADOW_COLOR);
						g.fillRoundRect(sp.posX - (sp.width >> 1) - viewX, sp.posZ - (sp.zHeight >> 1) - viewY, sp.width, sp.zHeight, 8, 8);
					}
					if( flashing && ( sp.spriteId == 11 || sp.spriteId == 12 || sp.spriteId == 13 || sp.spriteId == 14 || sp.spriteId == 15 || sp.spriteId == 16 ) ) {
					 	// Same every-third-frame blink for ids 11 to 16, ending once flashTicks
					 	// reaches 0 or below.
					 	if( flashTicks-- % 3 == 0) {
							if( flashTicks <= 0) {
								flashing = ! flashing;
								flashTicks = 0;
							}
						} else{
				 			drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getLayerMode() & 1) != 0);
	  					}
					} else {
				 		drawSpriteFrame(g, sp, sp.posX - viewX, sp.posY + (sp.zHeight >> 1) - viewY, (sp.getLayerMode() & 1) != 0);
					}
					if (sp.overlaySprite != null) {
  				 		drawSpriteFrame(g, sp.overlaySprite, sp.posX - viewX + ((sp.getLayerMode() & 1) != 0 ? -10 : 10 ), sp.overlaySprite.posY + 15 - viewY, (sp.getLayerMode() & 1) != 0  );
						if( sp.overlaySprite.flippedX && !sp.overlaySprite.isChild )
							sp.overlaySprite.isChild = true;
					}
					break;
 			}
		}
  		if( menuIndex == 1 ) {
			g.setColor(BLACK_COLOR);
			g.setClip(0, 0, 480, 480);
			g.drawRect(0, 0, 480, 480);
			g.fillRect(0, 0, 480, 480);
		} 
		inputBlock: {
 		if (gameMode == 3) {
			if (!busy && (dialog2 == null || flashTimer != 1) && player != null) {
				// Both branches return from painting, so nothing below, including the HUD and fade
				// bars, is drawn this frame.
				if (intsEqual(action, 6) || intsEqual(action, 7)) {
 					setState(10);
 					if (bossMode) {
						releaseResource(50);
						releaseResource(51);
						releaseResource(14);
						return;
 					}
					releaseResource(5);
					releaseResource(6);
					return;
				}
				int pressed = action;
  				int p = action;
				if (!locked) {
					Sprite act = player;
					// special attack, paid with a tenth of the health
					if (p == 55 && chargeShot == chargeMax) {
						// The cost is a tenth of scaleY by integer division. With scaleY 200 it
						// costs 20 and needs health above 20. Below 10 it costs nothing.
						if (act.health > act.scaleY / 10) {
							act.health -= act.scaleY / 10;
							chargeShot = 0;
							changeState(act, null, (short) 520);
						} else if (retryCount == 0) {
							setState2(1);
						}
 					}
					if (p == 57) {
						if (rageMeter == rageMax) {
							if (act.lifetime >= act.scaleZ) {
 								changeState(act, null, (short) 521);
  								rageMeter = 0;
 								act.lifetime = 0;
 							} else if (retryCount == 0) {
								setState2( 0 );
 							}
 						}
						if (freeSuperAttack) {
	 						changeState(act, null, (short) 521);
 							rageMeter = 0;
							act.lifetime = 0;
 						}
 					}
					if ((act.pixelOffsetX == 0 || act.pixelOffsetX == 1) && !act.visible) {
 						if ((pendingAction == 3 || pendingAction == 52) && act.pixelOffsetX != 2) {
 							act.setLayerMode(1);
							changeState(act, null, (short) 2);
 						} else if ((pendingAction == 4 || pendingAction == 54) && act.pixelOffsetX != 2) {
 							act.setLayerMode(2);
							changeState(act, null, (short) 2);
 						} else if (p == 3 || p == 52) {
							act.setLayerMode(1);
							changeState(act, null, (short) 1);
						} else if (p == 4 || p == 54) {
							act.setLayerMode( 2);
							changeState(act, null, (short) 1);
						} else if( p == 48 ) {
							changeState(act, null, (short) 521);
  							rageMeter = 0;
  						} else if (p == 1 || p == 50) {
							act.setLayerMode(act.getLayerMode() & ~8 | 4);
							changeState(act, null, (short) 1);
						} else if (p == 2 || p == 56) {
							act.setLayerMode(act.getLayerMode() & ~4 | 8);
							changeState(act, null, (short) 1);
						} else if (p == 49 && (byte) (act.pixelOffsetX >> 8) != 1) {
 							act.setLayerMode(1);
							changeState(act, null, (short) 256);
 							break inputBlock;
						} else if (p == 51 && (byte) (act.pixelOffsetX >> 8) != 1) {
 							act.setLayerMode(2);
							changeState(act, null, (short) 256);
 						}
						if (p == 53 || p == 5) {
							// probe for a sprite just above the player
 							act.posX = act.posX + 0 ;
 							act.posZ = act.posZ - 10 ;
 							Sprite actor = null;
							for (int i = 0; i < spriteList.size(); i++) {
 								Sprite other = getActor(i);
 								if (other == act) continue;
								int half_width = other.width >> 1;
								int half_height = other.height >> 1;
								int distance_width = Math.abs(act.posX - other.posX);
								int distance_height = Math.abs(act.posZ - other.posZ + 5);
								boolean has_overlap = distance_height <= half_height && distance_width <=half_width;
								if (has_overlap) {
									actor = other;
 									break;
 								}
 							}
							act.posX = act.posX + 0 ;
							act.posZ = act.posZ + 10 ;
							if (actor != null && actor.spriteId >= 30 && actor.spriteId <= 39 && (byte) (actor.pixelOffsetX >> 8) == 0) {
								// items 30 to 39 are picked up
			 					if ( (byte) (act.pixelOffsetX >> 8) != 4 ) {
 									changeState(act, null, (short) 1024);
									changeState(actor, null, (short) 1024);
	 								switch (actor.spriteId) {
										case 30:
										case 31:
											// At full health these items give score instead.
											// Otherwise they heal by the item's health, capped at
											// scaleY.
											if (act.health == act.scaleY) {
												newScore += (actor.spriteId == 30 ? 3000 : 1500);
 												break;
 											}
 											act.health += actor.health;
											if (act.health > act.scaleY)
 												act.health = act.scaleY;
 											break;
										default:
											newScore += 1000;
											break;
 									}
 								}
 							} else if (actionCounter < 6 && act.pixelOffsetY == 2 && act.pixelOffsetX != 2) {
								changeState(act, null, (short) 529);
 								actionCounter = 0;
 							} else if ( (byte) (act.pixelOffsetX >> 8) != 2) {
								if( player.baseFrame < 3 ) {
									changeState(act, null, (short) 512);
	 							} else {
									changeState(act, null, (short) 513);
	 							}
 							}
 						}
 					}
				}
			}
		} else if (gameMode == 17) {
			setElapsed(keyCode);
 			if (!busy && dialog2 != null && flashTimer == 1) {
				int k = action;
				if ( dialog2 != null && flashTimer == 1 ) {
					if (k == 1 || k == 50) {
						hoverIndex = addWrapped(hoverIndex, dialog2.size() - 1, -1);
					} else if (k == 2 || k == 56) {
 						hoverIndex = addWrapped(hoverIndex, dialog2.size() - 1, 1);
					} else if (k == 5 || k == 53 || k == 6 ) {
 						if ( findEntryIndex(saveKey) >= 0) {
 							setCounter(saveKey, hoverIndex);
						}
 						String selection = "select=" + hoverIndex;
 						flashTimer = 0;
						clearEffects();
					}
					int mode = gameMode;
					// first choice row
					if ( isHoverAt( (320 - dialog2.size() * lineHeight >> 1) + (getImage(111).getHeight() + 3) * 0, 24 ) ) {
						if( hoverIndex == 0 ) {
 							if( findEntryIndex( saveKey ) >= 0 ) {
 								setCounter( saveKey, hoverIndex );
							}
 							String selection = "select=" + hoverIndex;
 							flashTimer = 0;
							clearEffects();
 						}
						int n = hoverIndex;
						dialog2.size();
 						hoverIndex = 0;
						// Moving the pointer off screen keeps the same tap from matching a row
						// again on later frames.
						pointerX = -100;
					}
					int mode2 = gameMode;
					// second choice row
					if ( isHoverAt( (320 - dialog2.size() * lineHeight >> 1) + (getImage(111).getHeight() + 3) * 1, 24 ) ) {
						if( hoverIndex == 1 ) {
 							if( findEntryIndex( saveKey ) >= 0 ) {
 								setCounter( saveKey, hoverIndex );
							}
 							String selection = "select=" + hoverIndex;
 							flashTimer = 0;
							clearEffects();
 						}
						int n = hoverIndex;
 						hoverIndex = dialog2.size() - 1;
						pointerX = -100;
 					}
				}
			}
		}
		}
 
		if (menuIndex != 1) {
			g.translate(0, 90);
  		}
 		if (gameMode == 3) { 
			if (sceneState == 0) {
				g.translate(0, -15);
				drawPlayerHud(g, player, 40);
  				drawDigits(g, "" + newScore, getImage(3), 20, 65);
				g.translate(0, 15);
			}
			boolean flag;
 			if (!busy && gameMode == 3) {
 				trackX = player.posX;
				if (lastTrackX != trackX) {
					lastTrackX = trackX;
 					stillFrames = 0;
 				} else {
					stillFrames++;
 				}
				// The hint needs posX unchanged for more than 120 consecutive frames.
				flag = stillFrames > 120;
 			} else {
				stillFrames = 0;
				flag = false;
 			}
			// hint shown once the player has stood still for a while
			if( flag && personCount == 0 ) {
 				if( menuIndex != 1 ) {
					g.translate(0, -90);
 				}
				drawSpriteFrame(g, followSprite, SCREEN_WIDTH - 50, SCREEN_HEIGHT - 60, false);
 				if( menuIndex != 1 ) {
					g.translate(0, 90);
 				}
 			}
 		}

		if (target != null) {
		   	int xtemp = getImageWidth() / 5;
 			int ytemp = getImageHeight(33);
			// a defeated target blinks
			if ((byte) (target.pixelOffsetX >> 8) != 15 || targetIndex % 3 != 0) {
 				if ( chapterType == 0 && gameMode == 3 ) {
					g.translate(-60, 0);	
 				}
				drawPlayerHud(g, target, 480);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if (target.currentFrame < 10) {
 					drawFrameCell(target.currentFrame, getImage(target.scaleX >= 0 ? 33 : 119), SCREEN_WIDTH - 29, 24, 0, g, xtemp, ytemp);
 				} else {
 					getImageHeight( 41 );
					g.drawImage(getImage(41), SCREEN_WIDTH - 5, 24, 24);
 				}
 				if ( chapterType == 0 && gameMode == 3) {
					g.translate(60, 0);	
 				}
			}
			// Post-increment: the target stays for indices 0 to 31, 32 frames, and then is
			// dropped.
			if (targetIndex++ > 30) {
 				target = null;
 				targetIndex = 0;
			}
		}
  		// These four translations cancel. The message box alone is drawn 280 px higher.
  		if (menuIndex != 1) {
 			g.translate(0, -90);
 		}
		if (menuIndex != 1) {
			g.translate(0, -190);
		}
  		drawMessageBox(g);
		if (menuIndex != 1) {
			g.translate(0, 190);														
  		}
		if (menuIndex != 1) {
 			g.translate(0, 90);
 		}
 		if (menuIndex != 1) {
 			g.setColor(0);
 			g.setClip(0, 200, 480, 120);
  			g.drawImage(imgXuni, 0, 218, 0);
  			g.drawImage(hudBottomImage, cursorX2, cursorY2, 0);
 			switch( actionId2 ) {
 				case 1:
 					g.drawImage(imgYes, originX + 436, originY + 224, 0);
 					break;
 				case 7:
 					g.drawImage(imageHero, originX + 18 - 25, originY + 219 - 25, 0);
 				 	break;
 				case 8:
 					g.drawImage(imageCharge, originX + 170 - 13, originY + 219 - 19, 0);
 					break;
 				case 9:
 					g.drawImage(imageGate, originX + 304, originY + 320 + 20, 33);
 					break;
 				case 10:
 					g.drawImage(imageExit, originX + 348 + 3, originY + 273 + 11, 33);
 					break;
 				case 11:
 					g.drawImage(imageCoin, originX + 355 - 14, originY + 258 - 20 , 0);
 					break;
 				default:
 					break;
  			}
			if (gameMode == 3) { 
  				if( chargeShot < chargeMax ) {
 					chargeShot ++;
 				} 
				g.setColor(0xff0000);
	  			if( chargeShot != chargeMax || player == null || player.health <= player.scaleY / 10 ) {
					// Integer division runs before the doubling. With chargeMax 100 and chargeShot
					// 50: 50 * 22 / 100 = 11, clip height 22. chargeMax must not be 0.
					g.setClip(281, 268, 49, (chargeMax - chargeShot) * 22 / chargeMax * 2);
  					g.drawImage(getImage(154), 306, 316, 33);
				}
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if( rageMeter < rageMax ) {
					rageMeter ++;
 				}
				if( rageMeter != rageMax || player == null || player.lifetime != player.scaleZ ) {
 					// With rageMeter 46: 46 * 49 / 92 = 24, so the clip is 25 tall. At 92 it is 0
 					// and nothing is drawn.
 					g.setClip(325, 222, 49, 49 - rageMeter * 49 / 92);
   					g.drawImage(getImage(156), 350, 271, 33);
				}
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
 			}
			if (gameMode == 17) {
				drawAnimatedIcons(g);
				int pressed = action;
				// tutorial steps: jump, attack, jump back, walk, special attack
				switch (animPhase) {
					case 0:
						if (pressed == 49 && !busy && player.pixelOffsetX == 0) {
							animPhase = 1;
							player.setLayerMode(1);
							setAnimation(player, (short) 256);
						}
						break;
					case 1:
						if ((pressed == 53 || pressed == 5) && player.pixelOffsetX == 0) {
							animPhase = 2;
							setAnimation(player, (short) 512);
						}
						break;
					case 2:
						if (pressed == 51 && player.pixelOffsetX == 0) {
							player.setLayerMode(2);
							setAnimation(player, (short) 256);
						}
						if (player.pixelOffsetX == 530) {
							animPhase = 3;
						}
						break;
					case 3:
						if ((player.pixelOffsetX == 0 || player.pixelOffsetX == 1) && (pendingAction == 3 || pendingAction == 52) && player.pixelOffsetX != 2) {
							player.setLayerMode(1);
							setAnimation(player, (short) 17);
							clearState();
						}
						moveActor(player);
						if (player.pixelOffsetY == 17 && player.pixelOffsetX == 0) {
							animPhase = 4;
						}
						break;
					case 4:
						if (pressed == 55) {
							setAnimation(player, (short) 520);
							stabProgress = 0;
							animPhase = 6;
						}
						break;
					case 5:
						if (pressed == 57 && player.pixelOffsetX == 0) {
							setAnimation(player, (short) 521);
						}
						if (busy) {
							animPhase = 0;
						}
						break;
					default:
						break;
				}
			}
 		}
 
		if (!hasPendingMessage) {
			drawShopHud(g);
		}

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawTextPanel(g);

		// black bars closing in from top and bottom
		if (fadeMode > 0) {
 			fadeOffset += fadeDirection;
			if (fadeDirection > 0) {
				// Bars stop at a quarter of the height (80) for modes 1 and 2, and at half (160)
				// otherwise, where they meet.
				int maxOffset = fadeMode <= 2 ? (SCREEN_HEIGHT >> 2) : (SCREEN_HEIGHT >> 1);
 				if (fadeOffset > maxOffset) {
					fadeMode = 0;
					fadeDirection = 0;
					clearEffects();
 					exitPending = false;
 				}
			} else if (fadeOffset < fadeDirection) {
 				fadeMode = 0;
				fadeDirection = 0;
				clearEffects();
 				exitPending = false;
   			}
 		}
		if (fadeOffset > 0) {
 			int color = g.getColor();
			g.setColor(BLACK_COLOR);
			g.fillRect(0, 0, SCREEN_WIDTH, fadeOffset);
			g.fillRect(0, SCREEN_HEIGHT - fadeOffset, SCREEN_WIDTH, fadeOffset);
			g.setColor(color);
		}
 		if (!hasPendingMessage) {
			drawMenu2(g);
    	} else {
 			drawMenuItems(g);
 		}
 		// delayFrames counts down from at most 50. On reaching 0 the player gets the input
 		// sequence matching bossMode, as at the early return above.
 		if (gameMode != 17 && delayFrames > 0 && delayFrames <= 50) {
 			delayFrames--;
 			if ( chapterType == 0) {
				drawPauseMenu(g);
 			} else {
				g.setColor(1);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  				g.drawImage(bulletImages[ 1 ], (SCREEN_WIDTH - bulletImages[ 1 ].getWidth()) / 2, (SCREEN_HEIGHT - bulletImages[ 1 ].getHeight()) / 2, 0);
  			}
			if (delayFrames == 0) {
				releaseResource(118);
				releaseResource(117);
				releaseResource(42);
 				if ( !bossMode ) {
					player.pixelData = new int[] {5, 6, 53, 7};
  				} else {
  					player.pixelData = new int[] {50, 53, 51, 14, 52};
  				}
				loadResources(player.pixelData);
 			}
			int mode = gameMode;
 		}
 	}

	private static boolean canAct() {
 		return cheatState != 0;
	}

	/**
	 * Ids 0 to 19 inclusive are the ones limited per frame.
	 */
	private static boolean isValidId(int id) {
		return id >= 0 && id <= 19;
	}

	private boolean isHoverAt(int y, int h ) {
		return pointInRect( pointerX, pointerY, 0, y, 480, h );
	}

	private static int absDiff(int first, int second) {
		return Math.abs(first - second);
	}

	/**
	 * The fixed name maps to index 0, the player. Any exception, including a null name, yields
	 * null.
	 */
	private Sprite findActorByName(String name) {
		Sprite sp = null;
		try {
			sp = name.equals("玩家") ? getActor(0) : getActor(findIndex(name));
		} catch (Exception ex) {
		}
		return sp;
	}

}
