/*
 * Runs a turn-based role-playing game on a 320 by 240 MIDP canvas. A thread calls tick about every
 * 50 ms. tick turns the key bits and the pointer press gathered since the last frame into input
 * for a tree of SceneNode screens and updates that tree. paint then draws the tree under the same
 * class lock and registers touch rows for the next frame. The per-screen update and draw methods
 * take the SceneNode they act on and share static state: heroes and party, gold, nine PoolNode
 * lists, a cursor per screen id and the pop-up menu. Text and game data come from resources parsed
 * during loading, saves and settings go to a four-record store, and battles run as ScriptNode step
 * trees over six actor places.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, UiConstants {
	// key masks as SceneNode passes them: one bit per key
	static final int UP = 16388;
	/**
	 * Each mask joins the bits keyPressed sets, traced through keyBits: UP 16388 is bits 14 and 2
	 * (digit 2, game UP), DOWN 258 bits 8 and 1 (digit 8, game DOWN), LEFT 4112 bits 12 and 4
	 * (digit 4, game LEFT), RIGHT 1032 bits 10 and 3 (digit 6, game RIGHT), SELECT bits 18, 11 and
	 * 5 (soft key -6, digit 5, FIRE) and BACK bit 19 (soft key -7).
	 */
	static final int DOWN = 258;
	static final int LEFT = 4112;
	static final int RIGHT = 1032;
	static final int SELECT = 264224;
	static final int BACK = 524288;
	static final int PANEL = 15377486;
	/**
	 * Used as the screen id of the pop-up menu's rows in cursorIndices and touchRows, so touch()
	 * can tell its rows apart from other screens' rows.
	 */
	static final int MENU = 7;

	// key bit of the digits 0-9, then of the game actions 1-8 (UP, LEFT, -, -, RIGHT, DOWN, -, FIRE)
	static final int[] keyBits = { 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 2, 4, -1, -1, 3, 1, -1, 5 };

	/**
	 * Set when the canvas is really hidden or the game exits; it stops run's loop, and showNotify
	 * starts a fresh thread only while it is set.
	 */
	static boolean hidden = false;
	/**
	 * The thread that owns the frame loop; an older thread sees it changed and leaves its loop at
	 * the next check.
	 */
	static Thread loop = null;
	static SceneNode root = null;
	/**
	 * Kind of the root that the next tick builds once root is null; 42 is the first, and only that
	 * kind starts invisible.
	 */
	static int nextRoot = 42;
	/**
	 * pressedKeys collects key bits from the event thread; each tick moves them into keys, which
	 * handlers read through isKeyDown for that one frame.
	 */
	static int keys = 0;
	static int pressedKeys = 0;
	/**
	 * A select for this frame, from a touch or from cycleIndex; tick clears it before the next
	 * update.
	 */
	static boolean actionPressed = false;
	/**
	 * Row index hit by this frame's touch, or -1.
	 */
	static int focusIndex = -1;
	/**
	 * A pointer press waiting for the next tick; touchX -1 means none is waiting.
	 */
	static int touchX = -1;
	static int touchY = 0;
	/**
	 * Screen id that a touch-driven cursor move is meant for; dequeueTouch applies the move only
	 * on the node with that screenId.
	 */
	static int touchScreen = -1;
	/**
	 * Six ints per row (screen id, row index, x, y, width, height) for up to 32 rows, rebuilt by
	 * each paint through addTouchRow and read by the next touch.
	 */
	static int[] touchRows = new int[6 * 32];
	static int touchCount = 0;
	/**
	 * Cursor row of each screen, indexed by screen id; drawRow highlights the row whose index
	 * matches it.
	 */
	static int[] cursorIndices = new int[35];
	/**
	 * Up to eight message ids waiting to be shown, oldest first; -1 marks a free place.
	 */
	static int[] pendingSteps = { -1, -1, -1, -1, -1, -1, -1, -1 };
	static SceneNode messageNode = null;

	static String[] strings = null;
	static String dataText = null;
	/**
	 * Next loading step, 0 to 5; drawLoading scales its bar by it.
	 */
	static int loadStep = 0;
	static boolean soundOn = true;
	/**
	 * Result of the last purchase: 0 before any attempt, 1 paid, 2 not paid.
	 */
	static int payState = 0;

	static Sprite[] heroes = null;
	static int[] heroPrices = new int[8];
	static int[] itemPower = new int[32];
	/**
	 * Nine PoolNode lists, each behind a head node with key -1. Among those the code reads,
	 * lists[0] holds recruited heroes, 3 and 4 the bag and equipment, 6 the stages, 7 the quests
	 * and 8 the counts the stats panel sums.
	 */
	static PoolNode[] lists = new PoolNode[9];
	/**
	 * Hero indices of the party in order; only the first activeCount are in use, and slot 0 is the
	 * leader.
	 */
	static int[] activeSlots = new int[3];
	static int activeCount = 0;
	static Sprite currentHero = null;
	static int gold = 0;
	/**
	 * Three ints per save slot from readSlots: the leader's hero index (-1 when empty), the
	 * leader's level and gold.
	 */
	static int[] slotInfo = new int[9];
	static Image unitImage = null;
	/**
	 * Number rows of the 'e' data lines: stage, hp, attack, defence, exp and gold, as
	 * loadStageParams and endStage read them.
	 */
	static int[][] enemyData = new int[16][];
	static int enemyCount = 0;

	/**
	 * State of the pop-up menu that openMenu sets up: string id of the first entry, entry count,
	 * cursor and result.
	 */
	static int menuCode = 0;
	static int menuCount = 0;
	static int menuIndex = 0;
	static int menuResult = 0;

	/**
	 * Fills the node pools before anything obtains from them, then gives each list a head with key
	 * -1. The heads stay for the whole run: the lists are only cleared behind them, never
	 * replaced.
	 */
	GameCanvas() {
		setFullScreenMode(true);
		SceneNode.initPool();
		ScriptNode.initPool();
		PoolNode.initPool();
		for (int i = 0; i < lists.length; i++) {
			lists[i] = PoolNode.obtain();
			lists[i].key = -1;
		}
	}

	/**
	 * Frame loop of about 50 ms: update, paint synchronously, then sleep for the rest of the frame
	 * but at least 5 ms. A frame of 30 ms sleeps 20 ms, and one of 48 ms sleeps 5 ms.
	 */
	public void run() {
		Thread self = Thread.currentThread();
		loop = self;
		hidden = false;
		// Leaves when the canvas is hidden or a newer thread has taken over loop.
		while (!hidden && loop == self) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			long rest = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * static synchronized locks the class object, the same lock paint takes, so a frame is not
	 * drawn while the tree is being updated.
	 */
	static synchronized void tick() {
		// A null root means the last one was released; the next kind is built fresh at full
		// screen.
		if (null == root) {
			root = SceneNode.obtain();
			root.init(nextRoot, 0, 0, 320, 240, 42 != nextRoot);
			root.needsReset = true;
		}
		// Takes a snapshot of the keys for this frame; presses arriving during the update count
		// for the next frame.
		keys = pressedKeys;
		pressedKeys = 0;
		actionPressed = false;
		if (touchX >= 0)
			touch();
		root.update();
		// Touch results last one frame only.
		focusIndex = -1;
		SceneNode.pendingAction = -1;
	}

	/**
	 * Clears the screen and resets the touch rows that drawing registers again. Under a kind-40
	 * root it draws the battle field first, then the node tree.
	 */
	public void paint(Graphics g) {
		synchronized (GameCanvas.class) {
			g.setClip(0, 0, 320, 240);
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setFont(font);
			touchCount = 0;
			if (null != root && 40 == root.kind)
				drawField(g);
			if (null != root)
				root.paint(g);
		}
	}

	// MicroEmulator may tell a hide after the show when the game is set current again: only a real hide counts
	protected void hideNotify() {
		if (!isShown())
			hidden = true;
	}

	protected void showNotify() {
		if (hidden)
			new Thread(this).start();
	}

	// the root was hidden: it goes back to the pool, and the next tick builds nextRoot
	static void releaseCurrent() {
		root.recycle();
		root = null;
	}

	/**
	 * Only records the kind and hides the current root; a later tick builds the new root.
	 */
	static void switchRoot(int kind) {
		nextRoot = kind;
		root.hide();
	}

	// ---- input ----

	protected void keyPressed(int code) {
		// Maps a key code to one bit. Digits go through keyBits, soft keys -6 and -7 give bits 18
		// and 19 (12 - code), and other keys go through their game action, whose bit sits at
		// keyBits[9 + action]. A -1 entry drops the key.
		int bit = -1;
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			bit = keyBits[code - KEY_NUM0];
		} else if (-6 == code || -7 == code) {
			bit = 12 - code;
		} else {
			int action = getGameAction(code);
			if (action > 0 && action <= 8)
				bit = keyBits[9 + action];
		}
		if (bit >= 0) {
			pressedKeys |= 1 << bit;
			// A key press switches input back to keys, which pollCursor checks through actionType.
			SceneNode.actionType = 0;
		}
	}

	/**
	 * Only records the point. tick handles it on the next frame, so a second press before then
	 * replaces the first.
	 */
	protected void pointerPressed(int x, int y) {
		touchX = x;
		touchY = y;
	}

	static boolean isKeyDown(int mask) {
		return 0 != (keys & mask);
	}

	/**
	 * Moves the stored cursor of screenId by one on prev or next, wrapping or stopping at the
	 * ends, and reports select through actionPressed. With count 3 and cursor 0, prev gives 2 when
	 * wrap is set and 0 otherwise.
	 */
	static int cycleIndex(int screenId, int count, int prev, int next, int select, boolean wrap) {
		int index = cursorIndices[screenId];
		if (isKeyDown(prev)) {
			index = index > 0 ? index - 1 : wrap ? count - 1 : 0;
		} else if (isKeyDown(next)) {
			index = index < count - 1 ? index + 1 : wrap ? 0 : index;
		}
		// A count of 0 with wrap would give -1; the cursor is held at 0 or above.
		if (index < 0)
			index = 0;
		actionPressed = isKeyDown(select);
		cursorIndices[screenId] = index;
		return index;
	}

	/**
	 * Follows activeChild links down from the root to the screen that has the focus.
	 */
	static SceneNode activeNode() {
		SceneNode node = root;
		while (node.activeChild >= 0) {
			node = node.children[node.activeChild];
		}
		return node;
	}

	// a touch: a row under the point moves the cursor there or, when focused, selects; the corners
	// select and go back; outside the screen goes back, inside a screen without rows selects
	static void touch() {
		// The focused screen and the rows registered by the previous paint decide what the touch
		// means.
		SceneNode node = activeNode();
		int x = touchX;
		int y = touchY;
		// The touch is consumed here, so it is handled once.
		touchX = -1;
		SceneNode.pendingAction = 5;
		SceneNode.pendingValue = 1;
		node.applyPendingAction();
		SceneNode.pendingAction = -1;
		touchScreen = node.screenId;
		// Rows are scanned from the last one registered, so a row drawn over an earlier one wins.
		// A row only counts when the point is also inside the focused node's bounds.
		for (int i = touchCount - 1; i >= 0; i--) {
			int[] r = touchRows;
			int at = 6 * i;
			if (x >= r[at + 2] && y >= r[at + 3] && x < r[at + 2] + r[at + 4] && y < r[at + 3] + r[at + 5] && inside(node, x, y)) {
				focusIndex = r[at + 1];
				// Cases: a menu row selects at once, and the right corner (index 1 of screen -1)
				// counts as back. The left corner, or a row already under its screen's cursor,
				// selects. Any other row queues a cursor move for its own screen, which
				// dequeueTouch applies.
				if (MENU == r[at]) {
					menuIndex = focusIndex;
					actionPressed = true;
				} else if (-1 == r[at] && 1 == focusIndex) {
					SceneNode.pendingAction = 3;
				} else if (-1 == r[at] || cursorIndices[r[at]] == focusIndex) {
					actionPressed = true;
				} else {
					touchScreen = r[at];
					SceneNode.pendingAction = 1;
					SceneNode.pendingValue = focusIndex;
				}
				return;
			}
		}
		// No row was hit: a point outside the focused node counts as back, and a point inside one
		// without params or with mode 0 counts as select.
		if (!inside(node, x, y))
			SceneNode.pendingAction = 3;
		else if (null == node.params || 0 == node.mode)
			actionPressed = true;
	}

	/**
	 * A node without clipBounds takes every point.
	 */
	static boolean inside(SceneNode node, int x, int y) {
		int[] b = node.clipBounds;
		return null == b || x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3];
	}

	/**
	 * A screen calls this while polling its cursor. If the queued touch action is for this screen,
	 * it is applied once and transitionPending is set; either way the stored cursor is returned.
	 */
	static int dequeueTouch(SceneNode node) {
		if (SceneNode.pendingAction >= 0 && node.screenId == touchScreen) {
			node.applyPendingAction();
			SceneNode.pendingAction = -1;
			SceneNode.transitionPending = true;
		}
		return cursorIndices[node.screenId];
	}

	/**
	 * Rows past 32 in one frame are not registered and cannot be touched.
	 */
	static void addTouchRow(int screenId, int index, int x, int y, int w, int h) {
		if (touchCount < 32) {
			int at = 6 * touchCount++;
			touchRows[at] = screenId;
			touchRows[at + 1] = index;
			touchRows[at + 2] = x;
			touchRows[at + 3] = y;
			touchRows[at + 4] = w;
			touchRows[at + 5] = h;
		}
	}

	// ---- text and data ----

	static String readText(String name) {
		// Reads the whole resource in 512-byte pieces and decodes it as UTF-8. Any failure, such
		// as a missing resource, yields an empty string, so callers parse nothing.
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Null for ids out of range or without a line in the text file; text() turns that null into an
	 * empty string for drawing.
	 */
	static String getString(int id) {
		return id >= 0 && id < strings.length ? strings[id] : null;
	}

	static String text(int id) {
		String s = getString(id);
		return null == s ? "" : s;
	}

	/**
	 * Each line is an id, a space and the text: "7 Hello" stores "Hello" at 7. Lines that start
	 * with a space, or have no space before their end, are skipped, and trim drops a trailing
	 * carriage return.
	 */
	static void loadStrings() {
		String text = readText("/text.txt");
		strings = new String[1600];
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			int space = text.indexOf(' ', start);
			if (space > start && space < end)
				strings[Integer.parseInt(text.substring(start, space))] = text.substring(space + 1, end).trim();
		}
	}

	// the numbers of a data line after its tag letter
	static int[] numbers(String line) {
		// Starts at index 1 to skip the tag letter. Any non-digit ends a number, so "l 3 12 40"
		// gives {3, 12, 40} and a minus sign reads as a separator. The virtual space past the end
		// flushes the last number, and at most 24 numbers fit.
		int[] values = new int[24];
		int count = 0;
		for (int i = 1, value = -1; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ' ';
			if (c >= '0' && c <= '9') {
				value = (value < 0 ? 0 : value * 10) + c - '0';
			} else if (value >= 0) {
				values[count++] = value;
				value = -1;
			}
		}
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	/**
	 * Walks from the first record, saving next before unlinking, and recycles each node; the head
	 * itself stays.
	 */
	static void clearList(PoolNode head) {
		for (PoolNode p = head.next, next; null != p; p = next) {
			next = p.next;
			p.unlink();
			p.recycle();
		}
		head.next = null;
	}

	/**
	 * Appends at the tail, so records keep the order of the file or of the save.
	 */
	static void append(PoolNode head, int key, int value) {
		PoolNode node = PoolNode.obtain();
		node.key = key;
		node.value = value;
		head.last().insertAfter(node);
	}

	// a fresh game from the data file: heroes, party, lists, gold, item powers, enemies
	static void loadData() {
		// The item lists of the previous heroes, heads included, go back to the pool before new
		// heroes are built.
		if (null != heroes) {
			for (int i = 0; i < heroes.length; i++) {
				clearList(heroes[i].items);
				heroes[i].items.recycle();
			}
		}
		for (int i = 0; i < lists.length; i++) {
			clearList(lists[i]);
		}
		Sprite[] found = new Sprite[8];
		int count = 0;
		enemyCount = 0;
		// One data line per record; its first letter chooses the record kind, and unknown letters
		// are ignored.
		for (int start = 0, end; start < dataText.length(); start = end + 1) {
			end = dataText.indexOf('\n', start);
			if (end < 0)
				end = dataText.length();
			String line = dataText.substring(start, end).trim();
			if (line.length() == 0)
				continue;
			int[] v = numbers(line);
			switch (line.charAt(0)) {
			case 'g':
				gold = v[0];
				break;
			// The party line overwrites only as many slots as it has numbers; later slots keep
			// their old values.
			case 'p':
				activeCount = v.length;
				System.arraycopy(v, 0, activeSlots, 0, v.length);
				break;
			case 'l':
				append(lists[v[0]], v[1], v[2]);
				break;
			case 'i':
				itemPower[v[0]] = v[1];
				break;
			case 'e':
				enemyData[enemyCount++] = v;
				break;
			case 'h':
				// Numbers are hp, attack, defence, price, three skill text ids, then key and value
				// pairs of carried items. The name is string 100 plus the hero's order in the
				// file, and every skill starts at level 1.
				Sprite hero = new Sprite(unitImage, 24, 24);
				hero.name = text(100 + count);
				hero.level = 1;
				hero.hp = hero.maxHp = v[0];
				hero.attack = v[1];
				hero.defence = v[2];
				heroPrices[count] = v[3];
				hero.textIds = new int[] { v[4], v[5], v[6] };
				hero.skillLevels = new int[] { 1, 1, 1 };
				hero.items = PoolNode.obtain();
				hero.items.key = -1;
				for (int i = 7; i + 1 < v.length; i += 2) {
					append(hero.items, v[i], v[i + 1]);
				}
				found[count++] = hero;
				break;
			}
		}
		// Up to 8 heroes; the array is cut to the number found, and the leader becomes the current
		// hero.
		heroes = new Sprite[count];
		System.arraycopy(found, 0, heroes, 0, count);
		currentHero = heroes[activeSlots[0]];
	}

	/**
	 * Mode 0 adds, 1 subtracts and any other mode replaces: (10, 1, 3) gives 7, and (10, 2, 3)
	 * gives 3.
	 */
	static int applyOperation(int value, int mode, int amount) {
		switch (mode) {
		case 0:
			return value + amount;
		case 1:
			return value - amount;
		default:
			return amount;
		}
	}

	// points node.target and node.focus at the list from index from, node.mode is the rows left
	static void copyRecords(int from, SceneNode node, PoolNode head) {
		PoolNode first = head.next;
		for (int i = 0; i < from && null != first; i++) {
			first = first.next;
		}
		node.target = first;
		node.focus = first;
		node.mode = null == first ? 0 : first.count();
		node.counter = 0;
		cursorIndices[node.screenId] = 0;
	}

	// list 1 gets the heroes whose place in lists[0] matches the filter (-1 not recruited, 0 recruited)
	static void copyFilteredRecords(int from, SceneNode node, int filter) {
		clearList(lists[1]);
		for (int i = 0; i < heroes.length; i++) {
			if ((null == lists[0].findByKey(i) ? -1 : 0) == filter)
				append(lists[1], i, heroPrices[i]);
		}
		copyRecords(from, node, lists[1]);
	}

	/**
	 * The detail node shares the list's nodes rather than copying them; values are copied up to
	 * the length of the shorter array.
	 */
	static void copyNodeInfo(SceneNode list, SceneNode detail) {
		detail.target = list.target;
		detail.focus = list.focus;
		if (null != list.values && null != detail.values)
			System.arraycopy(list.values, 0, detail.values, 0, Math.min(list.values.length, detail.values.length));
	}

	// ---- saves and settings: records 1-3 are the slots, record 4 the settings ----

	static RecordStore openStore() throws Exception {
		// Opens or creates the store and pads it with empty records until ids 1 to 4 exist, so
		// each of them can be read and set.
		RecordStore store = RecordStore.openRecordStore("IMARPG5", true);
		while (store.getNumRecords() < 4) {
			store.addRecord(null, 0, 0);
		}
		return store;
	}

	/**
	 * Opens and closes the store for each read and returns null on any failure.
	 */
	static byte[] readRecord(int id) {
		try {
			RecordStore store = openStore();
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Failures are ignored.
	 */
	static void writeRecord(int id, byte[] data) {
		try {
			RecordStore store = openStore();
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Sound is on unless a stored first byte is 0, so a fresh store starts with sound on; the save
	 * slot cards are read at the same time.
	 */
	static void loadSettings() {
		byte[] data = readRecord(4);
		soundOn = null == data || 0 == data.length || 0 != data[0];
		readSlots();
	}

	static void saveSettings() {
		writeRecord(4, new byte[] { (byte) (soundOn ? 1 : 0) });
	}

	/**
	 * Writes the record count, head excluded, as a short, then the key and value ints of each
	 * record; readList reads the same layout back.
	 */
	static void writeList(DataOutputStream out, PoolNode head) throws Exception {
		out.writeShort(head.count() - 1);
		for (PoolNode p = head.next; null != p; p = p.next) {
			out.writeInt(p.key);
			out.writeInt(p.value);
		}
	}

	/**
	 * Replaces the list's records with what was written.
	 */
	static void readList(DataInputStream in, PoolNode head) throws Exception {
		clearList(head);
		for (int n = in.readShort(); n > 0; n--) {
			append(head, in.readInt(), in.readInt());
		}
	}

	// a slot starts with its card: leader, leader's level, gold
	static void saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Sprite leader = heroes[activeSlots[0]];
			// After the three ints of the card come the party count and three slots. Then each
			// hero writes six stats, three skill id and level pairs and its item list, and finally
			// the nine lists follow. loadGame reads exactly this order, and readSlots decodes only
			// the first three ints.
			int[] card = { activeSlots[0], leader.level, gold, activeCount, activeSlots[0], activeSlots[1], activeSlots[2] };
			for (int i = 0; i < card.length; i++) {
				out.writeInt(card[i]);
			}
			for (int i = 0; i < heroes.length; i++) {
				Sprite h = heroes[i];
				int[] stats = { h.level, h.exp, h.hp, h.maxHp, h.attack, h.defence };
				for (int j = 0; j < stats.length; j++) {
					out.writeInt(stats[j]);
				}
				for (int j = 0; j < 3; j++) {
					out.writeInt(h.textIds[j]);
					out.writeInt(h.skillLevels[j]);
				}
				writeList(out, h.items);
			}
			for (int i = 0; i < lists.length; i++) {
				writeList(out, lists[i]);
			}
			writeRecord(slot + 1, bytes.toByteArray());
		} catch (Exception e) {
		}
		// The slot cards are refreshed even when writing failed.
		readSlots();
	}

	/**
	 * loadData runs first so that the heroes and their item heads exist, then the saved values
	 * overwrite them; the save must hold as many heroes as the data file makes. The leader and
	 * level at the start of the card are skipped. A failure part way stops reading and leaves the
	 * values read so far in place.
	 */
	static void loadGame(int slot) {
		try {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(readRecord(slot + 1)));
			loadData();
			in.readInt();
			in.readInt();
			gold = in.readInt();
			activeCount = in.readInt();
			for (int i = 0; i < 3; i++) {
				activeSlots[i] = in.readInt();
			}
			for (int i = 0; i < heroes.length; i++) {
				Sprite h = heroes[i];
				h.level = in.readInt();
				h.exp = in.readInt();
				h.hp = in.readInt();
				h.maxHp = in.readInt();
				h.attack = in.readInt();
				h.defence = in.readInt();
				for (int j = 0; j < 3; j++) {
					h.textIds[j] = in.readInt();
					h.skillLevels[j] = in.readInt();
				}
				readList(in, h.items);
			}
			for (int i = 0; i < lists.length; i++) {
				readList(in, lists[i]);
			}
			currentHero = heroes[activeSlots[0]];
		} catch (Exception e) {
		}
	}

	/**
	 * Marks each slot empty, then decodes the first three big-endian ints of a non-empty record,
	 * the layout writeInt uses; the bytes 0, 0, 1, 44 give 300.
	 */
	static void readSlots() {
		for (int slot = 0; slot < 3; slot++) {
			slotInfo[3 * slot] = -1;
			byte[] data = readRecord(slot + 1);
			for (int i = 0; null != data && data.length > 0 && i < 3; i++) {
				slotInfo[3 * slot + i] = (data[4 * i] & 255) << 24 | (data[4 * i + 1] & 255) << 16 | (data[4 * i + 2] & 255) << 8 | data[4 * i + 3] & 255;
			}
		}
	}

	// ---- drawing helpers ----

	// wraps text into lines of at most width pixels, between words (mode 1) or anywhere (mode 0),
	// '|' breaks a line; draws lines first .. first + count - 1 when g is given; returns the line count
	static int wrap(Graphics g, String text, int x, int y, int width, int mode, int first, int count) {
		// With a font that fits five characters, "ab cd efgh" in mode 1 gives the lines "ab cd"
		// and "efgh", a count of 2.
		int lines = 0;
		int length = text.length();
		for (int start = 0; start < length; lines++) {
			int end = start;
			int fit = start;
			// Grows the line one character at a time while it still fits. In mode 1, fit moves
			// only to word ends (before a space, before a '|' or at the end); in mode 0 it moves
			// with every character.
			while (end < length && '|' != text.charAt(end) && font.substringWidth(text, start, end - start + 1) <= width) {
				end++;
				if (0 == mode || end == length || ' ' == text.charAt(end) || '|' == text.charAt(end))
					fit = end;
			}
			// A word wider than the line is cut where it stops fitting, and a single character
			// that is too wide still takes a line, so the loop always advances.
			if (fit == start)
				fit = end > start ? end : start + 1;
			// Lines outside the window are counted but not drawn, which lets measureText pass null
			// and a count of 0.
			if (null != g && lines >= first && lines < first + count)
				g.drawSubstring(text, start, Math.min(fit, length) - start, x, y + (lines - first) * fontHeight, Graphics.TOP | Graphics.LEFT);
			// The break character and the spaces after a break are skipped before the next line
			// starts.
			start = fit;
			if (start < length && '|' == text.charAt(start))
				start++;
			while (start < length && ' ' == text.charAt(start)) {
				start++;
			}
		}
		return lines;
	}

	static int measureText(String text, int width, int mode) {
		return wrap(null, text, 0, 0, width, mode, 0, 0);
	}

	/**
	 * Draws a label and an optional right-aligned value. The row under screenId's cursor gets a
	 * palette[1] bar with white text. Every row drawn is also registered for touch, so only rows
	 * drawn this frame can be touched.
	 */
	static void drawRow(Graphics g, int screenId, int index, int x, int y, int w, String label, String value) {
		g.setColor(0);
		if (cursorIndices[screenId] == index) {
			g.setColor(palette[1]);
			g.fillRect(x, y, w, rowHeight);
			g.setColor(0xFFFFFF);
		}
		g.drawString(label, x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
		if (null != value)
			g.drawString(value, x + w - 3, y + 1, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0);
		addTouchRow(screenId, index, x, y, w, rowHeight);
	}

	// rows of the strings first .. first + count - 1, one a lineGap apart
	static void drawLabels(Graphics g, int screenId, int first, int count, int x, int y, int w) {
		for (int i = 0; i < count; i++) {
			drawRow(g, screenId, i, x, y + i * lineGap, w, text(first + i), null);
		}
	}

	static void box(Graphics g, int x, int y, int w, int h) {
		g.setColor(PANEL);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void heading(Graphics g, String s, int x, int y) {
		g.setColor(0);
		g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Fills the inside in proportion to value / max, clamping negative values to 0 and drawing
	 * nothing when max is 0. Width 24 with 15 of 30 fills 23 * 15 / 30 = 11 pixels.
	 */
	static void bar(Graphics g, int x, int y, int w, int value, int max) {
		g.setColor(0);
		g.drawRect(x, y, w, 4);
		g.setColor(basicColors[2]);
		g.fillRect(x + 1, y + 1, max > 0 ? (w - 1) * Math.max(0, value) / max : 0, 3);
		g.setColor(0);
	}

	// ---- screens shared by all: message box, yes/no box, pages, corners ----

	static void showMessage(SceneNode node, int id) {
		messageNode = node;
		node.pendingCode = id;
		node.showFor(40);
	}

	/**
	 * A full queue drops the id.
	 */
	static void queueMessage(int id) {
		for (int i = 0; i < pendingSteps.length; i++) {
			if (pendingSteps[i] < 0) {
				pendingSteps[i] = id;
				return;
			}
		}
	}

	/**
	 * Takes the oldest queued id into messageNode, shifts the rest down and frees the last place;
	 * messageNode must already have been set by showMessage.
	 */
	static void applyStep() {
		messageNode.pendingCode = pendingSteps[0];
		System.arraycopy(pendingSteps, 1, pendingSteps, 0, pendingSteps.length - 1);
		pendingSteps[pendingSteps.length - 1] = -1;
		messageNode.timer = 40;
	}

	/**
	 * A -1 state, which the other screens treat as back, closes the box; select or a touch
	 * shortens its timer to 1.
	 */
	static void onConfirm(SceneNode node) {
		if (-1 == node.state)
			node.hide();
		else if (isKeyDown(SELECT | BACK) || actionPressed)
			node.timer = 1;
	}

	static void drawMessageBox(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		g.setColor(0);
		if (null != b)
			wrap(g, text(node.pendingCode), b[0] + 6, b[1] + 5, b[2] - 12, 1, 0, 4);
	}

	// opens a child screen; what it answers comes back in its counter (1 yes, 2 no)
	static SceneNode open(SceneNode parent, int index) {
		SceneNode child = parent.children[index];
		child.show();
		child.counter = 0;
		return child;
	}

	/**
	 * Sets the question text and puts the cursor on the first answer before showing the box
	 * through its parent.
	 */
	static void ask(SceneNode box, int id) {
		box.pendingCode = id;
		cursorIndices[box.screenId] = 0;
		open(box.parent, box.index);
	}

	/**
	 * Reading an answer clears it, so each answer is acted on once; 0 means no answer yet.
	 */
	static int answer(SceneNode box) {
		int result = box.counter;
		box.counter = 0;
		return result;
	}

	static void close(SceneNode node, int answer) {
		node.counter = answer;
		node.hide();
	}

	/**
	 * State 6 is a choice: cursor 0 answers 1 and cursor 1 answers 2. Back answers 2 as well.
	 */
	static void updateYesNo(SceneNode node) {
		if (6 == node.state)
			close(node, 1 + cursorIndices[node.screenId]);
		else if (-1 == node.state)
			close(node, 2);
	}

	static void drawYesNo(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		g.setColor(0);
		wrap(g, text(node.pendingCode), b[0] + 6, b[1] + 5, b[2] - 12, 1, 0, 2);
		for (int i = 0; i < 2; i++) {
			drawRow(g, node.screenId, i, b[0] + 10 + i * 75, b[1] + b[3] - node.layer - 10, 65, text(12 + i), null);
		}
	}

	/**
	 * The two corner labels also get 60-pixel touch rows on screen -1, index 0 on the left and
	 * index 1 on the right; touch() takes index 1 as back and index 0 as select.
	 */
	static void drawCorners(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		int y = b[1] + b[3] - rowHeight;
		g.setColor(0);
		g.drawString(text(14), b[0] + 3, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text(15), b[0] + b[2] - 3, y, Graphics.TOP | Graphics.RIGHT);
		addTouchRow(-1, 0, b[0], y, 60, rowHeight);
		addTouchRow(-1, 1, b[0] + b[2] - 60, y, 60, rowHeight);
	}

	// help and about: select or right turns the page on, left back, back closes
	static void turnPage(SceneNode node) {
		// A page exists when its string id, counted on from pendingCode, has text, so paging stops
		// at the first gap.
		if (-1 == node.state)
			node.hide();
		else if ((isKeyDown(RIGHT | DOWN | SELECT) || actionPressed) && null != getString(node.pendingCode + node.counter + 1))
			node.counter++;
		else if (isKeyDown(LEFT | UP) && node.counter > 0)
			node.counter--;
	}

	/**
	 * Counts pages the same way. With strings at pendingCode and the next two ids, the second page
	 * is headed 2/3.
	 */
	static void drawPage(Graphics g, SceneNode node, int title) {
		int[] b = node.clipBounds;
		int pages = 0;
		while (null != getString(node.pendingCode + pages)) {
			pages++;
		}
		heading(g, text(title) + " " + (node.counter + 1) + "/" + pages, 160, b[1] + 8);
		wrap(g, text(node.pendingCode + node.counter), b[0] + 10, b[1] + 12 + lineGap, b[2] - 20, 1, 0, 12);
	}

	static void updateHelpPages(SceneNode node) {
		turnPage(node);
	}

	static void updateAboutPages(SceneNode node) {
		turnPage(node);
	}

	static void drawHelpPages(Graphics g, SceneNode node) {
		drawPage(g, node, 4);
	}

	static void drawAboutPages(Graphics g, SceneNode node) {
		drawPage(g, node, 5);
	}

	// ---- main menu ----

	// the child each entry opens: New game, Continue, Settings, Help, About, More, Exit
	static final int[] menuChildren = { 6, 0, 1, 2, 3, 7, 5 };

	/**
	 * phase 1 opens child 4 once and resets itself. The exit question's answer is checked before
	 * any new choice, so the game ends in the frame after yes. The Exit row (6) asks the question
	 * instead of opening a child.
	 */
	static void updateMainMenu(SceneNode node) {
		if (1 == node.phase) {
			node.phase = 0;
			open(node, 4);
		} else if (1 == answer(node.children[5])) {
			hidden = true;
			// hidden stops the frame loop before the application is destroyed.
			IMARPG5.instance.destroyApp(true);
		} else if (6 == node.state) {
			if (6 == cursorIndices[0])
				ask(node.children[5], 20);
			else
				open(node, menuChildren[cursorIndices[0]]);
		}
	}

	static void drawMainMenu(Graphics g, SceneNode node) {
		box(g, 72, 16, 176, 208);
		heading(g, text(0), 160, 24);
		drawLabels(g, 0, 1, 7, 90, 30 + lineGap, 140);
	}

	// loading: one resource a frame, then the menu shows
	static void handleDownload() {
		// Strings load first, so drawLoading shows its caption from the second frame on. After
		// step 4, every call hides child 4 and shows the root, with loadStep held at 5.
		switch (loadStep) {
		case 0:
			loadStrings();
			break;
		case 1:
			dataText = readText("/data.txt");
			break;
		case 2:
			SceneNode.setTileSet(new Sprite(loadImage("/tiles.png"), 8, 8));
			break;
		case 3:
			unitImage = loadImage("/units.png");
			break;
		case 4:
			loadSettings();
			break;
		default:
			root.children[4].hide();
			root.visible = true;
			return;
		}
		loadStep++;
	}

	/**
	 * A missing or unreadable image becomes a blank 8x8 image, so loading goes on.
	 */
	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return Image.createImage(8, 8);
		}
	}

	static void drawLoading(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0xFFFFFF);
		g.drawRect(80, 150, 160, 8);
		// The bar grows by a fifth per step: step 2 fills 160 * 2 / 5 = 64 pixels.
		g.fillRect(80, 150, 160 * loadStep / 5, 8);
		g.drawString(null == strings ? "" : text(16), 160, 130, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Row 0 toggles sound and stores the setting at once; row 1 or back closes the screen.
	 */
	static void updateSound(SceneNode node) {
		if (6 == node.state && 0 == cursorIndices[28]) {
			soundOn = !soundOn;
			saveSettings();
		} else if (6 == node.state || -1 == node.state) {
			node.hide();
		}
	}

	static void drawSound(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		heading(g, text(3), 160, b[1] + 8);
		drawRow(g, 28, 0, b[0] + 10, b[1] + 12 + lineGap, b[2] - 20, text(8), text(soundOn ? 9 : 10));
		drawRow(g, 28, 1, b[0] + 10, b[1] + 12 + 2 * lineGap, b[2] - 20, text(15), null);
	}

	// purchase: billing is not rebuilt, the stand-in answers unpaid
	static void updatePurchase(SceneNode node) {
		// A nonzero counter marks a finished attempt, so the next update after the result message
		// closes the screen. Paying adds 1000 gold; the message is string 18 when paid and 19
		// otherwise.
		if (0 != node.counter) {
			node.hide();
		} else if (isKeyDown(SELECT) || actionPressed) {
			payState = Billing.pay() ? 1 : 2;
			if (1 == payState)
				gold += 1000;
			node.counter = 1;
			showMessage(node.children[0], 17 + payState);
		} else if (isKeyDown(BACK)) {
			node.hide();
		}
	}

	static void paintPurchase(Graphics g, SceneNode node) {
		heading(g, text(6), 160, 30);
		wrap(g, text(17), 90, 60, 140, 1, 0, 6);
		drawCorners(g, node);
	}

	// ---- new game, hub, party panel, system menu, saves ----

	static void resetState() {
		loadData();
		switchRoot(39);
	}

	/**
	 * Makes the leader the current hero and, under a kind-39 root, rebuilds the party rows of its
	 * first child.
	 */
	static void prepareScreen() {
		currentHero = heroes[activeSlots[0]];
		if (null != root && 39 == root.kind)
			refreshPanel(root.children[0]);
	}

	// builds the party rows of a panel 26 again after the party changed
	static void refreshPanel(SceneNode panel) {
		// init reuses the panel's bounds and visibility, so only its children change.
		int[] b = panel.clipBounds;
		panel.removeChildren();
		panel.init(26, b[0], b[1], b[2], b[3], panel.visible);
	}

	// builds a screen as the last child of the parent and shows it
	static SceneNode openScreen(SceneNode parent, int kind, int code) {
		SceneNode node = SceneNode.obtain();
		node.pendingCode = code;
		node.setOffsets(0, 1, 2, PANEL);
		node.init(kind, 72, 16, 176, 208, true);
		parent.addChild(node);
		node.show();
		return node;
	}

	// recycles the screens that the parent opened after its first count children
	static void closeScreens(SceneNode parent, int count) {
		while (parent.childCount > count) {
			parent.childCount--;
			parent.children[parent.childCount].recycle();
			parent.children[parent.childCount] = null;
		}
	}

	/**
	 * Kind opened for each hub row by cursorIndices[1]; townScreens is indexed by the town menu's
	 * result minus one.
	 */
	static final int[] hubScreens = { 34, 27, 28, 43, 44, 31 };
	static final int[] townScreens = { 33, 30, 51, 46, 29 };

	/**
	 * Screens the hub opened beyond its first two children are recycled on every update. Before
	 * that, if the third child is the kind-44 menu, its menuResult picks a town screen; a cancel
	 * (-1) or 0 opens nothing from it. Otherwise a choice opens the hub screen under the cursor
	 * with code 70, and up or down gives focus to child 0.
	 */
	static void updateHub(SceneNode node) {
		int chosen = node.childCount > 2 && 44 == node.children[2].kind ? menuResult : 0;
		closeScreens(node, 2);
		if (chosen > 0)
			openScreen(node, townScreens[chosen - 1], 0);
		else if (6 == node.state)
			openScreen(node, hubScreens[cursorIndices[1]], 70);
		else if (isKeyDown(UP | DOWN))
			open(node, 0);
	}

	/**
	 * Six tabs 51 pixels apart across the top, with gold at the bottom left.
	 */
	static void drawHub(Graphics g, SceneNode node) {
		for (int i = 0; i < 6; i++) {
			drawRow(g, 1, i, 8 + 51 * i, 9, 49, text(30 + i), null);
		}
		g.drawString(text(36) + " " + gold, 10, 230, Graphics.BOTTOM | Graphics.LEFT);
		heading(g, text(32), 160, 34);
	}

	// party panel: choosing a row makes that hero the current one
	static void updatePartyPanel(SceneNode node) {
		if (6 == node.state && cursorIndices[2] < activeCount)
			currentHero = heroes[activeSlots[cursorIndices[2]]];
		// The panel answers 1 on a choice and 2 on back, and gives up the focus.
		if (6 == node.state || -1 == node.state) {
			node.counter = 6 == node.state ? 1 : 2;
			node.deactivate();
		}
	}

	/**
	 * Rows are 42 pixels high; empty party places get a label and a touch row. The cursor frame
	 * shows while the panel has its parent's focus or sits in a kind-28 screen.
	 */
	static void drawPartyPanel(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		g.setColor(0);
		for (int i = activeCount; i < 3; i++) {
			g.drawString(text(50), b[0] + 3, b[1] + 2 + 42 * i, Graphics.TOP | Graphics.LEFT);
			addTouchRow(2, i, b[0], b[1] + 42 * i, b[2], 42);
		}
		if (node.parent.activeChild == node.index || 28 == node.parent.kind)
			g.drawRect(b[0], b[1] + 42 * cursorIndices[2], b[2] - 1, 41);
	}

	/**
	 * values[0] is the hero index; "> " marks the current hero, and the hp bar is scaled to max
	 * hp.
	 */
	static void drawMenuPanel(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		Sprite hero = heroes[node.values[0]];
		drawRow(g, 2, node.index, b[0], b[1] + 2, b[2], (hero == currentHero ? "> " : "") + hero.name, text(38) + " " + hero.level);
		g.drawString(text(37) + " " + hero.hp + "/" + hero.maxHp, b[0] + 3, b[1] + 4 + rowHeight, Graphics.TOP | Graphics.LEFT);
		bar(g, b[0] + 82, b[1] + 8 + rowHeight, b[2] - 88, hero.hp, hero.maxHp);
	}

	// system menu: Save, Settings, Help, To title, Back
	static void updateMenu(SceneNode node) {
		// The To title answer is handled before new input. Rows 0 to 2 open the child with the
		// same index, row 3 asks the question, and row 4 or back closes the menu.
		if (1 == answer(node.children[3])) {
			switchRoot(42);
		} else if (6 == node.state && cursorIndices[8] < 3) {
			open(node, cursorIndices[8]);
		} else if (6 == node.state && 3 == cursorIndices[8]) {
			ask(node.children[3], 45);
		} else if (6 == node.state || -1 == node.state) {
			node.hide();
		}
	}

	static void drawSelector(Graphics g, SceneNode node) {
		box(g, 72, 16, 176, 208);
		heading(g, text(35), 160, 24);
		drawLabels(g, 8, 40, 5, 90, 30 + lineGap, 140);
	}

	// save slots: 16 loads, 17 saves
	static void updateSaveSlots(SceneNode node) {
		// A slot is empty when its card's first int is -1. Loading an empty slot shows message 48,
		// and loading a filled one replaces the game and goes to root 39. Saving into an empty
		// slot writes at once; saving into a filled one waits for yes to question 46.
		int slot = cursorIndices[14];
		boolean empty = slotInfo[3 * slot] < 0;
		if (1 == answer(node.children[3])) {
			saveGame(slot);
			showMessage(node.children[4], 47);
		} else if (6 == node.state && 16 == node.kind && empty) {
			showMessage(node.children[4], 48);
		} else if (6 == node.state && 16 == node.kind) {
			loadGame(slot);
			switchRoot(39);
		} else if (6 == node.state && empty) {
			saveGame(slot);
			showMessage(node.children[4], 47);
		} else if (6 == node.state) {
			ask(node.children[3], 46);
		} else if (-1 == node.state) {
			node.hide();
		}
	}

	static void drawSaveSlots(Graphics g, SceneNode node) {
		g.setClip(0, 0, 320, 240);
		box(g, 72, 16, 176, 30);
		heading(g, text(16 == node.kind ? 2 : 40), 160, 24);
	}

	/**
	 * The card's hero index names the leader through string 100 plus that index, as loadData names
	 * heroes. The whole card is one touch row of screen 14.
	 */
	static void drawSaveSlot(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		int at = 3 * node.index;
		g.setColor(0);
		if (cursorIndices[14] == node.index)
			g.drawRect(b[0] + 4, b[1] + 3, b[2] - 9, b[3] - 7);
		g.drawString(text(51) + " " + (node.index + 1), b[0] + 8, b[1] + 6, Graphics.TOP | Graphics.LEFT);
		if (slotInfo[at] < 0) {
			g.drawString(text(50), b[0] + 8, b[1] + 6 + fontHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(text(100 + slotInfo[at]) + "  " + text(38) + " " + slotInfo[at + 1], b[0] + 8, b[1] + 6 + fontHeight, Graphics.TOP | Graphics.LEFT);
			g.drawString(text(36) + " " + slotInfo[at + 2], b[0] + b[2] - 8, b[1] + 6, Graphics.TOP | Graphics.RIGHT);
		}
		addTouchRow(14, node.index, b[0], b[1], b[2], b[3]);
	}

	// ---- lists, text boxes, prices ----

	static void scrollList(SceneNode node) {
		// Keeps the cursor inside a window of node.phase rows that starts at row node.counter,
		// moving node.target (the first visible record) one record at a time. With 4 rows shown
		// from 0 and the cursor at 5, the first row becomes 5 - 4 + 1 = 2 and target moves two
		// records; focus is then the record three after target.
		int cursor = cursorIndices[node.screenId];
		int first = cursor < node.counter ? cursor : cursor >= node.counter + node.phase ? cursor - node.phase + 1 : node.counter;
		for (; null != node.target && node.counter < first; node.counter++) {
			node.target = node.target.next;
		}
		for (; null != node.target && node.counter > first; node.counter--) {
			node.target = node.target.prev;
		}
		node.counter = first;
		if (null != node.target)
			node.focus = node.target.nodeAt(cursor - first);
	}

	// the visible rows of a list: names from base + key; values shown by kind
	// (0 none, 1 count, 2 price, 3 level, 4 the hero's level)
	static void drawListRows(Graphics g, SceneNode list, int x, int y, int w, int base, int kind) {
		PoolNode p = list.target;
		g.setColor(0);
		if (null == p)
			g.drawString(text(50), x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < list.phase && null != p; i++, p = p.next) {
			// Row indices count on from the list's first visible row, so they match the absolute
			// cursor. Kind 3 shows counts for keys below 10, the bag items, and levels for other
			// keys.
			String[] values = { null, "x" + p.value, p.value + " G", p.key < 10 ? "x" + p.value : text(38) + " " + p.value, null };
			if (4 == kind)
				values[4] = text(38) + " " + heroes[p.key].level;
			drawRow(g, list.screenId, list.counter + i, x, y + i * rowHeight, w, text(base + p.key), values[kind]);
		}
	}

	// text ranges of a text box by its values[0]: 0, 1, 5 item text, 2 skill (and hero) text, 7 quest
	static final int[] textBase = { 875, 875, 472, 0, 0, 875, 0, 1296 };

	static String boxText(SceneNode box) {
		return text(textBase[box.values[0]] + box.values[1]);
	}

	// hands a key to a text box, which then shows that text from its first line
	static void showText(SceneNode box, int range, int key) {
		// The text is measured only when range or key changes, and its line count goes into the
		// box's layer for scrolling; kind 36 breaks lines anywhere.
		if (box.values[1] != key || box.values[0] != range) {
			box.values[0] = range;
			box.values[1] = key;
			box.setLayer(measureText(boxText(box), box.clipBounds[2] - 10, 36 == box.kind ? 0 : 1));
		}
	}

	// long text scrolls a line every 30 frames, then starts again
	static void scrollText(SceneNode box) {
		// With 7 lines and 3 visible, the first shown line goes 0, 1, 2, 3, 4 and then back to 0.
		int lines = visibleLines(box);
		if (0 == ++box.animTick % 30)
			box.stepCount = box.stepCount + lines < box.layer ? box.stepCount + 1 : 0;
	}

	static void drawText(Graphics g, SceneNode box) {
		int[] b = box.clipBounds;
		g.setColor(0);
		// A negative key shows nothing.
		if (box.values[1] >= 0)
			wrap(g, boxText(box), b[0] + 5, b[1] + 3, b[2] - 10, 36 == box.kind ? 0 : 1, box.stepCount, visibleLines(box));
	}

	static int visibleLines(SceneNode box) {
		// Lines that fit in the box height less 6 pixels, at least one.
		return Math.max(1, (box.clipBounds[3] - 6) / fontHeight);
	}

	static void updateTextBox(SceneNode node) {
		scrollText(node);
	}

	static void updateTextLine(SceneNode node) {
		scrollText(node);
	}

	static void drawTextBox(Graphics g, SceneNode node) {
		drawText(g, node);
	}

	static void drawTextLine(Graphics g, SceneNode node) {
		drawText(g, node);
	}

	/**
	 * A player short of gold gets message 52 and is charged nothing: 30 gold against a price of 50
	 * fails, while 50 against 50 leaves 0.
	 */
	static boolean pay(SceneNode message, int price) {
		if (gold < price) {
			showMessage(message, 52);
			return false;
		}
		gold -= price;
		return true;
	}

	// price prompt: values[0] is the price; it answers 1 when paid
	static void updatePricePrompt(SceneNode node) {
		// A failed payment neither closes the prompt nor answers.
		if (6 == node.state && pay(node.children[1], node.values[0]))
			close(node, 1);
		else if (-1 == node.state)
			close(node, 2);
	}

	/**
	 * The bar compares gold with the larger of gold and price, so it is full when gold covers the
	 * price; 30 against 50 fills three fifths.
	 */
	static void drawPriceBar(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		heading(g, text(65) + " " + node.values[0] + " G", 160, b[1] + 10);
		g.drawString(text(36) + " " + gold, 160, b[1] + 10 + lineGap, Graphics.TOP | Graphics.HCENTER);
		bar(g, b[0] + 20, b[1] + 14 + 2 * lineGap, b[2] - 40, gold, Math.max(gold, node.values[0]));
		wrap(g, text(86), b[0] + 10, b[1] + 20 + 3 * lineGap, b[2] - 20, 1, 0, 3);
	}

	/**
	 * The clip is reset to the whole screen, so earlier clipping cannot cut the box.
	 */
	static void fullBox(Graphics g, int title) {
		g.setClip(0, 0, 320, 240);
		box(g, 72, 16, 176, 208);
		heading(g, text(title), 160, 24);
	}

	// ---- status: stats, skills, skill upgrade ----

	static void updateTroop(SceneNode node) {
		// cursorIndices[3] picks the party hero and cursorIndices[4] the skill, whose text follows
		// the cursor. Answers of the actions box (child 5) come first: 1 prices an upgrade at 100
		// times the skill level and opens the price prompt, and 2 moves the skill into the first
		// place. A paid prompt then raises the level.
		Sprite hero = heroes[activeSlots[cursorIndices[3]]];
		int skill = cursorIndices[4];
		currentHero = hero;
		showText(node.children[2], 2, hero.textIds[skill]);
		int action = answer(node.children[5]);
		if (1 == action) {
			node.children[4].values[0] = 100 * hero.skillLevels[skill];
			open(node, 4);
		} else if (2 == action) {
			// Ids and levels are swapped together so each level stays with its skill; skill()
			// reads only index 0.
			int[][] swap = { hero.textIds, hero.skillLevels };
			for (int i = 0; i < 2; i++) {
				int first = swap[i][0];
				swap[i][0] = swap[i][skill];
				swap[i][skill] = first;
			}
		} else if (1 == answer(node.children[4])) {
			hero.skillLevels[skill]++;
			showMessage(node.children[6], 53);
		} else if (6 == node.state) {
			open(node, 5);
		} else if (-1 == node.state) {
			node.hide();
		}
	}

	/**
	 * Gives the stats screen the party size as its mode and the index of the hero under the party
	 * cursor.
	 */
	static void updateHeroStats(SceneNode node) {
		node.mode = activeCount;
		node.values[1] = activeSlots[cursorIndices[3]];
	}

	/**
	 * Six facts in two columns 80 pixels apart, three lines deep; the attack shown includes gear.
	 */
	static void drawStatRows(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		Sprite h = heroes[node.values[1]];
		g.setColor(0);
		String[] rows = { "< " + h.name + " >", text(38) + " " + h.level, text(37) + " " + h.hp + "/" + h.maxHp, text(68) + " " + h.exp,
				text(66) + " " + attackOf(h), text(67) + " " + h.defence };
		for (int i = 0; i < 6; i++) {
			g.drawString(rows[i], b[0] + 5 + i % 2 * 80, b[1] + 4 + i / 2 * fontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void drawSkillGrid(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		Sprite h = heroes[activeSlots[cursorIndices[3]]];
		for (int i = 0; i < 3; i++) {
			drawRow(g, 4, i, b[0], b[1] + 4 + i * rowHeight, b[2], text(200 + h.textIds[i]), text(38) + " " + h.skillLevels[i]);
		}
	}

	// skill actions: Upgrade, Use in battle, Cancel
	static void updateSkillActions(SceneNode node) {
		// Answers 1 to upgrade, 2 to use in battle and 3 to cancel. The list state is cleared
		// every frame, so one choice is handled once.
		SceneNode list = node.children[0];
		if (6 == list.state)
			close(node, 1 + cursorIndices[5]);
		else if (-1 == list.state)
			close(node, 3);
		list.state = 0;
	}

	static void drawSkillActions(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		drawLabels(g, 5, 54, 3, b[0] + 5, b[1] + 8, b[2] - 10);
	}

	// ---- gear: a party hero's items, upgraded for gold ----

	static void updateItemSelection(SceneNode node) {
		// roster.values[0] holds the chosen party row. When the cursor of screen 24 differs from
		// it, the item list is refilled from that hero's items as screen 23; while the roster has
		// a focused child, the cursor follows the stored row instead.
		SceneNode roster = node.children[0];
		SceneNode list = roster.children[0];
		if (roster.activeChild >= 0) {
			cursorIndices[24] = roster.values[0];
		} else if (roster.values[0] != cursorIndices[24]) {
			roster.values[0] = cursorIndices[24];
			list.screenId = 23;
			copyRecords(0, list, heroes[activeSlots[roster.values[0]]].items);
		} else if (-1 == node.state) {
			node.hide();
			return;
		}
		currentHero = heroes[activeSlots[roster.values[0]]];
		roster.update();
	}

	/**
	 * The text box follows the focused item; a choice passes the item's key to the upgrade screen
	 * (child 1).
	 */
	static void updateGearList(SceneNode node) {
		SceneNode list = node.children[0];
		if (null != list.focus)
			showText(node.children[3], 0, list.focus.key);
		if (6 == list.state && null != list.focus) {
			node.children[1].values[0] = list.focus.key;
			open(node, 1);
		}
		list.state = 0;
	}

	static void drawGearList(Graphics g, SceneNode node) {
		fullBox(g, 74);
		g.drawString("< " + currentHero.name + " >", 160, 26 + fontHeight, Graphics.TOP | Graphics.HCENTER);
		drawListRows(g, node.children[0], 83, 56, 154, 791, 3);
	}

	/**
	 * The price is 50 times the item's current value, so a value of 3 costs 150. A paid upgrade
	 * updates the entry through addOrUpdate and shows message 53.
	 */
	static void updateGearUpgrade(SceneNode node) {
		PoolNode item = currentHero.items.findByKey(node.values[0]);
		if (6 == node.state && pay(node.children[0], 50 * item.value)) {
			PoolNode.addOrUpdate(currentHero.items, item.key, 0, 1, 0);
			showMessage(node.children[0], 53);
		} else if (-1 == node.state) {
			node.hide();
		}
	}

	/**
	 * Shows the value rising by one and the same price, 50 times the value, that updateGearUpgrade
	 * charges.
	 */
	static void drawCostPanel(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		PoolNode item = currentHero.items.findByKey(node.values[0]);
		heading(g, text(791 + item.key), 160, b[1] + 8);
		g.drawString(text(38) + " " + item.value + " > " + (item.value + 1), b[0] + 10, b[1] + 8 + lineGap, Graphics.TOP | Graphics.LEFT);
		g.drawString(text(65) + " " + 50 * item.value + " G   " + text(36) + " " + gold, b[0] + 10, b[1] + 8 + 2 * lineGap, Graphics.TOP | Graphics.LEFT);
		wrap(g, text(86), b[0] + 10, b[1] + 8 + 3 * lineGap, b[2] - 20, 1, 0, 3);
	}

	// attack with the levels of the gear a hero carries
	static int attackOf(Sprite hero) {
		int attack = hero.attack;
		for (PoolNode p = null == hero.items ? null : hero.items.next; null != p; p = p.next) {
			// Only keys of 10 and over, the equipment, count, as power times level: attack 10 with
			// key 12 at power 3 and level 2 gives 16.
			attack += itemPower[p.key] * (p.key >= 10 ? p.value : 0);
		}
		return attack;
	}

	// ---- party formation and recruiting ----

	static void updateFormation(SceneNode node) {
		// cursorIndices[6] is the slot being changed and is mirrored to the party panel's cursor
		// (2); an empty slot shows no text. A choice fills the first child's list with the
		// recruited heroes and opens it, hiding the panel meanwhile.
		int slot = cursorIndices[6];
		node.children[0].visible = false;
		node.children[2].visible = true;
		cursorIndices[2] = slot;
		showText(node.children[1], 2, slot < activeCount ? 40 + activeSlots[slot] : -1);
		if (6 == node.state) {
			copyRecords(0, node.children[0].children[0], lists[0]);
			node.children[2].visible = false;
			open(node, 0);
		} else if (-1 == node.state) {
			node.hide();
		}
	}

	// a recruited hero goes into the chosen slot: out again when it is there, swapped when elsewhere
	static void placeHero(SceneNode message, int slot, int hero) {
		// With the party {3, 5, 1}, hero 5 chosen for slot 1 is removed, giving {3, 1} and a count
		// of 2. Hero 1 chosen for slot 0 swaps places, giving {1, 5, 3}. A hero already in the
		// party chosen for an empty slot changes nothing, and the last hero left cannot be removed
		// (message 57).
		int at = -1;
		for (int i = 0; i < activeCount; i++) {
			if (activeSlots[i] == hero)
				at = i;
		}
		if (at == slot && 1 == activeCount) {
			showMessage(message, 57);
		} else if (at == slot) {
			System.arraycopy(activeSlots, slot + 1, activeSlots, slot, 2 - slot);
			activeCount--;
		} else if (slot < activeCount) {
			if (at >= 0)
				activeSlots[at] = activeSlots[slot];
			activeSlots[slot] = hero;
		} else if (at < 0) {
			activeSlots[activeCount++] = hero;
		}
	}

	/**
	 * A choice answers 1, places the hero in the slot the formation cursor names, and rebuilds the
	 * formation's party panel and the hub panel.
	 */
	static void updateRecruitedList(SceneNode node) {
		SceneNode list = node.children[0];
		if (null != list.focus)
			showText(node.subItems[1], 2, 40 + list.focus.key);
		if (6 == list.state && null != list.focus) {
			SceneNode trade = node.parent;
			close(node, 1);
			placeHero(trade.children[3], cursorIndices[6], list.focus.key);
			refreshPanel(trade.children[2]);
			prepareScreen();
		} else if (-1 == list.state) {
			close(node, 2);
		}
		list.state = 0;
	}

	static void drawTeamPanel(Graphics g, SceneNode node) {
		fullBox(g, 77);
		drawListRows(g, node.children[0], 83, 52, 154, 100, 4);
	}

	/**
	 * A paid price prompt adds the focused hero to lists[0], shows message 58 with 78 queued after
	 * it, and reloads the list with the heroes not yet recruited. A choice sets the prompt's price
	 * to the hero's price.
	 */
	static void updateRecruitMenu(SceneNode node) {
		SceneNode list = node.children[0].children[0];
		if (1 == answer(node.children[2])) {
			PoolNode.addOrUpdate(lists[0], list.focus.key, 0, 1, 0);
			showMessage(node.children[3], 58);
			queueMessage(78);
			copyFilteredRecords(0, list, -1);
		} else if (6 == node.state && null != list.focus) {
			node.children[2].values[0] = list.focus.value;
			open(node, 2);
		} else if (-1 == node.state) {
			node.hide();
		} else {
			node.children[0].update();
		}
	}

	static void updateRecruitList(SceneNode node) {
		SceneNode list = node.children[0];
		if (null != list.focus)
			showText(node.subItems[1], 2, 40 + list.focus.key);
	}

	static void drawRecruitList(Graphics g, SceneNode node) {
		fullBox(g, 71);
		drawListRows(g, node.children[0], 83, 52, 154, 100, 2);
	}

	// ---- items: bag and equipment tabs, use on or give to a party hero ----

	static void updateItems(SceneNode node) {
		// cursorIndices[18] is the tab, 0 for the bag and 1 for equipment, and only its page is
		// visible. States 4 and 5 reload that page's list from lists[3 + tab]. A choice opens the
		// use panel with one row per party hero.
		int tab = cursorIndices[18];
		SceneNode page = node.children[tab];
		SceneNode list = page.children[0];
		node.children[0].visible = 0 == tab;
		node.children[1].visible = 1 == tab;
		if (4 == node.state || 5 == node.state)
			copyRecords(0, list, lists[3 + tab]);
		page.update();
		if (null != list.focus)
			showText(node.children[2], tab, list.focus.key);
		if (6 == node.state && null != list.focus) {
			node.children[3].mode = activeCount;
			open(node, 3);
		} else if (-1 == node.state) {
			node.hide();
		}
	}

	/**
	 * Reloads when the list's record count no longer matches its source, such as after an item has
	 * run out.
	 */
	static void syncList(SceneNode page, PoolNode head) {
		SceneNode list = page.children[0];
		if (list.mode != head.count() - 1)
			copyRecords(0, list, head);
	}

	static void updateBagTab(SceneNode node) {
		syncList(node, lists[3]);
	}

	static void updateEquipmentTab(SceneNode node) {
		syncList(node, lists[4]);
	}

	static void drawTabs(Graphics g, SceneNode node) {
		heading(g, text(33), 160, 24);
		for (int i = 0; i < 2; i++) {
			drawRow(g, 18, i, 90 + 72 * i, 26 + fontHeight, 68, text(75 + i), null);
		}
	}

	static void drawItemList(Graphics g, SceneNode node) {
		drawListRows(g, node.children[0], 83, 79, 155, 791, 1);
	}

	static void drawEquipmentTab(Graphics g, SceneNode node) {
		drawItemList(g, node);
	}

	// use a bag item on (it heals) or give an equipment item to the party hero at the cursor
	static void updateItemUse(SceneNode node) {
		SceneNode items = node.parent;
		int tab = cursorIndices[18];
		PoolNode item = items.children[tab].children[0].focus;
		if (6 == node.state) {
			// cursorIndices[25] is the party row. A bag item heals by its power up to max hp, and
			// an equipment item goes into the hero's items. In both cases the source list is
			// updated with mode 1, then message 59 or 60 shows.
			Sprite hero = heroes[activeSlots[cursorIndices[25]]];
			currentHero = hero;
			if (0 == tab)
				hero.hp = Math.min(hero.maxHp, hero.hp + itemPower[item.key]);
			else
				PoolNode.addOrUpdate(hero.items, item.key, 0, 1, 0);
			PoolNode.addOrUpdate(lists[3 + tab], item.key, 1, 1, 0);
			node.hide();
			showMessage(items.children[4], 59 + tab);
		} else if (-1 == node.state) {
			node.hide();
		}
	}

	static void drawItemUse(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		g.setColor(0);
		g.drawString(text(83 + cursorIndices[18]), b[0] + 8, b[1] + 6, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < activeCount; i++) {
			drawRow(g, 25, i, b[0] + 5, b[1] + 8 + (i + 1) * rowHeight, b[2] - 10, heroes[activeSlots[i]].name, null);
		}
	}

	// ---- town: pop-up menu, shop, quests, records ----

	static void openMenu(int code, int first, int count, int sel, int flags) {
		// menuCode is the string id of the first entry; a negative sel starts the cursor at 0, and
		// the result is cleared.
		menuCode = code + first;
		menuCount = count;
		menuIndex = sel < 0 ? 0 : sel;
		menuResult = 0;
	}

	// menuResult: the chosen entry + 1, or -1 when cancelled
	static void handleMenuKey(int index) {
		// Up and down wrap: with 5 entries, up from 0 gives (0 + 4) % 5 = 4.
		if (isKeyDown(UP))
			menuIndex = (index + menuCount - 1) % menuCount;
		else if (isKeyDown(DOWN))
			menuIndex = (index + 1) % menuCount;
		else if (isKeyDown(SELECT) || actionPressed)
			menuResult = index + 1;
		else if (isKeyDown(BACK))
			menuResult = -1;
	}

	/**
	 * Copies the index into the MENU cursor, so drawRow highlights that entry and registers the
	 * rows under MENU for touch().
	 */
	static void drawMenu(Graphics g, int index) {
		cursorIndices[MENU] = index;
		heading(g, text(34), 160, 24);
		drawLabels(g, MENU, menuCode, menuCount, 90, 30 + lineGap, 140);
	}

	/**
	 * The price is the record's value; keys below 10 go to the bag and others to the equipment
	 * list. A failed payment shows its own message instead of 61.
	 */
	static void updateShop(SceneNode node) {
		SceneNode list = node.children[0];
		PoolNode item = list.focus;
		showText(node.children[1], 5, item.key);
		if (6 == list.state && pay(node.children[2], item.value)) {
			PoolNode.addOrUpdate(item.key < 10 ? lists[3] : lists[4], item.key, 0, 1, 0);
			showMessage(node.children[2], 61);
		} else if (-1 == list.state) {
			node.hide();
		}
		list.state = 0;
	}

	static void drawShop(Graphics g, SceneNode node) {
		heading(g, text(70) + "   " + text(36) + " " + gold, 160, 24);
		drawListRows(g, node.children[0], 83, 30 + fontHeight, 154, 791, 2);
	}

	/**
	 * A quest's value is a stage key; the quest counts as done once that stage's record in
	 * lists[6] has a value over 1.
	 */
	static boolean questDone(PoolNode quest) {
		PoolNode stage = lists[6].findByKey(quest.value);
		return null != stage && stage.value > 1;
	}

	static void updateQuests(SceneNode node) {
		// nodeAt(cursor + 1) steps past the head to the quest under the cursor; mode tells the
		// list how many quests there are.
		PoolNode quest = lists[7].nodeAt(cursorIndices[27] + 1);
		node.mode = lists[7].count() - 1;
		showText(node.children[1], 7, quest.key);
		if (6 == node.state)
			showMessage(node.children[2], questDone(quest) ? 62 : 63);
		else if (-1 == node.state)
			node.hide();
	}

	static void paintQuests(Graphics g, SceneNode node) {
		heading(g, text(72), 160, 24);
		int i = 0;
		for (PoolNode p = lists[7].next; null != p; p = p.next) {
			// The i++ in the y argument runs before the label is built, so rows are indexed from 0
			// but numbered from 1 on screen.
			drawRow(g, 27, i, 83, 30 + fontHeight + i++ * rowHeight, 154, text(64) + " " + i, text(questDone(p) ? 62 : 63));
		}
	}

	/**
	 * The record buttons answer 1 for Totals, which opens the stats panel (child 3).
	 */
	static void updateRecords(SceneNode node) {
		if (1 == answer(node.children[4]))
			open(node, 3);
		else if (6 == node.state)
			open(node, 4);
		else if (-1 == node.state)
			node.hide();
	}

	static void paintRecords(Graphics g, SceneNode node) {
		heading(g, text(73), 160, 24);
	}

	static void drawRecords(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		drawListRows(g, node, b[0], b[1] + 3, b[2], 1307, 1);
	}

	// the record card follows the list's focus and scrolls its text
	static void updateRecordCard(SceneNode node) {
		PoolNode before = node.focus;
		copyNodeInfo(node.parent.children[0], node);
		// The text is measured again only when the focus moves to another record.
		if (null != node.focus && before != node.focus)
			node.setLayer(measureText(text(1334 + node.focus.key), node.clipBounds[2] - 10, 1));
		scrollText(node);
	}

	static void paintRecordCard(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		g.setColor(0);
		if (null != node.focus) {
			g.drawString(text(1307 + node.focus.key) + ": " + node.focus.value, b[0] + 5, b[1] + 3, Graphics.TOP | Graphics.LEFT);
			// One line fewer is shown, because the heading takes the first.
			wrap(g, text(1334 + node.focus.key), b[0] + 5, b[1] + 3 + fontHeight, b[2] - 10, 1, node.stepCount, (b[3] - 6) / fontHeight - 1);
		}
	}

	static void closeNode(SceneNode node) {
		if (-1 == node.state || isKeyDown(SELECT) || actionPressed)
			node.hide();
	}

	/**
	 * Totals are the records in lists[8], the sum of their values, the stages with a value over 1,
	 * the quests done, and gold.
	 */
	static void paintStats(Graphics g, SceneNode node) {
		int[] totals = { lists[8].count() - 1, 0, 0, 0, gold };
		for (PoolNode p = lists[8].next; null != p; p = p.next) {
			totals[1] += p.value;
		}
		for (PoolNode p = lists[6].next; null != p; p = p.next) {
			totals[2] += p.value > 1 ? 1 : 0;
		}
		for (PoolNode p = lists[7].next; null != p; p = p.next) {
			totals[3] += questDone(p) ? 1 : 0;
		}
		heading(g, text(79), 160, 24);
		for (int i = 0; i < 5; i++) {
			drawRow(g, 26, -1, 80, 30 + lineGap * (i + 1), 160, text(87 + i), "" + totals[i]);
		}
	}

	// record buttons: Totals, Close
	static void bindSelected(SceneNode node) {
		// Left and right wrap over the two buttons; select answers 1 or 2 by the cursor, and back
		// answers 2.
		cycleIndex(26, 2, LEFT, RIGHT, SELECT, true);
		if (actionPressed)
			close(node, 1 + cursorIndices[26]);
		else if (isKeyDown(BACK))
			close(node, 2);
	}

	static void paintRecordButtons(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		for (int i = 0; i < 2; i++) {
			drawRow(g, 26, i, b[0] + 8 + 76 * i, b[1] + 10, 68, text(79 + i), null);
		}
	}

	// ---- battle: stage list, the battle root, its script steps and panels ----

	static final int RETURN = 1;
	/**
	 * Values given to step 2: RETURN builds the way back, and any other value, such as HITS,
	 * builds the hits or heals.
	 */
	static final int HITS = 2;
	// the screens the battle root shows in turn: before the fight, the fight (-1), after it
	static final int[] battleScreens = { 63, 62, 54, 10, 11, 12, -1, 9, 13, 14, 58 };

	/**
	 * Places 0 to 2 hold the party and 3 to 5 the stage's enemies; empty places are null.
	 */
	static Sprite[] actors = new Sprite[6];
	static int stage = 0;
	/**
	 * script is the battle's whole step tree; command is the one action being played, which
	 * nextTurn runs until it is done.
	 */
	static ScriptNode script = null;
	static ScriptNode command = null;
	/**
	 * Place of the actor whose turn it is, cycling from 0 to 5.
	 */
	static int turn = 0;
	static int countdown = 0;
	static boolean fled = false;
	static boolean won = false;
	static int rewardExp = 0;
	static int rewardGold = 0;
	/**
	 * One bit per party place that gained a level in the last battle.
	 */
	static int leveled = 0;
	/**
	 * 0 to 4, from the party's remaining hp; drawRankInfo turns it into a letter.
	 */
	static int rank = 0;

	/**
	 * Keys drive the cursor while actionType is 0; otherwise a queued touch for this screen does.
	 */
	static int pollCursor(SceneNode node, int count, int prev, int next) {
		return 0 == SceneNode.actionType ? cycleIndex(node.screenId, count, prev, next, SELECT, false) : dequeueTouch(node);
	}

	/**
	 * Back comes from a key, from SceneNode's flag, or from a touch (action 3).
	 */
	static boolean backPressed() {
		return isKeyDown(BACK) || SceneNode.backRequested || 3 == SceneNode.pendingAction;
	}

	/**
	 * mode is the row count; the chosen row's stage key becomes stage, and the battle root (40)
	 * replaces this one.
	 */
	static void updateStageList(SceneNode node) {
		int cursor = pollCursor(node, node.mode, UP, DOWN);
		if (actionPressed) {
			stage = lists[6].nodeAt(cursor + 1).key;
			switchRoot(40);
		} else if (backPressed()) {
			node.hide();
		}
	}

	static void drawStageList(Graphics g, SceneNode node) {
		heading(g, text(30), 160, 24);
		int i = 0;
		for (PoolNode p = lists[6].next; null != p; p = p.next) {
			// The right-hand label is string 62 for a stage whose value is over 1, the same test
			// questDone uses, and string 127 otherwise.
			drawRow(g, 12, i, 83, 30 + fontHeight + i++ * rowHeight, 154, text(110 + p.key), text(p.value > 1 ? 62 : 127));
		}
	}

	/**
	 * True while any actor of the side starting at place first still stands.
	 */
	static boolean up(int first) {
		for (int i = first; i < first + 3; i++) {
			if (null != actors[i] && actors[i].hp > 0)
				return true;
		}
		return false;
	}

	/**
	 * Heroes stand at x 250 and enemies at x 50; rows are 55 pixels apart from y 40, so place 4 is
	 * at (50, 95).
	 */
	static int homeX(int i) {
		return i < 3 ? 250 : 50;
	}

	static int homeY(int i) {
		return 40 + i % 3 * 55;
	}

	static SceneNode openAt(SceneNode parent, int kind, int x, int y, int w, int h) {
		SceneNode node = SceneNode.obtain();
		node.setOffsets(0, 1, 2, PANEL);
		node.init(kind, x, y, w, h, true);
		parent.addChild(node);
		node.show();
		return node;
	}

	/**
	 * Each call first recycles what it opened after child 0. The first call, with no children,
	 * adds a hidden banner as child 0, restarts the phase and sets up the battle. phase then walks
	 * battleScreens: -1 runs the fight until its script ends, and 0 past the end returns to root
	 * 39. Other kinds open one screen each; kinds from 13 on show only after a win, 14 only if
	 * someone leveled, and 62 gets the text code 130 + 3 * stage.
	 */
	static void handleInput(SceneNode node) {
		closeScreens(node, 1);
		if (0 == node.childCount) {
			node.setOffsets(-1, -1, -1, -1);
			openAt(node, 53, 90, boxX, 140, boxHeight).deactivate();
			node.children[0].visible = false;
			node.phase = 0;
			startBattle();
		}
		int kind = node.phase < battleScreens.length ? battleScreens[node.phase] : 0;
		if (-1 == kind) {
			runBattle(node);
			return;
		}
		node.phase++;
		if (0 == kind)
			switchRoot(39);
		else if ((won || kind < 13) && (14 != kind || 0 != leveled))
			openScreen(node, kind, 62 == kind ? 130 + 3 * stage : 0);
	}

	/**
	 * Fills the places, clears the flags and builds the script. Step 11 is the root; under it, a
	 * step 1 with no actor holds the countdown (12) and the fight (13), followed by step 4, which
	 * puts every actor home. The enemies are loaded at once as well.
	 */
	static void startBattle() {
		for (int i = 0; i < 3; i++) {
			actors[i] = i < activeCount ? heroes[activeSlots[i]] : null;
			actors[3 + i] = null;
		}
		fled = false;
		won = false;
		command = null;
		script = step(11, -1, -1, 0, 0);
		ScriptNode sequence = attach(script, step(1, -1, -1, 0, 0));
		attach(sequence, step(12, -1, -1, 0, 0));
		attach(sequence, step(13, -1, -1, 0, 0)).state = 3;
		attach(script, step(4, -1, -1, 0, 0));
		loadStageParams(script);
	}

	/**
	 * Plays the banner and the script every frame; when the script's root is done, the script is
	 * released and the next battle screen follows.
	 */
	static void runBattle(SceneNode node) {
		tickBanner();
		script.update();
		if (3 == script.state) {
			script.release();
			script = null;
			node.phase++;
		}
	}

	/**
	 * A banner whose state reaches -1 hides itself.
	 */
	static void tickBanner() {
		SceneNode banner = root.children[0];
		if (banner.visible) {
			banner.update();
			banner.visible = -1 != banner.state;
		}
	}

	/**
	 * Returns the first standing actor from place first onward. The loop has no end check, so that
	 * side must have an actor standing.
	 */
	static int firstStanding(int first) {
		while (null == actors[first] || actors[first].hp <= 0) {
			first++;
		}
		return first;
	}

	/**
	 * Shows string id on the banner with a timer of 20, restarting it even if it was already
	 * showing.
	 */
	static void showBanner(int id) {
		SceneNode banner = root.children[0];
		banner.pendingCode = id;
		banner.visible = true;
		banner.state = 0;
		banner.timer = 20;
	}

	/**
	 * One pooled script step: an opcode, actor and target places, an amount, and value, which the
	 * handlers read as values[0].
	 */
	static ScriptNode step(int op, int actor, int target, int amount, int value) {
		ScriptNode node = ScriptNode.obtain();
		node.init(op, 0);
		node.setParams(actor, target, amount, value, 1);
		return node;
	}

	/**
	 * Returns the child, so trees can be built in one expression.
	 */
	static ScriptNode attach(ScriptNode parent, ScriptNode child) {
		parent.addChild(child);
		return child;
	}

	// a command: the actor steps to the target, strikes (damage and its number), then goes back
	static ScriptNode attack(int actor, int target) {
		// The tree: 5 keeps the pose, and under it 1 moves to the target. Its children are 3 (pose
		// 1, then 8 for damage with 6 for the number under it) and 2 for the way back, given
		// startMode 1. updateActorHealth writes the damage into its first child, the number step.
		ScriptNode root = step(5, actor, target, 0, 0);
		ScriptNode move = attach(root, step(1, actor, target, 0, 0));
		ScriptNode pose = attach(move, step(3, actor, target, 0, 1));
		attach(attach(pose, step(8, actor, target, 0, 0)), step(6, actor, target, 0, 0));
		attach(move, step(2, actor, actor, 0, RETURN)).startMode = 1;
		return root;
	}

	// the first skill of a hero: skill 4 heals the party, every other hits all enemies
	static ScriptNode skill(int actor) {
		Sprite hero = actors[actor];
		ScriptNode root = step(5, actor, actor, 0, 0);
		// The amount is 10 per skill level for a heal and 4 per level for a hit; at level 2, a hit
		// adds 8 to attack before defence.
		attach(attach(root, step(3, actor, actor, 0, 1)), step(2, actor, actor, (4 == hero.textIds[0] ? 10 : 4) * hero.skillLevels[0], HITS));
		return root;
	}

	/**
	 * One of the item is taken from the actor's items when the command is built; step 9 heals by
	 * the item's power, and step 6 shows it.
	 */
	static ScriptNode useItem(int actor, int key) {
		PoolNode.addOrUpdate(actors[actor].items, key, 1, 1, 0);
		ScriptNode root = step(5, actor, actor, 0, 0);
		attach(attach(root, step(9, actor, actor, itemPower[key], 0)), step(6, actor, actor, 0, 0));
		return root;
	}

	// 0: the actor goes back to its place
	static void returnHome(ScriptNode node) {
		Sprite a = actors[node.actor];
		a.x = homeX(node.actor);
		a.y = homeY(node.actor);
	}

	// 1: the actor steps in front of its target
	static void moveUnitToTarget(ScriptNode node) {
		// Attackers stop 30 pixels on the near side: before a hero at 250 they stand at 220, and
		// before an enemy at 50 they stand at 80. An actor of -1, or one targeting itself, stays
		// where it is.
		if (node.actor >= 0 && node.actor != node.target) {
			actors[node.actor].x = actors[node.target].x + (node.target < 3 ? -30 : 30);
			actors[node.actor].y = actors[node.target].y;
		}
	}

	// 2: children made when the step runs: the way back, or a hit (or heal) on every target
	static void spawnSubActions(ScriptNode node) {
		int a = node.actor;
		if (RETURN == node.values[0]) {
			attach(node, step(0, a, a, 0, 0));
			attach(node, step(7, a, a, 0, 0));
			attach(node, step(10, a, a, 0, 0));
			return;
		}
		boolean heal = a < 3 && 4 == actors[a].textIds[0];
		for (int i = 0; i < 6; i++) {
			// Targets follow the attacker's side: a hero hits standing enemies or, with a heal,
			// standing heroes, and an enemy hits standing heroes. Each target gets a damage or
			// heal step with its number step under it.
			if (null != actors[i] && actors[i].hp > 0 && (i < 3 == heal) == a < 3)
				attach(attach(node, step(heal ? 9 : 8, a, i, node.amount, 0)), step(6, a, i, 0, 0));
		}
	}

	/**
	 * A plain step is done when all its children are.
	 */
	static void runScript(ScriptNode node) {
		if (node.childrenDone())
			node.state = 3;
	}

	// 3: the actor takes the pose in values[0] for 8 frames
	static void setActorState(ScriptNode node) {
		actors[node.actor].frame = node.values[0];
	}

	/**
	 * After 8 frames the actor stands (frame 0) or, at 0 hp, lies down (frame 3).
	 */
	static void waitUntilDone(ScriptNode node) {
		if (node.frames >= 8) {
			Sprite a = actors[node.actor];
			a.frame = a.hp > 0 ? 0 : 3;
			node.state = 3;
		}
	}

	// 4: every actor at its place, standing or down
	static void resetUnitState(ScriptNode node) {
		for (int i = 0; i < 6; i++) {
			if (null != actors[i]) {
				actors[i].x = homeX(i);
				actors[i].y = homeY(i);
				actors[i].frame = actors[i].hp > 0 ? 0 : 3;
			}
		}
	}

	static void allHeroesReady(ScriptNode node) {
		if (ready(0))
			node.state = 3;
	}

	static void allEnemiesReady(ScriptNode node) {
		if (ready(3))
			node.state = 3;
	}

	// a side is ready when its standing actors are at their places
	static boolean ready(int first) {
		for (int i = first; i < first + 3; i++) {
			if (null != actors[i] && actors[i].hp > 0 && (0 != actors[i].frame || actors[i].x != homeX(i)))
				return false;
		}
		return true;
	}

	// 5: the actor's pose is kept in data and given back when the command is done
	static void packState(ScriptNode node) {
		node.allocData();
		node.data[0] = actors[node.actor].frame;
	}

	/**
	 * When every child is done, the saved pose is restored, unless the actor fell in the meantime.
	 */
	static void runCommand(ScriptNode node) {
		if (node.childrenDone()) {
			Sprite a = actors[node.actor];
			a.frame = a.hp > 0 ? node.data[0] : 3;
			node.state = 3;
		}
	}

	// 6: the damage (or +heal) number over the target for 16 frames
	static void showNumber(ScriptNode node) {
		node.values[1] = actors[node.target].x;
		node.values[2] = actors[node.target].y;
	}

	/**
	 * Ends the number step after 16 frames; meanwhile drawOverlays raises the number one pixel a
	 * frame.
	 */
	static void finishCommand(ScriptNode node) {
		if (node.frames >= 16)
			node.state = 3;
	}

	// 7 and 10: the enemies (7) or the heroes (10) that were hit stand again at their places
	static void resetActorFlags(ScriptNode node) {
		standUp(3);
	}

	static void clearKnockback(ScriptNode node) {
		standUp(0);
	}

	/**
	 * Only actors in the hit pose (frame 2) get up and return to their x; downed actors stay down.
	 */
	static void standUp(int first) {
		for (int i = first; i < first + 3; i++) {
			if (null != actors[i] && 2 == actors[i].frame) {
				actors[i].frame = 0;
				actors[i].x = homeX(i);
			}
		}
	}

	// 8: damage is attack against defence, never below one; the target is knocked back, down at 0
	static void updateActorHealth(ScriptNode node) {
		Sprite t = actors[node.target];
		// Gear counts through attackOf: attack 12 against defence 15 still does 1, and attack 20
		// with amount 8 against 15 does 13. A hit hero slides 8 pixels right and a hit enemy 8
		// pixels left, away from the attacker.
		int damage = Math.max(1, attackOf(actors[node.actor]) + node.amount - t.defence);
		t.hp = Math.max(0, t.hp - damage);
		t.frame = t.hp > 0 ? 2 : 3;
		t.x += node.target < 3 ? 8 : -8;
		node.children[0].amount = damage;
	}

	// 9: heal up to max HP
	static void applyHeal(ScriptNode node) {
		Sprite t = actors[node.target];
		t.hp = Math.min(t.maxHp, t.hp + node.amount);
		// The negative amount tells drawOverlays to show a green +number.
		node.children[0].amount = -node.amount;
	}

	/**
	 * Done after 8 frames.
	 */
	static void handleWait(ScriptNode node) {
		if (node.frames >= 8)
			node.state = 3;
	}

	// 11: the enemies of the stage from the data file
	static void loadStageParams(ScriptNode node) {
		int at = 3;
		// At most three enemies, in data order; names come from string 120 plus the row's index in
		// enemyData, and all start at level 1.
		for (int i = 0; i < enemyCount && at < 6; i++) {
			int[] e = enemyData[i];
			if (e[0] == stage) {
				Sprite enemy = new Sprite(unitImage, 24, 24);
				enemy.name = text(120 + i);
				enemy.hp = enemy.maxHp = e[1];
				enemy.attack = e[2];
				enemy.defence = e[3];
				enemy.level = 1;
				actors[at++] = enemy;
			}
		}
		resetUnitState(node);
	}

	// one side down (or fled): a win gives exp, gold and a potion and opens the next stage
	static void endStage(ScriptNode node) {
		// Waits while a command plays, and while both sides still stand and nobody has fled.
		if (null != command || up(0) && up(3) && !fled)
			return;
		won = !fled && up(0);
		leveled = 0;
		rewardExp = 0;
		rewardGold = 0;
		int hp = 0;
		int maxHp = 0;
		int enemies = 0;
		// Rewards are summed over the stage's enemy rows, exp from the fifth number and gold from
		// the sixth.
		for (int i = 0; i < enemyCount; i++) {
			if (enemyData[i][0] == stage) {
				rewardExp += enemyData[i][4];
				rewardGold += enemyData[i][5];
				enemies++;
			}
		}
		for (int i = 0; i < 3; i++) {
			Sprite h = actors[i];
			if (null != h) {
				hp += h.hp;
				maxHp += h.maxHp;
				// Only standing heroes gain exp, and only on a win; every hero keeps at least 1 hp
				// afterwards.
				if (won && h.hp > 0 && gainExp(h, rewardExp))
					leveled |= 1 << i;
				h.hp = Math.max(1, h.hp);
			}
		}
		// rank = 4 * hp / maxHp over the party, taken before the hp floor: 45 of 60 gives 3 (A),
		// full hp gives 4 (S), and 14 of 60 gives 0 (C).
		rank = 4 * hp / maxHp;
		if (won) {
			gold += rewardGold;
			// A win adds item key 0 to the bag and updates the stage's record and lists[8] key 1
			// with the enemy count. It also adds a record for the next stage when that stage is
			// below the last enemy row's stage and not yet listed.
			PoolNode.addOrUpdate(lists[3], 0, 0, 1, 0);
			PoolNode.addOrUpdate(lists[6], stage, 0, 1, 0);
			PoolNode.addOrUpdate(lists[8], 1, 0, enemies, 0);
			if (stage < enemyData[enemyCount - 1][0] && null == lists[6].findByKey(stage + 1))
				PoolNode.addOrUpdate(lists[6], stage + 1, 0, 1, 0);
		}
		// Key 0 of lists[8] is updated on a win and key 2 otherwise.
		PoolNode.addOrUpdate(lists[8], won ? 0 : 2, 0, 1, 0);
		node.state = 3;
	}

	// level up at the mark of 20 exp a level
	static boolean gainExp(Sprite hero, int exp) {
		boolean up = false;
		// Each level needs 20 times the current level: 50 exp at level 1 spends 20 and leaves 30,
		// short of the 40 needed for level 3. Each level gives 8 max hp, full hp, 2 attack and 1
		// defence.
		for (hero.exp += exp; hero.exp >= 20 * hero.level; up = true) {
			hero.exp -= 20 * hero.level;
			hero.level++;
			hero.maxHp += 8;
			hero.hp = hero.maxHp;
			hero.attack += 2;
			hero.defence++;
		}
		return up;
	}

	// 12: the count before the fight
	static void startCountdown() {
		countdown = 60;
	}

	/**
	 * drawField shows 1 + countdown / 20, so counts 59 to 40 show 3, 39 to 20 show 2, and 19 to 1
	 * show 1.
	 */
	static void countdownStep(ScriptNode node) {
		if (--countdown <= 0)
			node.state = 3;
	}

	// 13: the fight starts; then each frame the next standing actor acts in turn
	static void startScene() {
		turn = 0;
		showBanner(93);
	}

	/**
	 * A running command is updated until it reports done, then released, and the turn passes.
	 * Without a command, nothing happens once a side is down or the party fled, which leaves the
	 * end to endStage. A fallen or empty place is skipped, a hero gets the banner and the command
	 * menu, and an enemy attacks the first standing hero.
	 */
	static void nextTurn(ScriptNode node) {
		if (null != command) {
			if (command.update()) {
				command.release();
				command = null;
				turn = (turn + 1) % 6;
			}
		} else if (fled || !up(0) || !up(3)) {
			return;
		} else if (null == actors[turn] || actors[turn].hp <= 0) {
			turn = (turn + 1) % 6;
		} else if (turn < 3) {
			currentHero = actors[turn];
			showBanner(94);
			openAt(root, 59, 110, 140, 100, 96);
		} else {
			command = attack(turn, firstStanding(0));
		}
	}

	// the hero's turn: Attack, Skill, Item, Flee
	static void updateCommandMenu(SceneNode node) {
		// Children past the first two are the attack or item screens this menu opened; their
		// answer 1 means a command was set, so the menu closes. Attack puts the target cursor on
		// the first standing enemy, Item opens only when the hero carries something, and Flee sets
		// fled.
		int choice = node.childCount > 2 ? answer(node.children[2]) : 0;
		closeScreens(node, 2);
		tickBanner();
		if (1 == choice) {
			node.hide();
		} else if (6 == node.state) {
			int entry = cursorIndices[32];
			if (0 == entry) {
				openAt(node, 41, 110, 140, 100, 96);
				cursorIndices[16] = firstStanding(3) - 3;
			} else if (1 == entry) {
				command = skill(turn);
				node.hide();
			} else if (2 == entry && null != currentHero.items.next) {
				openAt(node, 32, 110, 90, 100, 120);
			} else if (3 == entry) {
				fled = true;
				node.hide();
			}
		}
	}

	static void drawCommandMenu(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		drawLabels(g, 32, 95, 4, b[0] + 4, b[1] + 4, b[2] - 8);
	}

	/**
	 * Only a standing enemy can be chosen; the target cursor counts from place 3.
	 */
	static void updateTargetChoice(SceneNode node) {
		int target = 3 + cursorIndices[16];
		if (6 == node.state && null != actors[target] && actors[target].hp > 0) {
			command = attack(turn, target);
			close(node, 1);
		} else if (-1 == node.state) {
			close(node, 2);
		}
	}

	static void drawTargetChoice(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		Sprite enemy = actors[3 + cursorIndices[16]];
		g.setColor(0);
		g.drawString(text(99), b[0] + 6, b[1] + 6, Graphics.TOP | Graphics.LEFT);
		if (null != enemy) {
			g.drawString("< " + enemy.name + " >", b[0] + 6, b[1] + 6 + lineGap, Graphics.TOP | Graphics.LEFT);
			// The clip is widened to the whole screen so the frame can be drawn around the enemy
			// outside this box.
			g.setClip(0, 0, 320, 240);
			g.setColor(0xFFFF00);
			g.drawRect(enemy.x - 3, enemy.y - 3, 29, 29);
		}
	}

	/**
	 * Equipment keys (10 and over) cannot be used in battle and show message 92; other items
	 * become the command, and the screen answers 1.
	 */
	static void updateBattleItems(SceneNode node) {
		SceneNode list = node.children[0];
		PoolNode item = list.focus;
		showText(node.children[2], 1, item.key);
		if (6 == list.state && item.key >= 10) {
			showMessage(node.children[1], 92);
		} else if (6 == list.state) {
			command = useItem(turn, item.key);
			close(node, 1);
		} else if (-1 == list.state) {
			close(node, 2);
		}
		list.state = 0;
	}

	static void drawBattleItems(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		heading(g, text(97), 160, b[1] + 4);
		drawListRows(g, node.children[0], b[0], b[1] + 6 + fontHeight, b[2], 791, 3);
	}

	/**
	 * Each actor is drawn in its current pose, with a white frame when standing or a grey one when
	 * down, raised 4 pixels in pose 1 and shortened in pose 3. Its name goes above and an hp bar
	 * below; then come the countdown and the numbers of both step trees.
	 */
	static void drawField(Graphics g) {
		g.setColor(palette[2]);
		g.fillRect(0, 0, 320, 240);
		for (int i = 0; i < 6; i++) {
			Sprite s = actors[i];
			if (null != s) {
				s.drawFrame(g, s.frame, s.x, s.y, i < 3 ? 2 : 0);
				g.setColor(s.hp > 0 ? 0xFFFFFF : 0x808080);
				g.drawRect(s.x, s.y + (1 == s.frame ? -4 : 0), 23, 3 == s.frame ? 11 : 23);
				g.drawString(s.name, s.x + 12, s.y - fontHeight, Graphics.TOP | Graphics.HCENTER);
				bar(g, s.x, s.y + 26, 24, s.hp, s.maxHp);
			}
		}
		g.setColor(0xFFFFFF);
		if (countdown > 0)
			g.drawString("" + (1 + countdown / 20), 160, 100, Graphics.TOP | Graphics.HCENTER);
		drawOverlays(g, script);
		drawOverlays(g, command);
	}

	/**
	 * Walks a step tree: a number step (6) in state 2 draws its amount rising a pixel each frame,
	 * green with a + for heals and yellow for damage.
	 */
	static void drawOverlays(Graphics g, ScriptNode node) {
		if (null == node)
			return;
		if (6 == node.opcode && 2 == node.state) {
			g.setColor(node.amount < 0 ? 0x00FF00 : 0xFFFF00);
			g.drawString((node.amount < 0 ? "+" + -node.amount : "" + node.amount), node.values[1] + 12, node.values[2] - 4 - node.frames, Graphics.BOTTOM | Graphics.HCENTER);
		}
		for (int i = 0; i < node.childCount; i++) {
			drawOverlays(g, node.children[i]);
		}
	}

	// panels that close on select or back
	static void onCancel(SceneNode node) {
		if (isKeyDown(SELECT | BACK) || actionPressed)
			node.hide();
	}

	static void handleSelect(SceneNode node) {
		onCancel(node);
	}

	// story text, page by page
	static void updateStory(SceneNode node) {
		if (isKeyDown(SELECT) || actionPressed) {
			// On the last page, select hides the screen, and the counter still moves on.
			if (null == getString(node.pendingCode + node.counter + 1))
				node.hide();
			node.counter++;
		} else if (isKeyDown(BACK)) {
			node.hide();
		}
	}

	/**
	 * Rows start one lineGap below the heading.
	 */
	static void drawPanel(Graphics g, SceneNode node, int title, String[] rows) {
		int[] b = node.clipBounds;
		heading(g, text(title), 160, b[1] + 8);
		for (int i = 0; i < rows.length; i++) {
			g.drawString(rows[i], b[0] + 12, b[1] + 12 + (i + 1) * lineGap, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Empty places give empty rows.
	 */
	static String[] actorRows(int first) {
		String[] rows = new String[3];
		for (int i = 0; i < 3; i++) {
			Sprite s = actors[first + i];
			rows[i] = null == s ? "" : s.name + "  " + text(37) + " " + s.hp + "/" + s.maxHp + "  " + text(66) + " " + attackOf(s);
		}
		return rows;
	}

	static void drawTitle(Graphics g, SceneNode node) {
		// Stage numbers are shown counting from 1.
		drawPanel(g, node, 113, new String[] { "" + (stage + 1) + ". " + text(110 + stage) });
	}

	static void drawMessage(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		drawPanel(g, node, 110 + stage, new String[0]);
		wrap(g, text(node.pendingCode + node.counter), b[0] + 10, b[1] + 12 + lineGap, b[2] - 20, 1, 0, 10);
	}

	static void drawInfoBox(Graphics g, SceneNode node) {
		int[] b = node.clipBounds;
		drawPanel(g, node, 128, new String[0]);
		// The text id is pendingCode plus the stage.
		wrap(g, text(node.pendingCode + stage), b[0] + 10, b[1] + 12 + lineGap, b[2] - 20, 1, 0, 10);
	}

	static void drawUnitInfo(Graphics g, SceneNode node) {
		drawPanel(g, node, 117, actorRows(3));
	}

	static void drawUnitStats(Graphics g, SceneNode node) {
		drawPanel(g, node, 32, actorRows(0));
	}

	static void drawReadyPrompt(Graphics g, SceneNode node) {
		drawPanel(g, node, 116, new String[0]);
	}

	static void drawResultText(Graphics g, SceneNode node) {
		drawPanel(g, node, won ? 114 : 115, new String[0]);
	}

	static void drawSummary(Graphics g, SceneNode node) {
		drawPanel(g, node, 119, new String[] { text(68) + " +" + rewardExp, text(36) + " +" + rewardGold, text(791) + " +1" });
	}

	/**
	 * Only heroes whose bit is set in leveled get a row.
	 */
	static void drawLevelInfo(Graphics g, SceneNode node) {
		String[] rows = { "", "", "" };
		for (int i = 0; i < 3; i++) {
			if (0 != (leveled & 1 << i))
				rows[i] = actors[i].name + "  " + text(38) + " " + actors[i].level;
		}
		drawPanel(g, node, 125, rows);
	}

	static void drawRankInfo(Graphics g, SceneNode node) {
		// A rank of 0 to 4 picks C, B, A, A or S.
		drawPanel(g, node, 126, new String[] { "CBAAS".substring(rank, rank + 1) });
	}
}
