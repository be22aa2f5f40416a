/*
 * Turns touch input into tab selection and text scrolling and draws the help screen. onPress only
 * stores a point; the next paint hit-tests it, either selecting a tab and wrapping a text tab's
 * description into lines, or starting a drag on the text pane. dragTo then shifts textOffsetY and
 * the scroll thumb until endDrag. The constructor fixes every position for one orientation, and
 * paint reads them along with the selection and animation counters it advances.
 */
package com.cylazo.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Help screen with a column of tabs when landscape, a row otherwise. Tabs below icons.length show
 * icons[i] with an animated frame; later tabs show descriptions[i - icons.length] as scrollable
 * wrapped text.
 */
public final class HelpMenu {
	String[] menuItems;
	Image[] icons;
	String[] descriptions;
	Image[] frames;
	/**
	 * frameOffsets[k] is the x and y offset of frames[k] from the icon's top-left corner, so both
	 * arrays share one index.
	 */
	int[][] frameOffsets;
	/**
	 * frameCounts[t] frames belong to icon tab t, stored in frames after those of every earlier
	 * tab.
	 */
	int[] frameCounts;
	int framesPerStep;
	/**
	 * Index 0 is the background, 1 an unselected tab and 2 the selected tab; tab spacing and hit
	 * boxes use the size of index 1.
	 */
	Image[] panelImages;
	Image scrollImage;
	boolean pressPending;
	boolean dragging;
	int height;
	int width;
	boolean landscape;
	int selectedIndex;
	int frameIndex;
	int animTick;
	int touchX;
	int touchY;
	int dragStartY;
	int scrollOriginY;
	/**
	 * Zero or negative: 0 shows the first line, and the lowest value is minus the rows beyond
	 * visibleLines times the small font height.
	 */
	int textOffsetY;
	String[] lines;
	int itemGap;
	boolean scrollClamped;
	int listY;
	int listX;
	int visibleLines;
	int textX;
	int textY;
	public int scrollBarX;
	public int scrollTop;
	public int scrollBottom;
	/**
	 * Top edge of the thumb image; it is set by dragTo and reset to scrollTop when a text tab is
	 * chosen.
	 */
	public int scrollThumbY;
	static Font smallFont;
	static Font mediumFont;

	public HelpMenu(final boolean landscape, final int width, final int height, final String[] menuItems, final Image[] icons, final String[] descriptions, final Image[] frames, final int[][] frameOffsets, final int[] frameCounts) {
		this.itemGap = 8;
		this.listX = 13;
		this.listY = 54;
		this.visibleLines = 12;
		this.textX = 124;
		this.textY = 45;
		this.scrollBarX = 457;
		this.scrollTop = 68;
		this.scrollBottom = 236;
		this.width = width;
		this.height = height;
		this.landscape = landscape;
		this.menuItems = menuItems;
		this.icons = icons;
		this.descriptions = descriptions;
		this.frames = frames;
		this.frameOffsets = frameOffsets;
		this.frameCounts = frameCounts;
		this.framesPerStep = 25;
		this.panelImages = new Image[3];
		// A failed load is swallowed and leaves its slot null; the scroll image is loaded again on
		// every pass.
		for (int i = 0; i < this.panelImages.length; ++i) {
			try {
				if(landscape) {
					this.panelImages[i] = Image.createImage("/help/kuang" + i + ".png");
				} else {
					this.panelImages[i] = Image.createImage("/help/kuang" + i + "_shu.png");
				}
				scrollImage = Image.createImage("/help/tiao.png");
			} catch (Exception ex) {
			}
		}
		// Landscape keeps the defaults set above, except that listY and textY are each 6 pixels
		// lower.
		if (landscape) {
			this.visibleLines = 12;
			this.listX = 13;
			this.listY = 60;
			this.textX = 124;
			this.textY = 51;
			this.scrollBarX = 457;
			this.scrollTop = 68;
			this.scrollBottom = 236;
		} else {
			// tabs laid out in a row, centred horizontally
			this.listX = (this.width - this.panelImages[1].getWidth() * menuItems.length - this.itemGap * (menuItems.length - 1)) >> 1;
			this.listY = 13;
			this.textX = 45;
			this.textY = 124;
			this.visibleLines = 19;
			this.scrollBarX = 261;
			this.scrollTop = 148;
			this.scrollBottom = 416;
		}
	}

	/**
	 * Clips to lineCount rows so lines moved by textOffsetY (zero or negative) are cut at the
	 * pane. The caller restores the clip.
	 */
	private void drawLines(final Graphics graphics, final int x, final int y, final int lineCount, final String[] textLines) {
		graphics.setClip(x, y, this.width, lineCount * HelpMenu.smallFont.getHeight());
		for (int i = 0; i < textLines.length; ++i) {
			graphics.drawString(textLines[i], x, this.textOffsetY + y + i * HelpMenu.smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	private static boolean contains(final int px, final int py, final int left, final int top, final int w, final int h) {
		return px >= left && px <= left + w && py >= top && py <= top + h;
	}

	/**
	 * Breaks s at newlines and wherever one more character would exceed maxWidth, so words may
	 * split and a width break never leaves a line empty. "a\n\nb" yields "a", "", "b"; a trailing
	 * newline adds nothing, and an empty string yields no lines. Resetting the offsets makes new
	 * text start at the top.
	 */
	private String[] wrapText(final String s, final int maxWidth, final Font font) {
		this.textOffsetY = 0;
		this.scrollOriginY = 0;
		final Vector vector = new Vector();
		final int length = s.length();
		int i = 0;
		while (i < length) {
			if (s.charAt(i) == '\n') {
				vector.addElement("");
				++i;
				continue;
			}
			int j = 1;
			boolean more;
			while (true) {
				if (i + j >= length) {
					more = false;
					break;
				}
				if (s.charAt(i + j) == '\n') {
					vector.addElement(s.substring(i, i + j));
					++j;
					i += j;
					more = true;
					break;
				}
				// Measures the j characters so far plus the candidate; when that is too wide, the
				// line keeps j characters and the candidate starts the next line.
				if (font.charsWidth(s.toCharArray(), i, j + 1) > maxWidth) {
					vector.addElement(s.substring(i, i + j));
					i += j;
					more = true;
					break;
				}
				++j;
			}
			if (!more) {
				vector.addElement(s.substring(i));
				break;
			}
		}
		final int size = vector.size();
		final String[] array = new String[size];
		for (int k = 0; k < size; ++k) {
			array[k] = (String) vector.elementAt(k);
		}
		return array;
	}

	/**
	 * Index in frames of the selected tab's first frame, which is the sum of frameCounts over
	 * earlier tabs. Example: counts {3, 2, 4} with selectedIndex 2 give 5, so that tab uses frames
	 * 5 to 8.
	 */
	private int sumFrameCounts() {
		int sum = 0;
		for (int i = 0; i < selectedIndex; i++) {
			sum += frameCounts[i];
		}
		return sum;
	}

	public final void endDrag() {
		this.dragging = false;
	}

	/**
	 * Moves the text by the finger's travel since the press, clamps it between 0 and the last full
	 * page, and places the thumb in proportion. Example in landscape: 20 lines, 12 visible and
	 * 14-pixel rows give a limit of -112, and an offset of -56 puts the thumb at 68 + 168 / 112 *
	 * 56 = 152. paint starts a drag only when lines exceed visibleLines, so the divisor is
	 * positive.
	 */
	public final void dragTo(final int y) {
		if (this.dragging) {
			this.textOffsetY = this.scrollOriginY - (this.dragStartY - y);
			if (this.textOffsetY > 0) {
				this.textOffsetY = 0;
			} else if (-this.textOffsetY > (this.lines.length - this.visibleLines) * HelpMenu.smallFont.getHeight()) {
				this.textOffsetY = -(this.lines.length - this.visibleLines) * HelpMenu.smallFont.getHeight();
				this.scrollClamped = true;
			}
			this.scrollThumbY = this.scrollTop + (int) ((this.scrollBottom - this.scrollTop) / (float) ((this.lines.length - this.visibleLines) * HelpMenu.smallFont.getHeight()) * Math.abs(this.textOffsetY));
			// The float product can truncate short of the end, so a clamp at the bottom pins the
			// thumb to scrollBottom.
			if (this.scrollClamped) {
				this.scrollThumbY = this.scrollBottom;
			}
			this.scrollClamped = false;
		}
	}

	/**
	 * Only records the point; hit testing runs in the next paint.
	 */
	public final void onPress(final int touchX, final int touchY) {
		this.pressPending = true;
		this.touchX = touchX;
		this.touchY = touchY;
	}

	static {
		HelpMenu.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		HelpMenu.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public final void paint(final Graphics graphics) {
			// Handling the press before drawing lets this same paint show the new tab;
			// pressPending is cleared afterwards so each press is handled once.
			if (this.pressPending) {
				final int touchX = this.touchX;
				final int touchY = this.touchY;
				boolean itemHit = false;
				for (int i = 0; i < this.menuItems.length; ++i) {
					if (this.landscape) {
						if (contains(touchX, touchY, this.listX, this.listY + i * (this.panelImages[1].getHeight() + this.itemGap), this.panelImages[1].getWidth(), this.panelImages[1].getHeight())) {
							// Choosing a new tab restarts its animation; pressing the selected tab
							// changes nothing but still counts as a hit, so no drag starts.
							if (i != this.selectedIndex) {
								if (i >= this.icons.length) {
									// Landscape text wraps at 325 pixels, portrait text at 210.
									this.lines = this.wrapText(this.descriptions[i - this.icons.length], 325, HelpMenu.smallFont);
									this.scrollThumbY = this.scrollTop;
								}
								this.animTick = 0;
								this.frameIndex = 0;
								this.selectedIndex = i;
							}
							itemHit = true;
							break;
						}
					} else if (contains(touchX, touchY, this.listX + i * (this.panelImages[1].getWidth() + this.itemGap), this.listY, this.panelImages[1].getWidth(), this.panelImages[1].getHeight())) {
						if (i != this.selectedIndex) {
							if (i >= this.icons.length) {
								if(this.landscape) {
									this.lines = this.wrapText(this.descriptions[i - this.icons.length], 325, HelpMenu.smallFont);
								} else {
									this.lines = this.wrapText(this.descriptions[i - this.icons.length], 210, HelpMenu.smallFont);
								}
								this.scrollThumbY = this.scrollTop;
							}
							this.animTick = 0;
							this.frameIndex = 0;
							this.selectedIndex = i;
						}
						itemHit = true;
						break;
					}
				}
				// A drag starts only off the tabs, when the text has more lines than the pane
				// shows, and inside a box at textX, textY sized like icons[0].
				if (!itemHit && this.lines != null && this.lines.length > this.visibleLines && this.lines != null && contains(touchX, touchY, this.textX, this.textY, this.icons[0].getWidth(), this.icons[0].getHeight())) {
					this.dragging = true;
					this.dragStartY = touchY;
					this.scrollOriginY = this.textOffsetY;
				}
				this.pressPending = false;
			}
		if (this.landscape) {
			graphics.drawImage(this.panelImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setFont(HelpMenu.mediumFont);
			// Graphics.setColor ignores the high byte, so -1 draws the labels in white.
			graphics.setColor(-1);
			for (int j = 0; j < this.menuItems.length; ++j) {
				if (this.selectedIndex == j) {
					graphics.drawImage(this.panelImages[2], this.listX, this.listY + j * (this.panelImages[1].getHeight() + this.itemGap), Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(this.panelImages[1], this.listX, this.listY + j * (this.panelImages[1].getHeight() + this.itemGap), Graphics.TOP | Graphics.LEFT);
				}
				graphics.drawString(this.menuItems[j], this.listX + 4, this.listY + j * (this.panelImages[1].getHeight() + this.itemGap) + 4, Graphics.TOP | Graphics.LEFT);
			}
			if (this.selectedIndex < this.icons.length) {
				graphics.drawImage(this.icons[this.selectedIndex], this.textX, this.textY, Graphics.TOP | Graphics.LEFT);
				int sum = sumFrameCounts();
				graphics.drawImage(this.frames[this.frameIndex + sum], this.textX + this.frameOffsets[this.frameIndex + sum][0], this.frameOffsets[sum + this.frameIndex][1] + this.textY, Graphics.TOP | Graphics.LEFT);
				// Each frame stays for framesPerStep paints and the index wraps after the tab's
				// last frame; with 3 frames the order is 0, 1, 2, 0, one step every 25 paints.
				++this.animTick;
				if (this.animTick % this.framesPerStep == 0) {
					++this.frameIndex;
					if (this.frameIndex > this.frameCounts[this.selectedIndex] - 1) {
						this.frameIndex = 0;
					}
				}
			} else {
				graphics.setFont(HelpMenu.smallFont);
				this.drawLines(graphics, this.textX + 4, this.textY + 5, this.visibleLines, this.lines);
				// drawLines leaves the clip at the text rows, so the full screen is restored
				// before the thumb is drawn outside them.
				graphics.setClip(0, 0, this.width, this.height);
				if (this.lines.length > this.visibleLines) {
					graphics.drawImage(this.scrollImage, this.scrollBarX, this.scrollThumbY, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			graphics.drawImage(this.panelImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setFont(HelpMenu.mediumFont);
			graphics.setColor(-1);
			for (int j = 0; j < this.menuItems.length; ++j) {
				if (this.selectedIndex == j) {
					graphics.drawImage(this.panelImages[2], this.listX + j * (this.panelImages[1].getWidth() + this.itemGap), this.listY, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(this.panelImages[1], this.listX + j * (this.panelImages[1].getWidth() + this.itemGap), this.listY, Graphics.TOP | Graphics.LEFT);
				}
				// tab labels are drawn one character per line
				for(int s=0; s<this.menuItems[j].length(); s++) {
					graphics.drawString(this.menuItems[j].charAt(s) + "", this.listX + 6 + j * (this.panelImages[1].getWidth() + this.itemGap), this.listY + 4 + (s*HelpMenu.mediumFont.getHeight()), Graphics.TOP | Graphics.LEFT);
				}
			}
			if (this.selectedIndex < this.icons.length) {
				graphics.drawImage(this.icons[this.selectedIndex], this.textX, this.textY, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(this.frames[this.frameIndex + sumFrameCounts()], this.textX + this.frameOffsets[this.frameIndex + sumFrameCounts()][0], this.textY + this.frameOffsets[this.frameIndex + sumFrameCounts()][1], Graphics.TOP | Graphics.LEFT);
				++this.animTick;
				if (this.animTick % this.framesPerStep == 0) {
					++this.frameIndex;
					if (this.frameIndex > this.frameCounts[this.selectedIndex] - 1) {
						this.frameIndex = 0;
					}
				}
			} else {
				graphics.setFont(HelpMenu.smallFont);
				this.drawLines(graphics, this.textX + 4, this.textY + 5, this.visibleLines, this.lines);
				graphics.setClip(0, 0, this.width, this.height);
				if (this.lines.length > this.visibleLines) {
					graphics.drawImage(this.scrollImage, this.scrollBarX, this.scrollThumbY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
