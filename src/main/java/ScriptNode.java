/**
 * Pooled tree of script steps, each a small state machine advanced once per update call: start
 * moves to run, run performs the opcode's action in GameCanvas and switches to wait, and wait
 * polls the opcode's check until state becomes 3. update also ticks every child and returns true
 * only when this node and all its descendants are done, clearing the shared allDone flag
 * otherwise. Nodes come from a 32-entry stack through obtain and go back with release, which frees
 * the whole subtree.
 */
public final class ScriptNode implements UiConstants {
	int depth;
	ScriptNode[] children = new ScriptNode[8];
	int[] data;
	int childCount;
	int startMode;
	int opcode;
	int actor;
	int target;
	int amount;
	int phase;
	int frames;
	int state; // 0 - start; 1 - run; 2 - wait; 3 - done
	int[] values = new int[6];
	int valueCount;

	int elapsed = 0;

	private ScriptNode() {
		childCount = 0;
		elapsed = 0;
	}

	private void reset() {
		childCount = 0;
		valueCount = 0;
		data = null;
	}

	/**
	 * Follows first children down to the deepest leftmost node; a node without children returns
	 * itself.
	 */
	final ScriptNode root() {
		ScriptNode node = this;
		if (childCount <= 0) {
			return node;
		}
		node = children[0];
		while (node.childCount > 0) {
			node = node.children[0];
		}
		return node;
	}

	private static ScriptNode[] pool = null;
	static int poolSize = 0;
	static boolean allDone = false;
	static int spare = 0;

	static void initPool() {
		if (null == pool) {
			pool = new ScriptNode[32];
			poolSize = 31;
			for (int i = 0; i < 32; ++i) {
				pool[i] = new ScriptNode();
			}
		}
	}

	static ScriptNode obtain() {
		ScriptNode node = pool[poolSize];
		--poolSize;
		allDone = false;
		return node;
	}

	final void release() {
		for (int i = 0; i < childCount; ++i) {
			// Children are freed first and their slots nulled, so a pooled node holds no
			// references to nodes that may be handed out again.
			children[i].release();
			children[i] = null;
		}
		// Only counts and data are cleared; opcode, state and values stay until init or setParams
		// runs.
		reset();
		poolSize++;
		pool[poolSize] = this;
	}

	final boolean childrenDone() {
		boolean result = true;
		for(int i = 0; i < childCount; i++) {
			// State 3 means done; a node with no children counts as done.
			if(children[i].state != 3) {
				result = false;
				break;
			}
		}
		return result;
	}

	final void addChild(ScriptNode child) {
		// At most 8 children fit the fixed array.
		children[childCount] = child;
		++childCount;
	}

	final boolean update() {
		boolean done = false;
		switch (state) { // 0-start-1-run-2-wait-3-done
			case 0:
			stepStart();
			break;
			case 1:
			stepRun();
			break;
			case 2:
			stepWait();
			break;
			case 3:
			done = true;
			break;
		}
		// Children are ticked even while this node is unfinished, so sibling steps advance
		// together.
		for (int i = 0; i < childCount; ++i) {
			done &= children[i].update();
		}
		if(!done)
			allDone = false;
		return done;
	}

	private void stepStart() {
		switch (startMode) {
			case 0:
			state = 1;
			break;
		}
	}

	private void stepRun() {
		// State is set to wait before the action runs, so an action that changes state keeps its
		// own value.
		state = 2;
		switch (opcode) {
			case 0:
			GameCanvas.returnHome(this);
			break;
			case 1:
			GameCanvas.moveUnitToTarget(this);
			break;
			case 2:
			GameCanvas.spawnSubActions(this);
			break;
			case 3:
			GameCanvas.setActorState(this);
			break;
			case 4:
			GameCanvas.resetUnitState(this);
			break;
			case 5:
			GameCanvas.packState(this);
			break;
			case 6:
			GameCanvas.showNumber(this);
			break;
			case 7:
			GameCanvas.resetActorFlags(this);
			break;
			case 8:
			GameCanvas.updateActorHealth(this);
			break;
			case 9:
			GameCanvas.applyHeal(this);
			break;
			case 10:
			GameCanvas.clearKnockback(this);
			break;
			case 11:
			GameCanvas.loadStageParams(this);
			break;
			case 12:
			GameCanvas.startCountdown();
			break;
			case 13:
			GameCanvas.startScene();
			break;
		}
	}

	private void stepWait() {
		switch (opcode) {
		case 0: 
			state = 3;
			break;
		case 1: 
			// Two phases: once child 0 is done, child 1 is restarted straight into run; then the
			// node waits until every child is done. Child 1 must exist.
			switch (phase) {
			case 0:
				if (children[0].state == 3) {
					ScriptNode child = children[1];
					child.restart();
					phase = 1;
				}
				break;
		
			case 1: 
				if (childrenDone())
				{
					state = 3;
				}
				break;
			}
			frames++;
			// Returning here keeps frames from being counted twice in one call.
			return;
			
		case 2: 
			GameCanvas.runScript(this);
			break;

		case 3: 
			GameCanvas.waitUntilDone(this);
			break;
		  	
		case 4:
			GameCanvas.allHeroesReady(this);
			break;

		case 5: 
			GameCanvas.runCommand(this);
			break;
		  	
		case 6: 
			GameCanvas.finishCommand(this);
			break;
		  	
		case 7: 
			GameCanvas.allEnemiesReady(this);
			break;
		  	
		case 8: 
			// Opcode 8, like opcode 0, finishes on its first wait step.
			state = 3;
			break;
		  	
		case 9: 
			GameCanvas.handleWait(this);
			break;
		  	
		case 10: 
			GameCanvas.allHeroesReady(this);
			break;
		  	
		case 11: 
			GameCanvas.endStage(this);
			break;
		  	
		case 12: 
			GameCanvas.countdownStep(this);
			break;
		  	
		case 13: 
			GameCanvas.nextTurn(this);
			break;
		  }
		  frames++;
	}
	  
	/**
	 * Sets values[0] and the length to count, so a following addValue writes at index count.
	 */
	final void setParams(int a0, int a1, int a2, int v0, int count) {
		actor = a0;
		target = a1;
		amount = a2;
		values[0] = v0;
		valueCount = count;
	}

	/**
	 * Returns the node to the start state with cleared counters; children and values are left as
	 * they are.
	 */
	final void init(int op, int startMode) {
		opcode = op;
		this.startMode = startMode;
		state = 0;
		elapsed = 0;
		frames = 0;
		phase = 0;
	}

	final void allocData() {
		// A new 47-int array on each call; reset drops it again.
		data = new int[47];
	}

	final void restart( ) {
		// Skips the start state and clears frames; opcode 1 uses this to rerun child 1.
		state = 1; // run
		frames = 0;
	}

	final void addValue(int v) {
		// At most 6 values fit.
		values[valueCount] = v;
		++valueCount;
	}
}
