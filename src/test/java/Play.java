import javax.microedition.lcdui.Image;

/** Starts the MIDlet once in MicroEmulator's headless mode, pauses its loop and plays it frame by frame. */
final class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;
	static Image screen;

	static void start() throws Exception {
		if (null == IMARPG5.instance) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "IMARPG5" });
			// Waits until loading has reached step 5 and the first screen is shown.
			while (GameCanvas.loadStep < 5 || !GameCanvas.root.visible) {
				Thread.sleep(20);
			}
			// The loop is paused and joined so that only frames() advances the game afterwards.
			IMARPG5.instance.pauseApp();
			GameCanvas.loop.join();
			// An offscreen 320 by 240 image that paint draws into.
			screen = Image.createImage(320, 240);
		}
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			GameCanvas.tick();
			IMARPG5.game.paint(screen.getGraphics());
		}
	}

	static void press(int... codes) {
		for (int code : codes) {
			IMARPG5.game.keyPressed(code);
			// Four frames per key let the game act on it before the next key.
			frames(4);
		}
	}

	static void touch(int x, int y) {
		IMARPG5.game.pointerPressed(x, y);
		frames(4);
	}

	static SceneNode active() {
		return GameCanvas.activeNode();
	}

	// the main menu, built anew as To title builds it
	static void title() {
		if (null != GameCanvas.script)
			GameCanvas.script.release();
		GameCanvas.script = null;
		GameCanvas.switchRoot(42);
		frames(4);
		GameCanvas.cursorIndices[0] = 0;
	}

	static void newGame() {
		title();
		press(SELECT);
	}

	static void open(int screenId, int entry) {
		GameCanvas.cursorIndices[screenId] = entry;
		press(SELECT);
	}

	static void town(int entry) {
		open(1, 4);
		GameCanvas.menuIndex = entry;
		press(SELECT);
	}

	// from the hub: the first stage open, through its panels to the first hero's turn
	static void startStage(int stage) {
		open(1, 0);
		open(12, stage);
		for (int i = 0; i < 8; i++) {
			press(SELECT);
		}
		// The bound of 2000 frames ends the wait if the game never reaches a hero's turn.
		for (int i = 0; i < 2000 && 59 != active().kind; i++) {
			frames(1);
		}
	}

	// every hero attacks the first standing enemy until the battle ends, then the panels close
	static void fight() {
		for (int i = 0; i < 2000 && null != GameCanvas.script; i++) {
			if (59 == active().kind)
				press(SELECT, SELECT);
			frames(1);
		}
		// Up to five SELECTs close the result panels while the root is still of kind 40.
		for (int i = 0; i < 5 && 40 == GameCanvas.root.kind; i++) {
			press(SELECT);
		}
	}
}
