package com.cylazo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The story from one stage into the next: Mina, bought in the shop, plays her first stage (/smalltownW.s)
 * through its boss's dialog to its end and goes on to the second (/jinjiaoW.s): new script, new map, new
 * area music.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {

	/** The pixel width of a map file: its columns times its cell width (header: layers, rows, columns, cell width). */
	private static int mapWidth(String map) throws Exception {
		DataInputStream in = new DataInputStream(StoryTest.class.getResourceAsStream(map));
		in.readUnsignedByte();
		in.readUnsignedShort();
		return in.readUnsignedShort() * in.readUnsignedByte();
	}

	/** The names of the sprites that a script's entry section places (its "E" lines). */
	private static List<String> placed(String script) throws Exception {
		DataInputStream in = new DataInputStream(StoryTest.class.getResourceAsStream(script));
		StringBuilder text = new StringBuilder();
		for (int n = in.readShort(); n > 0; n--) {
			text.append(in.readChar());
		}
		List<String> names = new ArrayList<>();
		String[] lines = text.toString().split("\n");
		for (int i = 1; i < lines.length && !lines[i].trim().startsWith("["); i++) {
			String line = lines[i].trim();
			if (line.startsWith("E")) {
				names.add(line.substring(line.lastIndexOf(',') + 1));
			}
		}
		return names;
	}

	/**
	 * The boss's dialog line (command 38): the dialog panel (slot 4, dialog_box.png) at the screen's
	 * bottom, the line under the boss's name on page 0; taps turn its pages and the last one closes it;
	 * the hero's answer follows under Mina's name.
	 */
	private static void turnTheBossDialog(Driver d, String boss) throws Exception {
		GameCanvas g = d.game();
		ObjectList box = g.dialogBox;
		assertTrue(String.valueOf(box.get(0)).startsWith(boss + ": "));
		assertEquals(0, g.pageIndex);
		BufferedImage panel = ImageIO.read(StoryTest.class.getResourceAsStream("/dialog_box.png"));
		int colour = panel.getRGB(240, panel.getHeight() - 3) & 0xffffff;
		assertTrue(d.waitFor(() -> (d.screen().getFrame().getRGB(240, 317) & 0xffffff) == colour, 2000));
		int pages = (box.size() + g.itemsPerPage - 1) / g.itemsPerPage;
		for (int page = 1; page < pages; page++) {
			d.tap(240, 100);
			assertEquals(page, g.pageIndex);
			assertSame(box, g.dialogBox);
		}
		d.tap(240, 100);
		assertTrue(d.waitFor(() -> g.dialogBox != box, 2000));
		assertTrue(d.waitFor(() -> g.busy && g.dialogBox != null && "玩家".equals(g.speakerName), 5000));
		assertNotSame(box, g.dialogBox);
		assertTrue(String.valueOf(g.dialogBox.get(0)).startsWith("美娜: "));
	}

	/**
	 * Plays the stage to the save question at its end: walks right on the pad, attacks the nearest enemy
	 * with key 5, taps the dialogs away, and turns the boss's dialog as turnTheBossDialog. Set-up: each
	 * enemy is made weak (health 1) so that the fights, which are not what this test is about, take one
	 * blow each.
	 */
	private static void playToQuestion(Driver d, String boss) throws Exception {
		GameCanvas g = d.game();
		boolean[] talked = { false };
		Exception[] failed = { null };
		assertTrue("no save question", d.playUntil(() -> Driver.asking(g) || failed[0] != null, () -> {
			if (!talked[0] && g.dialogBox != null && boss.equals(g.speakerName)) {
				talked[0] = true;
				try {
					turnTheBossDialog(d, boss);
				} catch (Exception e) {
					failed[0] = e;
				}
			} else {
				d.tap(240, 100);
			}
		}));
		if (failed[0] != null) {
			throw failed[0];
		}
		assertTrue("no dialog with " + boss, talked[0]);
	}

	@Test
	public void minasFirstStageEndsIntoTheSecondWithItsScriptMapAndMusic() throws Exception {
		Driver d = Driver.toLobby();
		GameCanvas g = d.game();
		d.buyMina();

		// Start with Mina: the tutorial, then her first stage, /smalltownW.s on the town's map (area 1)
		// with the town's music (track 3 + area).
		Driver.toFirstStage(d, true);
		assertFalse(g.maleHero);
		assertEquals(1, g.areaId);
		assertEquals(mapWidth("/smalltown.bin"), GameCanvas.mapPixelWidth);
		assertEquals(4, g.currentTrack);

		playToQuestion(d, "雷利");
		// "No" to the question: the stage's end loads /jinjiaoW.s, which loads the outskirts' map (area 2)
		// and places its sprites, and the outskirts' music plays.
		d.tap(432, 300);
		assertTrue(d.waitFor(() -> g.gameMode == 3 && !g.loading && g.areaId == 2 && !Driver.asking(g), 30000));
		assertEquals(mapWidth("/jinjiao.bin"), GameCanvas.mapPixelWidth);
		assertEquals(5, g.currentTrack);
		assertFalse(g.maleHero);
		for (String name : placed("/jinjiaoW.s")) {
			assertNotNull(name, Driver.named(g, name));
		}
	}
}
