/*
 * Drives the one running MIDlet through keys, touches and frames via Play, and checks the static
 * state GameCanvas keeps: root kind, cursors, gold, item lists, heroes and message codes. Tests
 * run in name order against that same state. Each begins from Play.title or Play.newGame, which
 * rebuild the screen, but records written to storage, such as saves and settings, stay from test
 * to test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs as a player plays them, one test a job; Exit runs last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * Holds the array GameCanvas.cursorIndices refers to, so cursor[0] reads the title menu's live
	 * selection.
	 */
	static final int[] cursor = GameCanvas.cursorIndices;

	@BeforeClass
	public static void start() throws Exception {
		Play.start();
	}

	static int menuRow(int row) {
		// Touch y for a menu row: 31 plus one line gap per row counted from 1, so row 3 is four
		// gaps below 31.
		return 31 + UiConstants.lineGap * (row + 1);
	}

	@Test
	public void job01StartShowsTheMenuAndResumesWhereItWas() throws Exception {
		Play.title();
		assertEquals(42, GameCanvas.root.kind);
		assertTrue(GameCanvas.root.visible);
		// Moves the cursor to 1 before startApp, so the later check can show the menu was resumed,
		// not rebuilt.
		Play.press(Play.DOWN);
		IMARPG5.instance.startApp();
		Thread.sleep(200);
		assertTrue(GameCanvas.loop.isAlive());
		IMARPG5.instance.pauseApp();
		GameCanvas.loop.join();
		assertEquals(42, GameCanvas.root.kind);
		assertEquals(1, cursor[0]);
	}

	@Test
	public void job02KeysAndTouchMoveSelectAndGoBack() {
		Play.title();
		Play.press(Play.UP);
		assertEquals(6, cursor[0]);
		// Number keys 2 and 8 step up and down: 6 to 5 to 6, then wraps to 0.
		Play.press('2', '8', '8');
		assertEquals(0, cursor[0]);
		Play.touch(120, menuRow(3));
		assertEquals(3, cursor[0]);
		// A second touch on the row already selected opens it.
		Play.touch(120, menuRow(3));
		assertEquals(5, Play.active().kind);
		// A touch at (10, 120) leaves the opened screen for the root.
		Play.touch(10, 120);
		assertEquals(GameCanvas.root, Play.active());
		Play.press(Play.SELECT, Play.BACK);
		assertEquals(GameCanvas.root, Play.active());
	}

	@Test
	public void job03PagesSettingsAndTheUnpaidPurchase() {
		Play.title();
		Play.open(0, 3);
		Play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT);
		assertEquals(2, Play.active().counter);
		Play.press(Play.LEFT, Play.BACK);
		Play.open(0, 2);
		boolean sound = GameCanvas.soundOn;
		Play.press(Play.SELECT);
		assertEquals(!sound, GameCanvas.soundOn);
		// Restoring the field only in memory lets loadSettings prove the toggle was written to
		// storage.
		GameCanvas.soundOn = sound;
		GameCanvas.loadSettings();
		assertEquals(!sound, GameCanvas.soundOn);
		Play.press(Play.BACK);
		int gold = GameCanvas.gold;
		Play.open(0, 5);
		Play.press(Play.SELECT);
		// With no payment made, the purchase ends in pay state 2 and message 19 and takes no gold.
		assertEquals(2, GameCanvas.payState);
		assertEquals(19, Play.active().pendingCode);
		assertEquals(gold, GameCanvas.gold);
	}

	@Test
	public void job04NewGameShowsTheHubWithTheParty() {
		Play.newGame();
		assertEquals(39, GameCanvas.root.kind);
		assertEquals(500, GameCanvas.gold);
		SceneNode panel = GameCanvas.root.children[0];
		assertEquals(26, panel.kind);
		assertEquals(1, panel.children[1].values[0]);
		Play.press(Play.DOWN, Play.DOWN, Play.SELECT);
		assertSame(GameCanvas.heroes[1], GameCanvas.currentHero);
	}

	@Test
	public void job05SaveLoadAndToTitle() {
		Play.newGame();
		GameCanvas.gold = 777;
		Play.open(1, 5);
		Play.open(8, 0);
		Play.open(14, 1);
		// A kind 2 question shows only in some states, so it is answered only when present.
		if (2 == Play.active().kind)
			Play.press(Play.SELECT);
		SceneNode save = GameCanvas.activeNode().parent;
		// Gold 1 in memory means the later load must bring 777 back from the slot.
		GameCanvas.gold = 1;
		Play.press(Play.SELECT, Play.SELECT, Play.RIGHT, Play.SELECT);
		assertEquals(777, GameCanvas.slotInfo[5]);
		Play.press(Play.BACK);
		assertFalse(save.visible);
		Play.open(8, 3);
		Play.press(Play.SELECT);
		assertEquals(42, GameCanvas.root.kind);
		// Zeroing the slot summary and reloading settings shows 777 came back from storage.
		GameCanvas.slotInfo[5] = 0;
		GameCanvas.loadSettings();
		Play.open(0, 1);
		Play.open(14, 1);
		assertEquals(39, GameCanvas.root.kind);
		assertEquals(777, GameCanvas.gold);
	}

	@Test
	public void job05bAnEmptySlotSaysSo() {
		Play.title();
		// A zero-byte record 3 makes the slot at entry 2 read as empty: message 48 shows and the
		// title stays.
		GameCanvas.writeRecord(3, new byte[0]);
		GameCanvas.loadSettings();
		Play.open(0, 1);
		Play.open(14, 2);
		assertEquals(48, Play.active().pendingCode);
		assertEquals(42, GameCanvas.root.kind);
	}

	@Test
	public void job06SkillUpgradeCostsGold() {
		Play.newGame();
		Play.open(1, 1);
		// Three SELECTs raise skill 0 to level 2 for 100 gold, 500 to 400.
		Play.press(Play.SELECT, Play.SELECT, Play.SELECT);
		assertEquals(2, GameCanvas.heroes[0].skillLevels[0]);
		assertEquals(400, GameCanvas.gold);
		GameCanvas.gold = 150;
		Play.press(Play.SELECT);
		// At 150 gold the next level is refused with message 52, leaving level and gold as they
		// were.
		Play.press(Play.SELECT, Play.SELECT, Play.SELECT);
		assertEquals(52, Play.active().pendingCode);
		assertEquals(2, GameCanvas.heroes[0].skillLevels[0]);
		assertEquals(150, GameCanvas.gold);
	}

	@Test
	public void job07GearUpgradeOfAHerosItem() {
		Play.newGame();
		Play.town(4);
		// Upgrading item 10 of the first hero to 2 costs 50 gold.
		Play.press(Play.RIGHT, Play.LEFT, Play.DOWN, Play.SELECT, Play.SELECT);
		assertEquals(2, GameCanvas.heroes[0].items.findByKey(10).value);
		assertEquals(450, GameCanvas.gold);
	}

	@Test
	public void job08RecruitThenFormTheParty() {
		Play.newGame();
		Play.town(1);
		// Recruiting hero 2 costs 300, 500 to 200, and raises message 58, then 78, before the
		// panel closes.
		Play.press(Play.SELECT, Play.SELECT);
		assertNotNull(GameCanvas.lists[0].findByKey(2));
		assertEquals(200, GameCanvas.gold);
		SceneNode message = Play.active();
		assertEquals(58, message.pendingCode);
		Play.press(Play.SELECT);
		assertEquals(78, message.pendingCode);
		assertTrue(message.visible);
		Play.press(Play.SELECT);
		assertFalse(message.visible);
		assertEquals(-1, GameCanvas.pendingSteps[0]);
		Play.press(Play.BACK, Play.BACK);
		Play.open(1, 2);
		Play.press(Play.LEFT, Play.SELECT, Play.DOWN, Play.DOWN, Play.SELECT);
		assertEquals(3, GameCanvas.activeCount);
		assertEquals(2, GameCanvas.activeSlots[2]);
		// The hub panel holds two children besides one for each active hero.
		assertEquals(3, GameCanvas.root.children[0].childCount - 2);
		Play.press(Play.SELECT, Play.DOWN, Play.DOWN, Play.SELECT);
		assertEquals(2, GameCanvas.activeCount);
		Play.press(Play.LEFT, Play.SELECT, Play.DOWN, Play.SELECT);
		assertEquals(1, GameCanvas.activeCount);
		// Removing the last active hero is refused with message 57.
		Play.press(Play.LEFT, Play.SELECT, Play.SELECT);
		assertEquals(1, GameCanvas.activeCount);
		assertEquals(57, Play.active().pendingCode);
	}

	@Test
	public void job09UseAndGiveItems() {
		Play.newGame();
		GameCanvas.heroes[1].hp = 10;
		Play.open(1, 3);
		Play.press(Play.SELECT, Play.UP, Play.SELECT);
		// Item 0 heals 30, 10 to 40, and its count drops from 3 to 2.
		assertEquals(40, GameCanvas.heroes[1].hp);
		assertEquals(2, GameCanvas.lists[3].findByKey(0).value);
		Play.press(Play.SELECT, Play.DOWN, Play.SELECT, Play.SELECT);
		assertNull(GameCanvas.lists[3].findByKey(1));
		Play.press(Play.SELECT);
		assertEquals(1, GameCanvas.root.children[2].children[0].children[0].mode);
		Play.press(Play.RIGHT, Play.SELECT, Play.SELECT);
		assertEquals(1, GameCanvas.currentHero.items.findByKey(11).value);
		assertNull(GameCanvas.lists[4].next);
	}

	@Test
	public void job10ShopBuysForGoldAndTheTownMenuCancels() {
		Play.newGame();
		Play.town(0);
		SceneNode goods = Play.active().children[0];
		Play.press(Play.DOWN, Play.DOWN, Play.DOWN);
		assertEquals(1, goods.target.key);
		assertEquals(11, goods.focus.key);
		// One item 0 costs 50: gold 500 to 450, count 3 to 4.
		Play.press(Play.UP, Play.UP, Play.UP, Play.SELECT);
		assertEquals(450, GameCanvas.gold);
		assertEquals(4, GameCanvas.lists[3].findByKey(0).value);
		GameCanvas.gold = 10;
		Play.press(Play.SELECT, Play.SELECT);
		assertEquals(52, Play.active().pendingCode);
		assertEquals(10, GameCanvas.gold);
		Play.press(Play.SELECT, Play.BACK);
		Play.open(1, 4);
		Play.press(Play.BACK);
		assertEquals(-1, GameCanvas.menuResult);
		assertEquals(GameCanvas.root, Play.active());
		assertEquals(2, GameCanvas.root.childCount);
	}

	@Test
	public void job11AWonStageGivesRewardsOpensTheNextAndCounts() {
		Play.newGame();
		Play.startStage(0);
		Play.fight();
		assertTrue(GameCanvas.won);
		assertEquals(39, GameCanvas.root.kind);
		// A win pays 70 gold, 500 to 570, raises hero 0 to level 2, adds one item 0, opens stage 1
		// and counts one win in list 8 key 0.
		assertEquals(570, GameCanvas.gold);
		assertEquals(2, GameCanvas.heroes[0].level);
		assertEquals(4, GameCanvas.lists[3].findByKey(0).value);
		assertNotNull(GameCanvas.lists[6].findByKey(1));
		assertEquals(1, GameCanvas.lists[8].findByKey(0).value);
		assertTrue(GameCanvas.questDone(GameCanvas.lists[7].next));
		// The pool reads 31 after each battle in this class, so the battle's script nodes have
		// gone back.
		assertEquals(31, ScriptNode.poolSize);
		Play.town(3);
		assertEquals(0, Play.active().children[1].focus.key);
		Play.press(Play.SELECT, Play.SELECT);
		assertEquals(49, Play.active().kind);
	}

	@Test
	public void job12ALostStageAndFleeingGoBackToTheHub() {
		Play.newGame();
		GameCanvas.heroes[0].hp = 1;
		GameCanvas.heroes[1].hp = 1;
		Play.startStage(0);
		Play.fight();
		assertFalse(GameCanvas.won);
		assertEquals(39, GameCanvas.root.kind);
		// A loss counts in list 8 key 2 and keeps hero 0 at 1 hp.
		assertEquals(1, GameCanvas.lists[8].findByKey(2).value);
		assertEquals(1, GameCanvas.heroes[0].hp);
		Play.startStage(0);
		Play.open(32, 3);
		Play.fight();
		assertEquals(39, GameCanvas.root.kind);
		// Fleeing through entry 3 counts in the same row as the loss, raising it to 2.
		assertEquals(2, GameCanvas.lists[8].findByKey(2).value);
		assertEquals(31, ScriptNode.poolSize);
	}

	@Test
	public void job13BattleSkipsTheDownedAndUsesItemsAndSkills() {
		Play.newGame();
		GameCanvas.heroes[0].hp = 55;
		Play.startStage(0);
		// The entry two rows down acts on hero 0, lifting hp from 55 to 60.
		Play.press(Play.DOWN, Play.DOWN, Play.SELECT, Play.SELECT);
		Play.frames(4);
		assertEquals(60, GameCanvas.heroes[0].hp);
		Play.frames(60);
		Play.open(32, 1);
		Play.frames(40);
		assertTrue(GameCanvas.actors[3].hp < 30 && GameCanvas.actors[4].hp < 25);
		GameCanvas.heroes[0].hp = 0;
		// With hero 0 down, the next turn goes to hero 1, so downed heroes are passed over.
		for (int i = 0; i < 2000 && 59 != Play.active().kind; i++) {
			Play.frames(1);
		}
		assertSame(GameCanvas.heroes[1], GameCanvas.currentHero);
		Play.fight();
	}

	@Test
	public void job14DamageIsNeverBelowOne() {
		Sprite weak = new Sprite(GameCanvas.unitImage, 24, 24);
		weak.name = "";
		weak.hp = weak.maxHp = 10;
		// Even against defence 99 the hit takes 1 hp, 10 to 9.
		weak.defence = 99;
		GameCanvas.actors[0] = GameCanvas.heroes[0];
		GameCanvas.actors[3] = weak;
		ScriptNode command = GameCanvas.attack(0, 3);
		// update returns true once the command is done; release then returns it to the pool, as
		// the check of 31 shows.
		for (int i = 0; i < 2000 && !command.update(); i++) {
		}
		command.release();
		assertEquals(9, weak.hp);
		assertEquals(31, ScriptNode.poolSize);
	}

	@Test
	public void job99ExitAsksAndYesEndsTheMidlet() {
		Play.title();
		Play.open(0, 6);
		assertEquals(2, Play.active().kind);
		Play.press(Play.SELECT);
		assertTrue(GameCanvas.hidden);
		assertNotSame(IMARPG5.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
