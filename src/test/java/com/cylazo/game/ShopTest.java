package com.cylazo.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.meteoroid.billing.CarrierBilling;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shop from the lobby, its purchases refused and paid, battle mode once it is bought, and the
 * shop, rage and heal buttons of a story stage's HUD. The battle goes on in the game whose shop sold
 * battle mode, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/** The game of the lobby's shop, left in role select with battle mode bought. */
	private static Driver lobby;

	/** Centres of the shop's item slots (GameCanvas.bossPoints, 67x92): female role, rage, revive, battle mode, auto-save. */
	private static final int[][] ITEMS = {{122, 106}, {239, 106}, {356, 106}, {179, 194}, {301, 194}};

	@After
	public void unpay() {
		for (String item : new String[] {MeteoroidActivity.ITEM_FEMALE_ROLE, MeteoroidActivity.ITEM_RAGE,
				MeteoroidActivity.ITEM_REVIVE, MeteoroidActivity.ITEM_BATTLE_MODE, MeteoroidActivity.ITEM_AUTO_SAVE}) {
			CarrierBilling.setPaid(item, false);
		}
	}

	private static SharedPreferences sim1(Driver d) {
		return d.activity.getSharedPreferences("SIM1", 0);
	}

	private static void tapItem(Driver d, int item) {
		d.tap(ITEMS[item][0], ITEMS[item][1]);
	}

	private static int dialogs() {
		return ShadowAlertDialog.getShownDialogs().size();
	}

	/** Sets the item paid and taps its slot (selecting it first if need be) until paint has applied the purchase. */
	private static void buy(Driver d, String item, int slot, BooleanSupplier bought) {
		CarrierBilling.setPaid(item, true);
		if (d.game().nextState != slot) {
			tapItem(d, slot);
			assertFalse(bought.getAsBoolean());
		}
		int before = dialogs();
		tapItem(d, slot);
		assertTrue(d.waitFor(() -> bought.getAsBoolean() && GameCanvas.pendingAction2 == 0, 5000));
		assertEquals(before, dialogs());
	}

	@Test
	public void a_purchaseRefusedUnpaidThenEachOnePaidTakesEffectAndIsSaved() {
		Driver d = Driver.toLobby();
		lobby = d;
		GameCanvas g = d.game();
		SharedPreferences sim1 = sim1(d);
		// The boss-battle button, with battle mode locked, opens the shop on the battle-mode item.
		d.tap(120, 265);
		assertTrue(d.waitForMode(152, 5000));
		assertFalse(g.confirmed);
		assertEquals(3, g.nextState);

		// Unpaid: the first tap on a slot selects it, the second asks and is refused with a dialog.
		tapItem(d, 1);
		assertEquals(1, g.nextState);
		d.run(500);
		assertEquals(0, dialogs());
		tapItem(d, 1);
		assertTrue(d.waitFor(() -> Driver.dialog() != null, 5000));
		assertEquals("购买失败", ((TextView) shadowOf(Driver.dialog()).getView()).getText().toString());
		// The same for battle mode and the female role: nothing unlocked, nothing saved.
		tapItem(d, 3);
		tapItem(d, 3);
		tapItem(d, 0);
		tapItem(d, 0);
		assertTrue(d.waitFor(() -> dialogs() == 3, 5000));
		d.run(500);
		assertEquals(0, GameCanvas.pendingAction2);
		assertEquals(0, GameCanvas.bonusPoints);
		assertArrayEquals(new int[5], GameCanvas.hitCounts);
		assertEquals(0, GameCanvas.savedSlot1);
		assertFalse(g.hasData);
		assertTrue(sim1.getAll().isEmpty());
		// The corner goes back to the lobby, whose shop button opens the shop too.
		d.tap(440, 280);
		assertTrue(d.waitForMode(2, 5000));
		d.tap(440, 40);
		assertTrue(d.waitForMode(152, 5000));
		assertFalse(g.confirmed);

		// Paid, each item takes effect and is saved in "SIM1".
		buy(d, MeteoroidActivity.ITEM_FEMALE_ROLE, 0, () -> GameCanvas.savedSlot1 == 1);
		assertTrue(g.hasData);
		assertEquals(1, sim1.getInt("cun_1", 0));

		buy(d, MeteoroidActivity.ITEM_RAGE, 1, () -> GameCanvas.bonusPoints == 5);
		assertEquals(5, sim1.getInt("cun_2", 0));
		// Rage can be bought again.
		buy(d, MeteoroidActivity.ITEM_RAGE, 1, () -> GameCanvas.bonusPoints == 10);
		assertEquals(10, sim1.getInt("cun_2", 0));

		buy(d, MeteoroidActivity.ITEM_REVIVE, 2, () -> GameCanvas.bonusLives == 3);
		assertEquals(3, sim1.getInt("cun_3", 0));

		buy(d, MeteoroidActivity.ITEM_BATTLE_MODE, 3, () -> GameCanvas.hitCounts[4] == 1);
		assertArrayEquals(new int[] {1, 1, 1, 1, 1}, GameCanvas.hitCounts);
		for (int i = 5; i <= 9; i++) {
			assertEquals(1, sim1.getInt("cun_" + i, 0));
		}

		buy(d, MeteoroidActivity.ITEM_AUTO_SAVE, 4, () -> GameCanvas.autoSaveBought == 1);
		assertEquals(1, sim1.getInt("cun_4", 0));
		assertEquals(0, sim1.getInt("cun_0", 0));

		// Owned, the female role, battle mode and auto-save are not offered again: unpaid now,
		// their second taps ask nothing (no refusal dialog).
		unpay();
		int before = dialogs();
		for (int slot : new int[] {0, 3, 4}) {
			tapItem(d, slot);
			tapItem(d, slot);
		}
		d.run(500);
		assertEquals(before, dialogs());

		// Back in the lobby, the boss-battle button now opens role select.
		d.tap(440, 280);
		assertTrue(d.waitForMode(2, 5000));
		d.tap(120, 265);
		assertTrue(d.waitForMode(150, 5000));
	}

	@Test
	public void b_battleModeBoughtRoleSelectStartsTheRolesBattleThatEndsBackInRoleSelect() {
		Driver d = lobby;
		GameCanvas g = d.game();
		assertEquals(150, g.gameMode);

		// Role select: back returns to the lobby.
		d.tap(285, 275);
		assertTrue(d.waitForMode(2, 5000));

		// The first tap on a role selects it, the second starts its battle: the second role plays /smalltown_k.s.
		d.tap(120, 265);
		assertTrue(d.waitForMode(150, 5000));
		d.tap(277, 90);
		d.run(500);
		assertEquals(150, g.gameMode);
		assertEquals(1, g.selectedRole);
		d.tap(277, 90);
		assertTrue(d.waitFor(() -> g.gameMode == 3 && !g.loading && g.player != null, 20000));
		assertEquals(2, g.battleRole);
		assertTrue(g.maleHero);
		Sprite boss = Driver.named(g, "雷利");
		assertNotNull(boss);
		assertTrue(boss.health > 0);

		// Set up: the boss is left a little health, so that a few hits beat it. Walked to it with the
		// stick and attacked, it dies and the battle ends in mode 151.
		boss.health = 30;
		assertTrue(d.waitFor(() -> {
			Sprite hero = g.player;
			if (g.gameMode == 3 && Math.abs(boss.posX - hero.posX) > 50) {
				int x = boss.posX > hero.posX ? 164 : 84;
				d.touch(MotionEvent.ACTION_DOWN, x, 274);
				d.run(300);
				d.touch(MotionEvent.ACTION_UP, x, 274);
			}
			if (g.gameMode == 3) {
				d.key(KeyEvent.KEYCODE_5);
			}
			return g.gameMode == 151;
		}, 40000));
		assertEquals(0, boss.health);
		// Its corner goes back to role select, with the first role highlighted.
		d.tap(30, 290);
		assertTrue(d.waitForMode(150, 5000));
		assertEquals(0, g.selectedRole);
		assertEquals(0, g.battleRole);
	}

	@Test
	public void c_inAStageTheHudsShopSellsRageAndReviveThatItsRageAndHealButtonsSpend() {
		Driver d = Driver.toFirstStage();
		GameCanvas g = d.game();
		Sprite hero = g.player;
		SharedPreferences sim1 = sim1(d);
		// The HUD's shop button opens the item page, keeping the stage's mode to come back to.
		d.tap(445, 20);
		assertTrue(d.waitForMode(152, 5000));
		assertEquals(3, g.cursor);
		assertFalse(g.confirmed);
		buy(d, MeteoroidActivity.ITEM_RAGE, 1, () -> GameCanvas.bonusPoints == 5);
		buy(d, MeteoroidActivity.ITEM_REVIVE, 2, () -> GameCanvas.bonusLives == 3);
		d.tap(440, 280);
		assertTrue(d.waitForMode(3, 5000));
		assertEquals(hero, g.player);

		// The rage button spends a point to fill the energy (SP) and the rage gauge, only while the energy is not full.
		// Each spend is saved last, so the saved count is waited for.
		assertTrue(hero.power < hero.maxPower);
		d.tap(405, 195);
		assertTrue(d.waitFor(() -> sim1.getInt("cun_2", 0) == 4, 2000));
		assertEquals(4, GameCanvas.bonusPoints);
		assertEquals(hero.maxPower, hero.power);
		assertEquals(GameCanvas.rageMax, GameCanvas.rageMeter);
		d.tap(405, 195);
		d.run(300);
		assertEquals(4, GameCanvas.bonusPoints);

		// The heal button spends a revive to refill the health, only while it is not full.
		hero.health = hero.maxHealth / 2;
		d.tap(450, 195);
		assertTrue(d.waitFor(() -> sim1.getInt("cun_3", 0) == 2, 2000));
		assertEquals(2, GameCanvas.bonusLives);
		assertEquals(hero.maxHealth, hero.health);
		d.tap(450, 195);
		d.run(300);
		assertEquals(2, GameCanvas.bonusLives);
		// At death's door (health 10 or less), a revive is spent by itself.
		hero.health = 5;
		assertTrue(d.waitFor(() -> sim1.getInt("cun_3", 0) == 1, 2000));
		assertEquals(1, GameCanvas.bonusLives);
		assertEquals(hero.maxHealth, hero.health);
		assertEquals(3, g.gameMode);
	}
}
