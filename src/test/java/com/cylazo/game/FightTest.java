package com.cylazo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Fighting in the story's first stage: a script trigger on an actor that is not on the stage, an enemy
 * beaten to death, the two skills refused and then accepted, and the hero's death leading to the
 * game-over screen and back to the lobby, where Mina's new story then starts from score 0. The way to
 * the stage takes most of a minute, so the tests share one game and run in name order (the death, then
 * Mina's story, last).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	/** The inner fill colour of the message box (drawMessageBox), drawn in a stage with its bottom at y 40. */
	private static final int MESSAGE_BOX_FILL = 3221538;

	private static Driver driver;

	private static Driver stage() {
		if (driver == null) {
			driver = Driver.toFirstStage();
		}
		return driver;
	}

	private static boolean onStage(GameCanvas g, Sprite sprite) {
		for (int i = 0; i < g.spriteList.size(); i++) {
			if (g.spriteList.get(i) == sprite) {
				return true;
			}
		}
		return false;
	}

	/** The text of the game's message box (a private field, read for the assert only). */
	private static Object message(GameCanvas g) {
		try {
			Field f = GameCanvas.class.getDeclaredField("message");
			f.setAccessible(true);
			return f.get(g);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Touches (x, y) and holds it until the game has reacted (at most 3 s: a short tap can fall between
	 * two frames of a slow game), then lets go; returns whether it reacted.
	 */
	private static boolean press(Driver d, int x, int y, BooleanSupplier reacted) {
		d.touch(MotionEvent.ACTION_DOWN, x, y);
		boolean done = d.waitFor(reacted, 3000);
		d.touch(MotionEvent.ACTION_UP, x, y);
		d.run(100);
		return done;
	}

	private static int messageBoxPixel(Driver d) {
		return d.screen().getFrame().getRGB(240, 37) & 0xFFFFFF;
	}

	@Test
	public void a1_aTriggerOnAnActorNotOnTheStageLeavesTheGameRunning() {
		Driver d = stage();
		GameCanvas g = d.game();
		// A type-1 trigger (an actor reaching a column) whose actor is not on the stage.
		g.triggerList.add(new String[] { "nobodyThere", "1", "3", "nobody|5|0", "99" });
		int frames = d.screen().getFrameCount();
		d.run(1000);
		assertTrue(d.screen().getFrameCount() > frames + 5);
		assertEquals(3, g.gameMode);
	}

	@Test
	public void a_attacksTakeAnEnemysHealthDownAndKillIt() {
		Driver d = stage();
		GameCanvas g = d.game();
		Sprite hero = g.player;
		int score = g.newScore;
		Sprite[] hit = { null };
		int[] presses = { 0 };
		// Attack, by key 5 and by the on-screen attack button in turn, facing the nearest enemy, until an
		// enemy has been hurt (health down but not out) and then killed: dead and gone from the stage.
		boolean killed = d.waitFor(() -> {
			if (hit[0] == null) {
				for (int i = 1; i < g.spriteList.size(); i++) {
					Sprite s = (Sprite) g.spriteList.get(i);
					if (Driver.isEnemy(s) && s.health > 0 && s.health < s.maxHealth) {
						hit[0] = s;
					}
				}
			} else if (!onStage(g, hit[0])) {
				return true;
			}
			Sprite near = null;
			for (int i = 1; i < g.spriteList.size(); i++) {
				Sprite s = (Sprite) g.spriteList.get(i);
				if (Driver.isEnemy(s) && s.health > 0 && (near == null || Math.abs(s.posX - hero.posX) < Math.abs(near.posX - hero.posX))) {
					near = s;
				}
			}
			if (near != null && hero.stateCode == 0 && Math.abs(near.posX - hero.posX) < 60
					&& (near.posX < hero.posX) != ((hero.getDirection() & 1) != 0)) {
				d.key(near.posX < hero.posX ? KeyEvent.KEYCODE_4 : KeyEvent.KEYCODE_6);
			}
			if (presses[0]++ % 2 == 0) {
				d.key(KeyEvent.KEYCODE_5);
			} else {
				d.tap(394, 292);
			}
			return false;
		}, 40000);
		assertNotNull("no enemy was hurt", hit[0]);
		assertTrue("the enemy hurt did not die: health " + hit[0].health, killed);
		assertEquals(0, hit[0].health);
		assertTrue(g.newScore > score);
		assertEquals(3, g.gameMode);
	}

	@Test
	public void b_skillsAreRefusedWithTooLittleEnergyOrHealthAndAcceptedWithEnough() {
		Driver d = stage();
		GameCanvas g = d.game();
		Sprite hero = g.player;
		assertTrue(d.waitFor(() -> hero.stateCode == 0 && GameCanvas.rageMeter == GameCanvas.rageMax
				&& GameCanvas.chargeMeter == GameCanvas.chargeMax, 20000));
		int before = messageBoxPixel(d);
		assertNotEquals(MESSAGE_BOX_FILL, before);

		// The super move (button of key 9) needs full energy (SP): refused, with the warning "精气不足",
		// which goes after its 40 frames (less the few that the press took to see it).
		hero.power = hero.maxPower / 2;
		assertTrue(press(d, 349, 241, () -> "精气不足".equals(message(g))));
		int shown = d.screen().getFrameCount();
		assertTrue(d.waitFor(() -> messageBoxPixel(d) == MESSAGE_BOX_FILL, 2000));
		assertTrue(hero.stateCode != 521 && hero.prevStateCode != 521);
		assertEquals(hero.maxPower / 2, hero.power);
		assertEquals(GameCanvas.rageMax, GameCanvas.rageMeter);
		assertTrue(d.waitFor(() -> message(g) == null && messageBoxPixel(d) == before, 10000));
		assertTrue(d.screen().getFrameCount() - shown >= 30);

		// With full energy it is accepted and spends all of it and the gauge.
		hero.power = hero.maxPower;
		assertTrue(press(d, 349, 241, () -> hero.stateCode == 521 || hero.prevStateCode == 521));
		assertEquals(0, hero.power);
		assertTrue(GameCanvas.rageMeter < GameCanvas.rageMax);

		// The skill (button of key 7) costs a tenth of the health and needs more than that: refused, with
		// the warning "生命值不足".
		assertTrue(d.waitFor(() -> hero.stateCode == 0 && GameCanvas.chargeMeter == GameCanvas.chargeMax, 20000));
		hero.health = hero.maxHealth / 10;
		assertTrue(press(d, 302, 294, () -> "生命值不足".equals(message(g))));
		assertTrue(hero.stateCode != 520 && hero.prevStateCode != 520);
		assertEquals(GameCanvas.chargeMax, GameCanvas.chargeMeter);

		// With full health it is accepted and paid for.
		hero.health = hero.maxHealth;
		assertTrue(press(d, 302, 294, () -> hero.stateCode == 520 || hero.prevStateCode == 520));
		assertTrue(hero.health <= hero.maxHealth - hero.maxHealth / 10);
		assertTrue(GameCanvas.chargeMeter < GameCanvas.chargeMax);
	}

	@Test
	public void c_heroDeathShowsGameOverThenTheLobby() {
		Driver d = stage();
		GameCanvas g = d.game();
		Sprite hero = g.player;
		assertTrue(d.waitFor(() -> hero.stateCode == 0, 10000));
		hero.health = 1;
		// The hero waits for the next enemy's blow, walking on (key 6) while none is near.
		assertTrue(d.waitFor(() -> {
			if (g.gameMode == 3) {
				if (g.busy) {
					d.tap(240, 100);
				}
				boolean near = false;
				for (int i = 1; i < g.spriteList.size(); i++) {
					Sprite s = (Sprite) g.spriteList.get(i);
					near |= Driver.isEnemy(s) && s.health > 0 && Math.abs(s.posX - hero.posX) < 300;
				}
				if (!near && hero.stateCode == 0) {
					d.key(KeyEvent.KEYCODE_6);
				}
			}
			return g.gameMode == 18;
		}, 60000));
		assertTrue(hero.health <= 0);
		assertEquals(3840, hero.stateCode);
		d.run(500);
		assertEquals(18, g.gameMode);

		// Any tap: the high-score check (the score beats the empty table) and back to the lobby.
		d.tap(240, 160);
		assertTrue(d.waitForMode(2, 15000));
		assertTrue(g.newScore > 0);
		assertEquals(0, g.newScoreIndex);
		assertEquals(g.newScore, g.highScores[0]);
		assertFalse(g.busy);
	}

	@Test
	public void d_minasNewStoryStartsAtScoreZeroAfterConniesScores() {
		Driver d = stage();
		GameCanvas g = d.game();
		assertTrue(g.newScore > 0);
		d.buyMina();
		Driver.toFirstStage(d, true);
		assertFalse(g.maleHero);
		assertEquals(1, g.areaId);
		assertEquals(0, g.newScore);
	}
}
