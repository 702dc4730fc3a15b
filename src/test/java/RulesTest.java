/*
 * Checks three rules on the shared game state one call at a time: cursor stepping, list row
 * updates and text wrapping, after Play.start has loaded the MIDlet once.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Play.start();
	}

	@Test
	public void cycleIndexWrapsOrStopsAtTheEnds() {
		GameCanvas.cursorIndices[9] = 0;
		GameCanvas.keys = GameCanvas.UP;
		// UP from entry 0 of three wraps to 2, and the call stores 2 in cursorIndices[9] for the
		// next call.
		assertEquals(2, GameCanvas.cycleIndex(9, 3, GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, true));
		GameCanvas.keys = GameCanvas.DOWN;
		assertEquals(0, GameCanvas.cycleIndex(9, 3, GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, true));
		GameCanvas.cursorIndices[9] = 2;
		assertEquals(2, GameCanvas.cycleIndex(9, 3, GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false));
		assertFalse(GameCanvas.actionPressed);
		GameCanvas.keys = GameCanvas.SELECT;
		GameCanvas.cycleIndex(9, 3, GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
		assertTrue(GameCanvas.actionPressed);
		GameCanvas.keys = 0;
	}

	@Test
	public void addOrUpdateAddsSubtractsSetsAndDropsEmptyRows() {
		PoolNode head = GameCanvas.lists[1];
		GameCanvas.clearList(head);
		// Mode 0 adds value to a key's row or makes it: key 5 holds 2 + 4 = 6, and key 3 comes
		// first.
		PoolNode.addOrUpdate(head, 5, 0, 2, 0);
		PoolNode.addOrUpdate(head, 3, 0, 1, 0);
		PoolNode.addOrUpdate(head, 5, 0, 4, 0);
		assertEquals(3, head.next.key);
		assertEquals(6, head.findByKey(5).value);
		PoolNode.addOrUpdate(head, 5, 2, 9, 0);
		assertEquals(9, head.findByKey(5).value);
		PoolNode.addOrUpdate(head, 5, 1, 9, 0);
		assertNull(head.findByKey(5));
		assertEquals(2, head.count());
		PoolNode.addOrUpdate(head, -3, 0, 1, 0);
		assertEquals(1, head.findByKey(-3).value);
		PoolNode.addOrUpdate(head, -1, 1, 1, 0);
		assertEquals(3, head.count());
	}

	@Test
	public void measureTextWrapsBetweenWordsOrAnywhere() {
		String text = "aaa bbb ccc";
		int width = UiConstants.font.stringWidth("aaa bb");
		assertEquals(1, GameCanvas.measureText(text, 1000, 1));
		assertEquals(2, GameCanvas.measureText(text, width, 0));
		// A width that fits "aaa bb" lets mode 0 cut inside bbb for 2 lines, while mode 1 breaks
		// only at spaces, giving 3; the | in "a|b" forces a break.
		assertEquals(3, GameCanvas.measureText(text, width, 1));
		assertEquals(2, GameCanvas.measureText("a|b", 1000, 1));
	}
}
