/*
 * Builds and runs a tree of pooled UI panels. Each SceneNode has a numeric kind. In initType the
 * kind picks a builder that sets the frame, key bindings and child panels; in update and paint it
 * picks the GameCanvas handler and draw routine. Nodes come from a fixed static pool through
 * obtain() and go back through recycle(), which walks the children recursively. Each tick,
 * update() follows activeChild links down to the deepest node that handles itself; paint() draws a
 * node's tiled frame and contents, then each visible child in index order. Static flags written by
 * applyPendingAction carry cursor moves, delays and back or pause requests between GameCanvas and
 * the nodes.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneNode implements UiConstants
{
    /**
     * Sprite sheet whose frames paintFrame draws as border tiles; setTileSet must run before any
     * node with a non-negative tile index in offsets is painted.
     */
    static Sprite tileSet;
    SceneNode parent;
    /**
     * Fixed at 9 slots, and addChild has no capacity check; buildMenu and buildCharacter each fill
     * all nine.
     */
    SceneNode[] children;
    int childCount;
    /**
     * Picks the builder in initType, the handler in update and the draw routine in paint. A kind
     * missing from a switch does nothing at that stage; kind 0, for example, runs no handler and
     * draws nothing beyond its frame.
     */
    int kind;
    boolean visible;
    /**
     * Index into GameCanvas.cursorIndices for this node's cursor; reset() leaves it untouched, so
     * a recycled node keeps its old id until a builder or caller assigns one.
     */
    int screenId;
    /**
     * Read only by deactivate on a node with no parent, where it triggers
     * GameCanvas.releaseCurrent(); initType clears it.
     */
    boolean needsReset;
    /**
     * Code passed to GameCanvas.openMenu by kind 44; initType does not reset it, so it must be set
     * before initType(44). The builders for kinds 5, 6 and 54 store their own codes here.
     */
    int pendingCode;
    /**
     * Set by updateState each tick: 0 idle, 4 when the returned cycle index fell below the cursor,
     * 5 when it rose above it, 6 when GameCanvas.actionPressed is set, and -1 when the node
     * finishes because the back condition held or timer reached 0 with no pending step.
     */
    int state;
    /**
     * Index of the child that receives update() instead of this node, or -1 when this node handles
     * input itself; a child's showFor writes it and the child's deactivate clears it.
     */
    int activeChild;
    /**
     * This class only clears it: when it is true at the end of a self-handled update, it is reset
     * together with pauseRequested and backRequested.
     */
    static boolean transitionPending = false;
    /**
     * Action code read by applyPendingAction: 0 adds delay ticks, 1 sets the cursor, 2 pauses, 3
     * requests back, 4 sets the cursor to 0, 5 sets actionType; -1 and any other code do nothing.
     */
    static int pendingAction = -1;
    /**
     * Argument used by pendingAction codes 0, 1 and 5.
     */
    static int pendingValue = -1;
    static boolean pauseRequested = false;
    /**
     * Replaces the back-key test in updateState when actionType is 1 or 2, so setting it lets the
     * node finish without a key press.
     */
    static boolean backRequested = false;
    /**
     * Number of ticks for which updateState returns early when actionType is 1 or 2; with
     * actionType 0 it is neither read nor decremented.
     */
    static int delayTicks = 0;
    /**
     * Growable int list. addValue needs it allocated first, through ensureValues or a builder, and
     * several callers write slots 0 to 2 directly once 8 slots exist.
     */
    int[] values;
    int valueCount;
    int timer;
    int index;
    /**
     * x, y, width and height of the node's area, also used as the paint clip. It is null after
     * reset() until init() sets it, so a node set up only through initType draws no frame.
     */
    int[] clipBounds;
    /**
     * Border tile indices for corner, horizontal edge and vertical edge, then the fill colour; a
     * negative entry skips that part of the frame.
     */
    int[] offsets;
    /**
     * Passed to GameCanvas.cycleIndex right after screenId; builders set it either to a fixed
     * number or to an item count (count() or count() - 1).
     */
    int mode;
    int phase;
    /**
     * Set from GameCanvas.focusIndex on each updateState tick while the node keeps running;
     * showFor and initType reset it to -1.
     */
    int nextChild;
    int counter;
    /**
     * Key masks for the first, second and select slots passed to cycleIndex. While it is null,
     * updateState skips input entirely, and state changes only through the timer or back check.
     */
    int[] params;
    /**
     * Last flag passed to cycleIndex alongside the key masks.
     */
    boolean repeat;
    /**
     * Zeroed whenever updateState sets a new non-zero state, and also by setLayer.
     */
    int animTick;
    /**
     * Holds a measureText result for builders that call setLayer; buildOptions and buildMessageBox
     * store UiConstants.fontHeight here directly.
     */
    int layer;
    int stepCount;
    /**
     * List position a list-style node starts from; builders point both target and focus at the
     * entry after a list head (its next).
     */
    PoolNode target = null;
    PoolNode focus = null;
    private static SceneNode[] pool = null;
    /**
     * Index of the next free node: obtain() lowers it and recycle() raises it, so it is 31 while
     * all 32 nodes are free.
     */
    static int poolTop = 0;
    static byte actionType = 0;
    /**
     * Up to two nodes updated after this node's own handler on each self-handled tick. These are
     * references only: recycle() frees children but merely clears sub-items, and addSubItem has no
     * capacity check.
     */
    SceneNode[] subItems;
    int subCount = 0;
    
    /**
     * Private, so nodes come only from initPool; each node's arrays are allocated once and reused
     * across recycling.
     */
    private SceneNode() {
        this.childCount = 0;
        this.children = new SceneNode[9];
        this.offsets = new int[4];
        this.subItems = new SceneNode[2];
        this.kind = 0;
        this.state = 0;
        this.needsReset = false;
        this.index = 0;
    }
    
    /**
     * Gives updates back to the parent by clearing its activeChild; a node with no parent instead
     * calls GameCanvas.releaseCurrent() when needsReset is set. Visibility is unchanged, so a
     * deactivated child keeps drawing until hide() is used.
     */
    final void deactivate() {
        if (null != this.parent) {
            this.parent.activeChild = -1;
        }
        else if (this.needsReset) {
            GameCanvas.releaseCurrent();
        }
    }
    
    final void hide() {
        this.deactivate();
        this.visible = false;
    }
    
    /**
     * Makes this node the parent's active child and restarts it. update() decrements the timer
     * once per tick, and updateState finishes the node when it reads 0. For example, showFor(20)
     * runs 20 ticks with timer 20 down to 1; on the 21st tick state becomes -1 unless a pending
     * step runs instead.
     */
    final void showFor(final int timer) {
        if (null != this.parent) {
            this.parent.activeChild = this.index;
        }
        this.activeChild = -1;
        this.visible = true;
        this.nextChild = -1;
        this.state = 0;
        this.timer = timer;
    }
    
    /**
     * Timer -1 is never decremented, because update only decrements positive values, so only the
     * back condition can end this node.
     */
    final void show() {
        this.showFor(-1);
    }
    
    /**
     * Children are numbered in insertion order, and showFor writes that index into the parent's
     * activeChild, so reordering builder calls changes which index each handler refers to.
     */
    final void addChild(final SceneNode sceneNode) {
        sceneNode.parent = this;
        this.children[this.childCount] = sceneNode;
        (this.children[this.childCount]).index = this.childCount;
        ++this.childCount;
    }
    
    /**
     * Returns each child subtree to the pool but, unlike recycle(), keeps this node in use with
     * its other fields intact.
     */
    final void removeChildren() {
        for (int i = 0; i < this.childCount; ++i) {
            (this.children[i]).recycle();
            this.children[i] = null;
        }
        this.childCount = 0;
    }
    
    /**
     * Clears references before the node returns to the pool. kind, screenId, visible, offsets and
     * timer are left as they were, so a node handed out again may still carry them until init or
     * initType overwrites them.
     */
    final void reset() {
        this.valueCount = 0;
        this.childCount = 0;
        this.params = null;
        this.parent = null;
        this.target = null;
        this.focus = null;
        this.clearSubItems();
        this.clipBounds = null;
        this.values = null;
    }
    
    // Fixed pool of 32 nodes shared by all screens; obtain() does no bounds check.
    static void initPool() {
        // Runs only once; later calls keep the existing pool and poolTop.
        if (SceneNode.pool == null) {
            SceneNode.pool = new SceneNode[32];
            SceneNode.poolTop = 31;
            for (int i = 0; i < 32; ++i) {
                SceneNode.pool[i] = new SceneNode();
            }
        }
    }
    
    /**
     * Pops the top of the stack. Every builder takes its children here, so one screen's nodes,
     * including nested builders, must fit in 32; initType(27), for example, takes 17 nodes in
     * total.
     */
    static SceneNode obtain() {
        final SceneNode node = SceneNode.pool[SceneNode.poolTop];
        --SceneNode.poolTop;
        return node;
    }
    
    /**
     * Depth-first: each child subtree is pushed back before this node, so this node ends on top
     * and is the next one obtain() returns. Nodes held only as sub-items are not freed here.
     */
    final void recycle() {
        for (int i = 0; i < this.childCount; ++i) {
            (this.children[i]).recycle();
            this.children[i] = null;
        }
        this.reset();
        ++SceneNode.poolTop;
        SceneNode.pool[SceneNode.poolTop] = this;
    }
    
    /**
     * Allocates only when no array exists; an existing array is kept even if it is shorter than
     * size.
     */
    private void ensureValues(final int size) {
        if (this.values == null) {
            this.values = new int[size];
        }
    }
    
    /**
     * Appends and grows by 8 slots when full; with all 8 of 8 slots used, the next call copies
     * into a 16-slot array and writes index 8. It throws if values is still null, so callers
     * allocate first.
     */
    final void addValue(final int value) {
        if (this.valueCount >= this.values.length) {
            final int[] values = new int[this.values.length + 8];
            System.arraycopy(this.values, 0, values, 0, this.values.length);
            this.values = null;
            this.values = values;
        }
        this.values[this.valueCount] = value;
        ++this.valueCount;
    }
    
    /**
     * paintFrame reads these: negative tile arguments disable that border part, and a negative
     * fillColor skips the fill.
     */
    final void setOffsets(final int cornerTile, final int horizontalTile, final int verticalTile, final int fillColor) {
        this.offsets[0] = cornerTile;
        this.offsets[1] = horizontalTile;
        this.offsets[2] = verticalTile;
        this.offsets[3] = fillColor;
    }
    
    static void setTileSet(final Sprite tileSet) {
        SceneNode.tileSet = tileSet;
    }
    
    /**
     * Reuses the params array across calls. The first two masks may combine several keys with |,
     * as buildMenu does.
     */
    private void setParams(final int prevKeys, final int nextKeys, final int selectKeys, final boolean repeat) {
        if (this.params == null) {
            this.params = new int[3];
        }
        this.params[0] = prevKeys;
        this.params[1] = nextKeys;
        this.params[2] = selectKeys;
        this.repeat = repeat;
    }
    
    /**
     * Recomputes state each tick from input. The cursor is read before the input call so the index
     * that call returns can be compared with it: higher gives 5, lower gives 4, and actionPressed
     * overrides both with 6. The node then either keeps running, copying focusIndex into
     * nextChild, or, once the back condition holds or timer is 0, applies a queued step or sets
     * state -1.
     */
    private void updateState() {
        final int cursor = GameCanvas.cursorIndices[this.screenId];
        int cycleIndex = 0;
        boolean confirmed = false;
        this.state = 0;
        if (this.params != null) {
            // actionType picks the input source. 0 uses the key masks through cycleIndex, with the
            // back key as the closing condition; 1 and 2 use the touch queue with backRequested.
            // Any other value leaves the index 0 and the closing condition false.
            switch (SceneNode.actionType) {
                case 0: {
                    cycleIndex = GameCanvas.cycleIndex(this.screenId, this.mode, this.params[0], this.params[1], this.params[2], this.repeat);
                    confirmed = GameCanvas.isKeyDown(GameCanvas.BACK);
                    break;
                }
                case 1:
                case 2: {
                    // While a delay counts down, the method returns before the closing check, so
                    // state stays 0 and the node cannot finish; pendingAction 0 adds to this
                    // count.
                    if (SceneNode.delayTicks > 0) {
                        --SceneNode.delayTicks;
                        return;
                    }
                    cycleIndex = GameCanvas.dequeueTouch(this);
                    confirmed = SceneNode.backRequested;
                    break;
                }
            }
            // Checked first, so a press in the same tick as a cursor change reports 6 rather than
            // 4 or 5.
            if (GameCanvas.actionPressed) {
                this.state = 6;
                this.animTick = 0;
            }
            else if (cycleIndex > cursor) {
                this.state = 5;
                this.animTick = 0;
            }
            else if (cycleIndex < cursor) {
                this.state = 4;
                this.animTick = 0;
            }
        }
        // Runs whether or not params is set; with timer -1 only the back condition reaches the
        // other branches. If a step is applied, state keeps the value computed above.
        if (!confirmed && this.timer != 0) {
            this.nextChild = GameCanvas.focusIndex;
        }
        else if (GameCanvas.pendingSteps[0] >= 0) {
            GameCanvas.applyStep();
        }
        else {
            this.state = -1;
            this.animTick = 0;
        }
    }
    
    /**
     * Only two slots exist; no builder here adds more than two sub-items to one node.
     */
    private void addSubItem(final SceneNode sceneNode) {
        this.subItems[this.subCount] = sceneNode;
        ++this.subCount;
    }
    
    /**
     * Drops references without recycling. In every builder here a sub-item is also a child of this
     * node or of its parent, and it is freed through that link.
     */
    final void clearSubItems() {
        for (int i = 0; i < this.subCount; ++i) {
            this.subItems[i] = null;
        }
        this.subCount = 0;
    }
    
    /**
     * Restarts animTick and stepCount along with the new value; every caller here passes a
     * measureText result.
     */
    final void setLayer(final int layer) {
        this.layer = layer;
        this.animTick = 0;
        this.stepCount = 0;
    }
    
    /**
     * A node with an active child forwards the whole tick to it and only counts down its own
     * timer. Otherwise it reads input, runs its kind handler, then updates its sub-items, so they
     * see the state and cursor the handler left this tick.
     */
    final void update() {
        if (this.activeChild < 0) {
            this.updateState();
            switch (this.kind) {
                case 1: {
                    GameCanvas.scrollList(this);
                    break;
                }
                case 2: {
                    GameCanvas.updateYesNo(this);
                    break;
                }
                case 3: {
                    GameCanvas.updateItemUse(this);
                    break;
                }
                case 4: {
                    GameCanvas.updateSound(this);
                    break;
                }
                case 5: {
                    GameCanvas.updateHelpPages(this);
                    break;
                }
                case 6: {
                    GameCanvas.updateAboutPages(this);
                    break;
                }
                case 7: {
                    GameCanvas.handleDownload();
                    break;
                }
                case 8: {
                    GameCanvas.onConfirm(this);
                    break;
                }
                case 16:
                case 17: {
                    GameCanvas.updateSaveSlots(this);
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 58: {
                    GameCanvas.onCancel(this);
                    break;
                }
                case 19: {
                    GameCanvas.updateHeroStats(this);
                    break;
                }
                case 21: {
                    GameCanvas.updateSkillActions(this);
                    break;
                }
                case 22: {
                    GameCanvas.updateRecruitedList(this);
                    break;
                }
                case 23: {
                    GameCanvas.updateGearList(this);
                    break;
                }
                case 24: {
                    GameCanvas.updateRecruitList(this);
                    break;
                }
                case 25: {
                    GameCanvas.updatePricePrompt(this);
                    break;
                }
                case 26: {
                    GameCanvas.updatePartyPanel(this);
                    break;
                }
                case 27: {
                    GameCanvas.updateTroop(this);
                    break;
                }
                case 28: {
                    GameCanvas.updateFormation(this);
                    break;
                }
                case 29: {
                    GameCanvas.updateItemSelection(this);
                    break;
                }
                case 30: {
                    GameCanvas.updateRecruitMenu(this);
                    break;
                }
                case 32: {
                    GameCanvas.updateBattleItems(this);
                    break;
                }
                case 33: {
                    GameCanvas.updateShop(this);
                    break;
                }
                case 34: {
                    GameCanvas.updateStageList(this);
                    break;
                }
                case 35: {
                    GameCanvas.updateTextBox(this);
                    break;
                }
                case 36: {
                    GameCanvas.updateTextLine(this);
                    break;
                }
                case 37: {
                    GameCanvas.updateBagTab(this);
                    break;
                }
                case 38: {
                    GameCanvas.updateEquipmentTab(this);
                    break;
                }
                case 40: {
                    GameCanvas.handleInput(this);
                    break;
                }
                case 41: {
                    GameCanvas.updateTargetChoice(this);
                    break;
                }
                case 42: {
                    GameCanvas.updateMainMenu(this);
                    break;
                }
                case 43: {
                    GameCanvas.updateItems(this);
                    break;
                }
                case 44: {
                    // Input goes through GameCanvas.handleMenuKey for the menu opened in initType,
                    // and a non-zero menuResult hands control back to the parent.
                    GameCanvas.handleMenuKey(GameCanvas.menuIndex);
                    if (GameCanvas.menuResult != 0) {
                        this.deactivate();
                        break;
                    }
                    break;
                }
                case 45: {
                    GameCanvas.resetState();
                    break;
                }
                case 46: {
                    GameCanvas.updateRecords(this);
                    break;
                }
                case 47: {
                    GameCanvas.scrollList(this);
                    break;
                }
                case 48: {
                    GameCanvas.updateRecordCard(this);
                    break;
                }
                case 39: {
                    GameCanvas.updateHub(this);
                    break;
                }
                case 31: {
                    GameCanvas.updateMenu(this);
                    break;
                }
                case 49: {
                    GameCanvas.closeNode(this);
                    break;
                }
                case 50: {
                    GameCanvas.bindSelected(this);
                    break;
                }
                case 57: {
                    GameCanvas.updateGearUpgrade(this);
                    break;
                }
                case 59: {
                    GameCanvas.updateCommandMenu(this);
                    break;
                }
                case 62: {
                    GameCanvas.updateStory(this);
                    break;
                }
                case 51: {
                    GameCanvas.updateQuests(this);
                    break;
                }
                case 52: {
                    GameCanvas.updatePurchase(this);
                    break;
                }
                case 54: {
                    GameCanvas.onCancel(this);
                    break;
                }
                case 63: {
                    GameCanvas.handleSelect(this);
                    break;
                }
            }
            // Sub-items run even when hidden or not active; their own activeChild decides whether
            // they forward further.
            for (int i = 0; i < this.subCount; ++i) {
                (this.subItems[i]).update();
            }
            // Clearing happens only on a node that handled the tick itself, after its sub-items
            // have had a chance to read pauseRequested and backRequested.
            if (SceneNode.transitionPending) {
                SceneNode.transitionPending = (SceneNode.pauseRequested = (SceneNode.backRequested = false));
            }
        }
        else {
            (this.children[this.activeChild]).update();
        }
        // Runs on both branches, so a parent's timer keeps counting down while a child is active.
        if (this.timer > 0) {
            --this.timer;
        }
    }
    
    /**
     * The frame is drawn first so the kind's contents land on top of it.
     */
    final void paint(final Graphics graphics) {
        if (this.visible) {
            this.paintFrame(graphics);
            switch (this.kind) {
                case 2: {
                    GameCanvas.drawYesNo(graphics, this);
                    break;
                }
                case 3: {
                    GameCanvas.drawItemUse(graphics, this);
                    break;
                }
                case 4: {
                    GameCanvas.drawSound(graphics, this);
                    break;
                }
                case 5: {
                    GameCanvas.drawHelpPages(graphics, this);
                    break;
                }
                case 6: {
                    GameCanvas.drawAboutPages(graphics, this);
                    break;
                }
                case 7: {
                    GameCanvas.drawLoading(graphics);
                    break;
                }
                case 8: {
                    GameCanvas.drawMessageBox(graphics, this);
                    break;
                }
                case 16:
                case 17: {
                    GameCanvas.drawSaveSlots(graphics, this);
                    break;
                }
                case 9: {
                    GameCanvas.drawResultText(graphics, this);
                    break;
                }
                case 10: {
                    GameCanvas.drawUnitInfo(graphics, this);
                    break;
                }
                case 11: {
                    GameCanvas.drawUnitStats(graphics, this);
                    break;
                }
                case 12: {
                    GameCanvas.drawReadyPrompt(graphics, this);
                    break;
                }
                case 13: {
                    GameCanvas.drawSummary(graphics, this);
                    break;
                }
                case 58: {
                    GameCanvas.drawRankInfo(graphics, this);
                    break;
                }
                case 14: {
                    GameCanvas.drawLevelInfo(graphics, this);
                    break;
                }
                case 15: {
                    GameCanvas.drawSaveSlot(graphics, this);
                    break;
                }
                case 18: {
                    GameCanvas.drawMenuPanel(graphics, this);
                    break;
                }
                case 19: {
                    GameCanvas.drawStatRows(graphics, this);
                    break;
                }
                case 20: {
                    GameCanvas.drawSkillGrid(graphics, this);
                    break;
                }
                case 21: {
                    GameCanvas.drawSkillActions(graphics, this);
                    break;
                }
                case 22: {
                    GameCanvas.drawTeamPanel(graphics, this);
                    break;
                }
                case 23: {
                    GameCanvas.drawGearList(graphics, this);
                    break;
                }
                case 24: {
                    GameCanvas.drawRecruitList(graphics, this);
                    break;
                }
                case 25: {
                    GameCanvas.drawPriceBar(graphics, this);
                    break;
                }
                case 26: {
                    GameCanvas.drawPartyPanel(graphics, this);
                    break;
                }
                case 31: {
                    GameCanvas.drawSelector(graphics, this);
                    break;
                }
                case 34: {
                    GameCanvas.drawStageList(graphics, this);
                    break;
                }
                case 35: {
                    GameCanvas.drawTextBox(graphics, this);
                    break;
                }
                case 36: {
                    GameCanvas.drawTextLine(graphics, this);
                    break;
                }
                case 37: {
                    GameCanvas.drawItemList(graphics, this);
                    break;
                }
                case 38: {
                    GameCanvas.drawEquipmentTab(graphics, this);
                    break;
                }
                case 39: {
                    GameCanvas.drawHub(graphics, this);
                    break;
                }
                case 57: {
                    GameCanvas.drawCostPanel(graphics, this);
                    break;
                }
                case 33: {
                    GameCanvas.drawShop(graphics, this);
                    break;
                }
                case 32: {
                    GameCanvas.drawBattleItems(graphics, this);
                    break;
                }
                case 62: {
                    GameCanvas.drawMessage(graphics, this);
                    break;
                }
                case 41: {
                    GameCanvas.drawTargetChoice(graphics, this);
                    break;
                }
                case 42: {
                    GameCanvas.drawMainMenu(graphics, this);
                    break;
                }
                case 43: {
                    GameCanvas.drawTabs(graphics, this);
                    break;
                }
                case 44: {
                    GameCanvas.drawMenu(graphics, GameCanvas.menuIndex);
                    break;
                }
                case 46: {
                    GameCanvas.paintRecords(graphics, this);
                    break;
                }
                case 47: {
                    GameCanvas.drawRecords(graphics, this);
                    break;
                }
                case 48: {
                    GameCanvas.paintRecordCard(graphics, this);
                    break;
                }
                case 49: {
                    GameCanvas.paintStats(graphics, this);
                    break;
                }
                case 50: {
                    GameCanvas.paintRecordButtons(graphics, this);
                    break;
                }
                case 51: {
                    GameCanvas.paintQuests(graphics, this);
                    break;
                }
                case 52: {
                    GameCanvas.paintPurchase(graphics, this);
                    break;
                }
                case 53: {
                    GameCanvas.drawMessageBox(graphics, this);
                    break;
                }
                case 54: {
                    GameCanvas.drawInfoBox(graphics, this);
                    break;
                }
                case 59: {
                    GameCanvas.drawCommandMenu(graphics, this);
                    break;
                }
                case 60: {
                    GameCanvas.drawCorners(graphics, this);
                    break;
                }
                case 63: {
                    GameCanvas.drawTitle(graphics, this);
                    break;
                }
            }
        }
        // Children are painted even when this node is hidden, each only if its own visible flag is
        // set. They go in index order, so later children draw over earlier ones.
        for (int i = 0; i < this.childCount; ++i) {
            if ((this.children[i]).visible) {
                (this.children[i]).paint(graphics);
            }
        }
    }
    
    /**
     * Allocates on first use after reset() and overwrites the same array afterwards.
     */
    private void setClipBounds(final int x, final int y, final int width, final int height) {
        if (this.clipBounds == null) {
            this.clipBounds = new int[4];
        }
        this.clipBounds[0] = x;
        this.clipBounds[1] = y;
        this.clipBounds[2] = width;
        this.clipBounds[3] = height;
    }
    
    // Draws the tiled border (edges, then corners) and the fill of the node's area.
    private void paintFrame(final Graphics graphics) {
        // A node with no bounds, or zero or negative width or height, gets no frame and leaves the
        // current clip unchanged.
        if (this.clipBounds == null || this.clipBounds[2] <= 0 || this.clipBounds[3] <= 0) {
            return;
        }
        final int cornerTile = this.offsets[0];
        final int horizontalTile = this.offsets[1];
        final int verticalTile = this.offsets[2];
        final int fillColor = this.offsets[3];
        // Sizes stay 0 for disabled parts, so the inner area then reaches the outer edge and edge
        // runs start right at the corner.
        int cornerWidth = 0;
        int cornerHeight = 0;
        int edgeHeight = 0;
        int edgeWidth = 0;
        if (cornerTile >= 0) {
            cornerWidth = SceneNode.tileSet.frameWidth(cornerTile);
            cornerHeight = SceneNode.tileSet.frameHeight(cornerTile);
        }
        if (horizontalTile >= 0) {
            edgeHeight = SceneNode.tileSet.frameHeight(horizontalTile);
        }
        if (verticalTile >= 0) {
            edgeWidth = SceneNode.tileSet.frameWidth(verticalTile);
        }
        // The fill is inset by the vertical edge width on the left and right and the horizontal
        // edge height on the top and bottom. With bounds (83, 52, 154, 161) and 4-pixel edges it
        // becomes (87, 56, 146, 153); corner size plays no part.
        final int innerX = this.clipBounds[0] + edgeWidth;
        final int innerY = this.clipBounds[1] + edgeHeight;
        final int innerWidth = this.clipBounds[2] - (edgeWidth << 1);
        final int innerHeight = this.clipBounds[3] - (edgeHeight << 1);
        // The clip stays on the node's area when this method returns, so the kind's draw routine
        // in paint runs with it unless it sets its own.
        graphics.setClip(this.clipBounds[0], this.clipBounds[1], this.clipBounds[2], this.clipBounds[3]);
        if (fillColor >= 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(innerX, innerY, innerWidth, innerHeight);
        }
        if (horizontalTile >= 0) {
            // Tiles run from just after the top-left corner and stop before the last full tile
            // width. The bottom copy sits at innerY + innerHeight, the area's bottom minus the
            // edge height, and passes variant 1 instead of 0.
            int x = this.clipBounds[0] + cornerWidth;
            final int y = this.clipBounds[1];
            final int tileWidth = SceneNode.tileSet.frameWidth(horizontalTile);
            for (; x < this.clipBounds[0] + this.clipBounds[2] - tileWidth; x += tileWidth) {
                SceneNode.tileSet.drawFrame(graphics, horizontalTile, x, y, 0);
                SceneNode.tileSet.drawFrame(graphics, horizontalTile, x, innerY + innerHeight, 1);
            }
            // An extra tile ending 6 pixels short of the right side closes whatever gap the loop
            // left, however the width divides into tiles; the corners drawn later sit on top of
            // it.
            SceneNode.tileSet.drawFrame(graphics, horizontalTile, this.clipBounds[2] + this.clipBounds[0] - tileWidth - 6, y, 0);
            SceneNode.tileSet.drawFrame(graphics, horizontalTile, this.clipBounds[2] + this.clipBounds[0] - tileWidth - 6, innerY + innerHeight, 1);
        }
        if (verticalTile >= 0) {
            final int x = this.clipBounds[0];
            // Same scheme vertically, starting below the top corner, with the right column at
            // innerX + innerWidth and variant 2; the closing tile is placed 4 pixels up from the
            // bottom.
            int y = this.clipBounds[1] + cornerHeight;
            final int tileHeight = SceneNode.tileSet.frameHeight(verticalTile);
            for (; y < this.clipBounds[1] + this.clipBounds[3] - tileHeight; y += tileHeight) {
                SceneNode.tileSet.drawFrame(graphics, verticalTile, x, y, 0);
                SceneNode.tileSet.drawFrame(graphics, verticalTile, innerX + innerWidth, y, 2);
            }
            SceneNode.tileSet.drawFrame(graphics, verticalTile, x, this.clipBounds[1] + this.clipBounds[3] - tileHeight - 4, 0);
            SceneNode.tileSet.drawFrame(graphics, verticalTile, innerX + innerWidth, this.clipBounds[1] + this.clipBounds[3] - tileHeight - 4, 2);
        }
        // Corners come last, so they cover the ends of the edge runs. The variant arguments are 0
        // for top-left, 2 for top-right, 1 for bottom-left and 3 for bottom-right.
        if (cornerTile >= 0) {
            SceneNode.tileSet.drawFrame(graphics, cornerTile, this.clipBounds[0], this.clipBounds[1], 0);
            SceneNode.tileSet.drawFrame(graphics, cornerTile, this.clipBounds[0] + this.clipBounds[2] - cornerWidth, this.clipBounds[1], 2);
            SceneNode.tileSet.drawFrame(graphics, cornerTile, this.clipBounds[0], this.clipBounds[1] + this.clipBounds[3] - cornerHeight, 1);
            SceneNode.tileSet.drawFrame(graphics, cornerTile, this.clipBounds[0] + this.clipBounds[2] - cornerWidth, this.clipBounds[1] + this.clipBounds[3] - cornerHeight, 3);
        }
    }
    
    /**
     * Applies the single request named by pendingAction to the shared flags or to this node's
     * cursor and leaves pendingAction and pendingValue as they are. The cursor codes 1 and 4 do
     * nothing when screenId is negative.
     */
    final void applyPendingAction() {
        switch (SceneNode.pendingAction) {
            case 0: {
                SceneNode.delayTicks += SceneNode.pendingValue;
                break;
            }
            case 1: {
                if (this.screenId >= 0) {
                    GameCanvas.cursorIndices[this.screenId] = SceneNode.pendingValue;
                    break;
                }
                break;
            }
            case 2: {
                SceneNode.pauseRequested = true;
                break;
            }
            case 3: {
                SceneNode.backRequested = true;
                break;
            }
            case 4: {
                if (this.screenId >= 0) {
                    GameCanvas.cursorIndices[this.screenId] = 0;
                    break;
                }
                break;
            }
            case 5: {
                // The value is narrowed to a byte; only 0, 1 and 2 select an input source in
                // updateState.
                SceneNode.actionType = (byte)SceneNode.pendingValue;
                break;
            }
        }
    }
    
    /**
     * Resets the per-kind fields, then runs the kind's builder. The builder comes after the
     * resets, so values it sets win, such as buildOverlay's timer of 20. Kinds without a case,
     * such as 0, 7 and 55, get only the resets.
     */
    final void initType(final int kind) {
        this.kind = kind;
        this.mode = 0;
        this.state = 0;
        this.activeChild = -1;
        this.nextChild = -1;
        this.needsReset = false;
        this.counter = 0;
        this.timer = -1;
        this.animTick = 0;
        this.layer = 0;
        switch (kind) {
            case 1: {
                this.buildEmpty();
                break;
            }
            case 37: {
                this.buildBagTab();
                break;
            }
            case 38: {
                this.buildEquipmentTab();
                break;
            }
            case 39: {
                this.buildHub();
                break;
            }
            case 20: {
                this.buildSkillGrid();
                break;
            }
            case 19: {
                this.buildHeroStats();
                break;
            }
            case 21: {
                this.buildSkillActions();
                break;
            }
            case 22: {
                this.buildRecruitedList();
                break;
            }
            case 2: {
                this.buildOptions();
                break;
            }
            case 3: {
                this.buildItemUse();
                break;
            }
            case 8: {
                this.buildMessageBox();
                break;
            }
            case 4: {
                // The sound kind uses no builder: cursor screen 28, vertical keys with repeat, and
                // mode 2.
                this.screenId = 28;
                this.mode = 2;
                this.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, true);
                break;
            }
            case 62: {
                this.buildStory();
                break;
            }
            case 23: {
                this.buildGearList();
                break;
            }
            case 24: {
                this.buildRecruitList();
                break;
            }
            case 25: {
                this.buildPrompt();
                break;
            }
            case 26: {
                this.buildPartyPanel();
                break;
            }
            case 27: {
                this.buildCharacter();
                break;
            }
            case 28: {
                this.buildFormation();
                break;
            }
            case 31: {
                this.buildSystemMenu();
                break;
            }
            // Kinds 16 and 17 share one layout; 16 gets border tiles 0 to 2 plus the fill, while
            // 17 gets only the fill colour.
            case 16: {
                this.buildSaveSlots();
                this.setOffsets(0, 1, 2, 15377486);
                break;
            }
            case 17: {
                this.buildSaveSlots();
                this.setOffsets(-1, -1, -1, 15377486);
                break;
            }
            case 30: {
                this.buildRecruit();
                break;
            }
            case 32: {
                this.buildBattleItems();
                break;
            }
            case 33: {
                this.buildShop();
                break;
            }
            case 34: {
                this.buildStageList();
                break;
            }
            case 35: {
                this.buildTextBox();
                break;
            }
            case 36: {
                this.buildTextLine();
                break;
            }
            case 6: {
                this.buildAboutPages();
                break;
            }
            // These kinds need only a framed box; update sends them all to GameCanvas.onCancel,
            // and paint has a separate draw routine for each.
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 58: {
                this.setOffsets(0, 1, 2, 15377486);
                break;
            }
            case 5: {
                this.buildHelpPages();
                break;
            }
            case 29: {
                this.buildGear();
                break;
            }
            case 45: {
                this.buildNewGame();
                break;
            }
            case 54: {
                this.buildTip();
                break;
            }
            case 44: {
                // pendingCode must already hold the menu code, since initType does not change it.
                GameCanvas.openMenu(this.pendingCode, 0, 5, -1, 0);
                break;
            }
            case 43: {
                this.buildInventory();
                break;
            }
            case 15: {
                this.setOffsets(6, 12, 7, 16576718);
                break;
            }
            case 46: {
                this.buildRecords();
                break;
            }
            case 18: {
                this.buildPlayers();
                break;
            }
            case 63: {
                this.buildTitleCard();
                break;
            }
            case 47: {
                this.buildRecordList();
                break;
            }
            case 41: {
                this.buildTargetChoice();
                break;
            }
            case 48: {
                this.buildRecordCard();
                break;
            }
            case 57: {
                this.buildGearUpgrade();
                break;
            }
            // No frame or fill, so paint draws only the contents; params is set, so updateState
            // reads input with BACK as the second mask.
            case 60: {
                this.setOffsets(-1, -1, -1, -1);
                this.setParams(262144, GameCanvas.BACK, -1, false);
                break;
            }
            case 51: {
                this.buildQuests();
                break;
            }
            case 59: {
                this.buildCommandMenu();
                break;
            }
            case 49: {
                this.buildRecordTotals();
                break;
            }
            case 42: {
                this.buildMenu();
                break;
            }
            case 52: {
                this.buildPurchase();
                break;
            }
            case 53: {
                this.buildOverlay();
                break;
            }
            case 50: {
                this.buildRecordButtons();
                break;
            }
        }
        // Zeroes the cursor for whatever screenId the node ends with. For kinds whose builder sets
        // none, that is the id left from earlier use of this pooled node, or 0 for one never used.
        GameCanvas.cursorIndices[this.screenId] = 0;
    }
    
    /**
     * The key masks are given DOWN first and UP second, the opposite order from the other vertical
     * lists in this file.
     */
    private void buildItemUse() {
        this.setOffsets(3, 4, 5, 16515028);
        this.screenId = 25;
        this.setParams(GameCanvas.DOWN, GameCanvas.UP, GameCanvas.SELECT, false);
    }
    
    /**
     * mode is the last valid index of list 6, count() - 1; five entries give 4.
     */
    private void buildStageList() {
        this.screenId = 12;
        this.mode = GameCanvas.lists[6].count() - 1;
        this.setOffsets(0, 1, 2, 15377486);
    }
    
    /**
     * Bounds and visibility are set before initType because builders such as buildPartyPanel read
     * clipBounds to place rows, and a builder may still override visible.
     */
    final void init(final int kind, final int x, final int y, final int width, final int height, final boolean visible) {
        this.setClipBounds(x, y, width, height);
        this.visible = visible;
        this.initType(kind);
    }
    
    /**
     * Fills all nine child slots. Their indices are fixed by this order: kinds 16, 4, 5, 6, 7, 2,
     * 45, 52 and 55 at indices 0 to 8. The kind 7 and 55 children get no bounds and so draw no
     * frame.
     */
    private void buildMenu() {
        this.screenId = 0;
        this.mode = 7;
        this.phase = 1;
        this.setParams(GameCanvas.UP | GameCanvas.LEFT, GameCanvas.DOWN | GameCanvas.RIGHT, GameCanvas.SELECT, true);
        SceneNode node = obtain();
        node.init(16, 72, 41, 176, 183, false);
        this.addChild(node);
        node = obtain();
        node.init(4, 72, 16, 176, 208, false);
        node.setOffsets(0, 1, 2, 15377486);
        this.addChild(node);
        node = obtain();
        node.init(5, 72, 16, 176, 208, false);
        node.setOffsets(0, 1, 2, 15377486);
        this.addChild(node);
        node = obtain();
        node.init(6, 72, 16, 176, 208, false);
        node.setOffsets(0, 1, 2, 15377486);
        this.addChild(node);
        node = obtain();
        // initType alone leaves visible as the pooled node had it, so it is cleared explicitly.
        node.initType(7);
        node.visible = false;
        this.addChild(node);
        node = obtain();
        node.init(2, 80, 90, 160, 60, false);
        this.addChild(node);
        node = obtain();
        node.init(45, 0, 0, 320, 240, false);
        this.addChild(node);
        node = obtain();
        node.init(52, 0, 0, 320, 240, false);
        this.addChild(node);
        node = obtain();
        node.initType(55);
        node.visible = false;
        this.addChild(node);
    }
    
    /**
     * layer is set to one line height directly rather than through setLayer.
     */
    private void buildOptions() {
        this.screenId = 20;
        this.mode = 2;
        this.layer = UiConstants.fontHeight;
        this.setOffsets(3, 4, 5, 16515028);
        this.setParams(GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.SELECT, false);
    }
    
    private void buildTitleCard() {
        this.setOffsets(0, 1, 2, 16705994);
    }
    
    private void buildStory() {
        this.setOffsets(0, 1, 2, 16705994);
    }
    
    private void buildMessageBox() {
        this.setOffsets(3, 4, 5, 16515028);
        this.layer = UiConstants.fontHeight;
    }
    
    /**
     * Zero key masks still create params, so updateState runs its input branch for this kind.
     */
    private void buildAboutPages() {
        this.pendingCode = 1541;
        this.screenId = 33;
        this.setParams(0, 0, 0, false);
    }
    
    private void buildHelpPages() {
        this.pendingCode = 1521;
        this.screenId = 34;
        this.setParams(0, 0, 0, false);
    }
    
    /**
     * Horizontal keys with repeat over mode 6 on cursor screen 1. GameCanvas.prepareScreen() runs
     * only after both visible children are attached.
     */
    private void buildHub() {
        this.screenId = 1;
        this.mode = 6;
        this.setOffsets(0, 1, 2, 15377486);
        this.setParams(GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.SELECT, true);
        this.ensureValues(8);
        SceneNode node = obtain();
        node.init(26, 83, 52, 154, 161, true);
        this.addChild(node);
        node = obtain();
        node.init(60, 72, 16, 176, 208, true);
        this.addChild(node);
        GameCanvas.prepareScreen();
    }
    
    /**
     * node2 is a child of this node but a sub-item of the kind-24 list, so the list's update
     * drives it each tick. Its values array exists only because init(35) runs buildTextBox, so
     * init must come before the writes to values[0] and values[2].
     */
    private void buildRecruit() {
        this.setOffsets(-1, -1, -1, -1);
        this.setParams(GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.SELECT, true);
        this.screenId = 9;
        this.mode = 3;
        SceneNode node = obtain();
        node.init(24, 83, 52, 154, 121, true);
        node.phase = 4;
        this.addChild(node);
        SceneNode node2 = obtain();
        node2.init(35, 83, 167, 154, 49, false);
        node2.values[0] = 2;
        node2.visible = true;
        node2.values[2] = 0;
        this.addChild(node2);
        SceneNode node3 = obtain();
        node3.init(25, 83, 52, 154, 161, false);
        this.addChild(node3);
        node3 = obtain();
        node3.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node3);
        node.addSubItem(node2);
        node = obtain();
        node.init(60, 72, 16, 176, 208, true);
        this.addChild(node);
    }
    
    /**
     * Three 53-pixel rows at y 46, 100 and 154 (46 + 54 × i) leave one pixel between rows; a
     * yes/no box, a message box and a kind-60 node follow them.
     */
    private void buildSaveSlots() {
        this.screenId = 14;
        this.mode = 3;
        this.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, true);
        for (int i = 0; i < 3; ++i) {
            final SceneNode obtain = obtain();
            obtain.init(15, 83, 46 + 54 * i, 154, 53, true);
            this.addChild(obtain);
        }
        SceneNode node = obtain();
        node.init(2, 80, 90, 160, 60, false);
        this.addChild(node);
        node = obtain();
        node.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node);
        node = obtain();
        node.init(60, 72, 16, 176, 208, true);
        this.addChild(node);
    }
    
    /**
     * Children in index order: the kind-37 tab, the kind-38 tab on the same bounds but hidden, a
     * kind-35 text box, kind 3, a message box, an empty kind-0 node and kind 60. Each tab's mode
     * is set after init, replacing the 0 initType left.
     */
    private void buildInventory() {
        this.setOffsets(0, 1, 2, 15377486);
        this.setParams(GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.SELECT, true);
        this.screenId = 18;
        this.mode = 2;
        SceneNode node = obtain();
        node.init(37, 83, 79, 155, 80, true);
        this.addChild(node);
        node.mode = 3;
        node = obtain();
        node.init(38, 83, 79, 155, 80, false);
        this.addChild(node);
        node.mode = 3;
        node = obtain();
        node.init(35, 83, 153, 155, 49, false);
        node.visible = true;
        node.values[2] = 0;
        this.addChild(node);
        node = obtain();
        node.init(3, 110, 80, 100, 80, false);
        this.addChild(node);
        node = obtain();
        node.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node);
        node = obtain();
        node.initType(0);
        this.addChild(node);
        node = obtain();
        node.init(60, 72, 16, 176, 208, true);
        this.addChild(node);
    }
    
    /**
     * The inner kind-1 list is both child 0 and the only sub-item, so it is updated on each tick
     * this tab handles itself. screenId 17 is assigned after initType(1), so the cursor reset at
     * the end of initType hits the id the pooled node held before, not 17.
     */
    private void buildBagTab() {
        this.setOffsets(-1, -1, -1, -1);
        this.ensureValues(8);
        this.addValue(-1);
        final SceneNode obtain = obtain();
        obtain.initType(1);
        this.addChild(obtain);
        obtain.ensureValues(8);
        obtain.addValue(-1);
        obtain.screenId = 17;
        // mode is the last index of list 3, and target and focus start at its first entry.
        obtain.mode = GameCanvas.lists[3].count() - 1;
        obtain.phase = 3;
        obtain.target = GameCanvas.lists[3].next;
        obtain.focus = obtain.target;
        obtain.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        this.addSubItem(obtain);
    }
    
    /**
     * Same layout as buildBagTab but over list 4; both lists use cursor screen 17, so they share
     * one cursor value.
     */
    private void buildEquipmentTab() {
        this.setOffsets(-1, -1, -1, -1);
        this.ensureValues(8);
        this.addValue(-1);
        final SceneNode obtain = obtain();
        obtain.initType(1);
        this.addChild(obtain);
        obtain.ensureValues(8);
        obtain.addValue(-1);
        obtain.screenId = 17;
        obtain.mode = GameCanvas.lists[4].count() - 1;
        obtain.phase = 3;
        obtain.target = GameCanvas.lists[4].next;
        obtain.focus = obtain.target;
        obtain.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        this.addSubItem(obtain);
    }
    
    /**
     * mode is the active party size. Cursor 24 is zeroed here and again by initType's last line.
     * buildGearList has already put -1 into the kind-23 child, so after these two appends its
     * values are [-1, -1, mode].
     */
    private void buildGear() {
        this.setOffsets(-1, -1, -1, -1);
        this.setParams(GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.SELECT, false);
        this.screenId = 24;
        this.mode = GameCanvas.activeCount;
        GameCanvas.cursorIndices[this.screenId] = 0;
        SceneNode node = obtain();
        node.init(23, 83, 52, 154, 121, true);
        node.phase = 4;
        node.addValue(-1);
        node.addValue(this.mode);
        this.addChild(node);
        node = obtain();
        node.init(60, 72, 16, 176, 208, true);
        this.addChild(node);
    }
    
    /**
     * The list child copies this node's screenId, which this builder never sets, so it takes
     * whatever id the node already held. Entries come from the first active hero's items; a null
     * first entry gives mode 0 and sets the text box's values[1] to -1.
     */
    private void buildGearList() {
        this.setOffsets(-1, -1, -1, -1);
        this.ensureValues(8);
        this.addValue(-1);
        final SceneNode obtain = obtain();
        obtain.initType(1);
        obtain.screenId = this.screenId;
        obtain.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        obtain.visible = false;
        obtain.phase = 4;
        obtain.target = GameCanvas.heroes[GameCanvas.activeSlots[0]].items.next;
        obtain.focus = obtain.target;
        obtain.mode = ((obtain.target == null) ? 0 : obtain.target.count());
        this.addSubItem(obtain);
        this.addChild(obtain);
        SceneNode node = obtain();
        node.init(57, 83, 62, 154, 151, false);
        node.addValue(-1);
        this.addChild(node);
        node = obtain();
        node.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node);
        node = obtain();
        node.init(35, 83, 167, 154, 49, false);
        // Measured against the text box's own width, clipBounds[2], which init has already set.
        node.setLayer(GameCanvas.measureText(GameCanvas.getString(875), node.clipBounds[2], 1));
        node.visible = true;
        node.values[2] = 0;
        if (obtain.target != null) {
            node.values[1] = obtain.target.key;
        }
        else {
            node.values[1] = -1;
        }
        this.addChild(node);
    }
    
    /**
     * Only select is bound. Cursor screen 31 is the same one buildPrompt uses.
     */
    private void buildGearUpgrade() {
        this.setOffsets(-1, -1, -1, 15377486);
        this.setParams(0, 0, GameCanvas.SELECT, false);
        this.screenId = 31;
        this.ensureValues(8);
        SceneNode node = obtain();
        node.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node);
        node = obtain();
        node.init(2, 80, 90, 160, 60, false);
        this.addChild(node);
        node = obtain();
        node.initType(0);
        this.addChild(node);
    }
    
    /**
     * Hidden list filled by GameCanvas.copyFilteredRecords; cursor screen 19 is also used by
     * buildRecruitedList.
     */
    private void buildRecruitList() {
        this.screenId = 19;
        this.setOffsets(-1, -1, -1, -1);
        this.ensureValues(8);
        this.addValue(-1);
        final SceneNode obtain = obtain();
        obtain.initType(1);
        obtain.screenId = this.screenId;
        obtain.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        obtain.visible = false;
        obtain.phase = 4;
        GameCanvas.copyFilteredRecords(0, obtain, -1);
        this.addChild(obtain);
        this.addSubItem(obtain);
    }
    
    /**
     * Children in index order: kind 2, a message box, an empty kind-0 node and kind 52; the
     * kind-52 child's builder takes one more node from the pool.
     */
    private void buildPrompt() {
        this.setOffsets(-1, -1, -1, 15377486);
        this.setParams(0, 0, GameCanvas.SELECT, false);
        this.screenId = 31;
        this.ensureValues(8);
        SceneNode node = obtain();
        node.init(2, 80, 90, 160, 60, false);
        this.addChild(node);
        node = obtain();
        node.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node);
        node = obtain();
        node.initType(0);
        this.addChild(node);
        node = obtain();
        node.init(52, 0, 0, 320, 240, false);
        this.addChild(node);
    }
    
    /**
     * The 8 value slots are needed by callers that write values[0] to values[2] right after
     * init(35).
     */
    private void buildTextBox() {
        this.setOffsets(6, 12, 7, 16576718);
        this.ensureValues(8);
    }
    
    private void buildTextLine() {
        this.setOffsets(6, 12, 7, 16576718);
        this.ensureValues(8);
    }
    
    /**
     * Adds one 42-pixel row per active slot, stacked from the panel's top; a panel at y 52 with
     * three slots gets rows at 52, 94 and 136. Each row stores its slot number as value 0. The
     * rows plus two more children must fit nine child slots, so at most seven active slots.
     */
    private void buildPartyPanel() {
        this.screenId = 2;
        this.mode = GameCanvas.activeCount;
        this.setOffsets(-1, -1, -1, -1);
        this.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        this.ensureValues(8);
        for (int i = 0; i < GameCanvas.activeCount; ++i) {
            final SceneNode obtain = obtain();
            obtain.init(18, this.clipBounds[0], this.clipBounds[1] + 42 * i, this.clipBounds[2], 42, true);
            obtain.addValue(GameCanvas.activeSlots[i]);
            this.addChild(obtain);
        }
        SceneNode node = obtain();
        node.init(60, 72, 16, 176, 208, true);
        this.addChild(node);
        node = obtain();
        node.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node);
    }
    
    private void buildPlayers() {
        this.setOffsets(-1, -1, -1, -1);
        this.ensureValues(8);
    }
    
    /**
     * Builds nine children, filling the child array, and two sub-items. statNode is given screen 3
     * again after init, matching what buildHeroStats already set.
     */
    private void buildCharacter() {
        this.screenId = 4;
        this.mode = 3;
        this.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, true);
        final SceneNode statNode = obtain();
        statNode.init(19, 83, 52, 154, 61, true);
        statNode.screenId = 3;
        this.addChild(statNode);
        SceneNode node = obtain();
        node.init(20, 83, 113, 154, 60, true);
        this.addChild(node);
        SceneNode node2 = obtain();
        node2.init(35, 83, 167, 154, 49, false);
        node2.visible = true;
        node2.values[2] = 0;
        node2.values[0] = 2;
        this.addChild(node2);
        node = obtain();
        node.init(24, 83, 52, 154, 121, false);
        this.addChild(node);
        node.addSubItem(node2);
        node = obtain();
        node.init(25, 83, 52, 154, 161, false);
        this.addChild(node);
        node = obtain();
        node.init(21, 83, 86, 80, 80, false);
        this.addChild(node);
        node = obtain();
        node.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node);
        // The text box starts on the first active hero's first text id, and the stat node records
        // that hero's slot.
        node2.values[1] = GameCanvas.heroes[GameCanvas.activeSlots[0]].textIds[0];
        statNode.values[1] = GameCanvas.activeSlots[0];
        this.addSubItem(statNode);
        this.addSubItem(node2);
        node = obtain();
        node.init(52, 0, 0, 320, 240, false);
        this.addChild(node);
        node = obtain();
        node.init(60, 72, 16, 176, 208, true);
        this.addChild(node);
        // Both layers index by cursorIndices[3], which statNode's initType zeroed. Unless a call
        // in between changes it, this reads activeSlots[0] and textIds[0], giving string 200 +
        // textIds[0] for the stat node and 472 + textIds[0] for the text box.
        final Sprite sprite = GameCanvas.heroes[GameCanvas.activeSlots[GameCanvas.cursorIndices[statNode.screenId]]];
        statNode.setLayer(GameCanvas.measureText(GameCanvas.getString(200 + sprite.textIds[GameCanvas.cursorIndices[statNode.screenId]]), 65, 0));
        node2.setLayer(GameCanvas.measureText(GameCanvas.getString(472 + sprite.textIds[GameCanvas.cursorIndices[statNode.screenId]]), node2.clipBounds[2], 1));
    }
    
    /**
     * Left and right keys with repeat cycle over the active slot count; no select key is bound.
     */
    private void buildHeroStats() {
        this.setOffsets(-1, -1, -1, -1);
        this.setParams(GameCanvas.LEFT, GameCanvas.RIGHT, 0, true);
        this.screenId = 3;
        this.mode = GameCanvas.activeCount;
        this.ensureValues(8);
        this.addValue(-1);
    }
    
    /**
     * Writes slots directly instead of calling addValue, so valueCount stays 0 while values[0]
     * holds the first active slot and values[1] is -1.
     */
    private void buildSkillGrid() {
        this.setOffsets(-1, -1, -1, -1);
        this.ensureValues(8);
        this.values[1] = -1;
        this.values[0] = GameCanvas.activeSlots[0];
    }
    
    /**
     * The inner kind-1 list is child 0 and the only sub-item, with vertical keys and repeat over
     * mode 3 on cursor screen 5.
     */
    private void buildSkillActions() {
        this.setOffsets(3, 4, 5, 16515028);
        SceneNode node = obtain();
        node.initType(1);
        node.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, true);
        node.screenId = 5;
        node.mode = 3;
        node.phase = 3;
        node.activeChild = -1;
        this.addChild(node);
        this.addSubItem(node);
    }
    
    /**
     * Same arrangement as buildRecruit, with a kind-22 list and a kind-26 panel; node2 becomes the
     * list's sub-item, and its values[0] is set to 0 afterwards.
     */
    private void buildFormation() {
        this.screenId = 6;
        this.mode = 3;
        this.setParams(GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.SELECT, true);
        this.ensureValues(8);
        SceneNode node = obtain();
        node.init(22, 83, 52, 154, 121, true);
        node.phase = 4;
        this.addChild(node);
        SceneNode node2 = obtain();
        node2.init(35, 83, 167, 154, 49, false);
        node2.visible = true;
        node2.values[2] = 0;
        this.addChild(node2);
        SceneNode node3 = obtain();
        node3.init(26, 83, 52, 154, 161, false);
        this.addChild(node3);
        node.addSubItem(node2);
        node2.values[0] = 0;
        node3 = obtain();
        node3.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node3);
        node3 = obtain();
        node3.init(60, 72, 16, 176, 208, true);
        this.addChild(node3);
    }
    
    /**
     * Like buildRecruitList, but copyRecords fills the list from GameCanvas.lists[0]; both use
     * cursor screen 19.
     */
    private void buildRecruitedList() {
        this.screenId = 19;
        this.setOffsets(-1, -1, -1, -1);
        this.ensureValues(8);
        this.addValue(-1);
        final SceneNode obtain = obtain();
        obtain.initType(1);
        obtain.screenId = this.screenId;
        obtain.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        obtain.visible = false;
        obtain.phase = 4;
        GameCanvas.copyRecords(0, obtain, GameCanvas.lists[0]);
        this.addChild(obtain);
        this.addSubItem(obtain);
    }
    
    /**
     * Children 0 to 6 are kinds 17, 4, 5, 2, 8, 56 and 60. The builders for kinds 4 and 5 set no
     * frame, so tiles 6, 12, 7 and their fill are supplied after init.
     */
    private void buildSystemMenu() {
        this.screenId = 8;
        this.setOffsets(-1, -1, -1, -1);
        this.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, true);
        this.mode = 5;
        this.ensureValues(8);
        this.addValue(-1);
        SceneNode node = obtain();
        node.init(17, 83, 52, 154, 161, false);
        this.addChild(node);
        node = obtain();
        node.init(4, 72, 16, 176, 208, false);
        node.setOffsets(6, 12, 7, 16576718);
        this.addChild(node);
        node = obtain();
        node.init(5, 72, 16, 176, 208, false);
        node.setOffsets(6, 12, 7, 16576718);
        this.addChild(node);
        node = obtain();
        node.init(2, 80, 90, 160, 60, false);
        this.addChild(node);
        node = obtain();
        node.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node);
        node = obtain();
        node.init(56, 72, 16, 176, 208, false);
        this.addChild(node);
        node = obtain();
        node.init(60, 72, 16, 176, 208, true);
        this.addChild(node);
    }
    
    /**
     * The first child is taken from the pool without init or initType, so only visible is set. Its
     * kind is whatever the pooled node had, and with clipBounds null after reset() it draws no
     * frame.
     */
    private void buildCommandMenu() {
        this.screenId = 32;
        this.setOffsets(0, 1, 2, 15377486);
        this.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, true);
        this.mode = 4;
        this.ensureValues(8);
        this.addValue(-1);
        SceneNode node = obtain();
        node.visible = false;
        this.addChild(node);
        node = obtain();
        node.init(60, 72, 16, 176, 208, true);
        this.addChild(node);
    }
    
    private void buildEmpty() {
        this.setOffsets(-1, -1, -1, -1);
    }
    
    /**
     * Horizontal keys without repeat over mode 3 on cursor screen 16.
     */
    private void buildTargetChoice() {
        this.screenId = 16;
        this.mode = 3;
        this.setParams(GameCanvas.LEFT, GameCanvas.RIGHT, GameCanvas.SELECT, false);
    }
    
    /**
     * node.screenId is set before initType(1), so initType's final cursor reset zeroes screen 10.
     * target.count() and target.key are read directly, so currentHero.items.next must be non-null
     * here. This node and both sub-items measure the same entry's text, at string indices 791 +
     * key and 875 + key.
     */
    private void buildBattleItems() {
        this.setOffsets(0, 1, 2, 15377486);
        this.screenId = 10;
        SceneNode node = obtain();
        node.screenId = this.screenId;
        node.initType(1);
        node.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        node.target = GameCanvas.currentHero.items.next;
        node.focus = node.target;
        node.mode = node.target.count();
        node.phase = 3;
        this.addChild(node);
        SceneNode node2 = obtain();
        node2.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node2);
        node2 = obtain();
        // Label strip across the full 320-pixel width starting at y 213; its values[0] is 1 here
        // and 5 in buildShop.
        node2.init(36, 0, 213, 320, UiConstants.labelHeight, true);
        node2.values[0] = 1;
        this.addChild(node2);
        this.addSubItem(node);
        this.addSubItem(node2);
        node.setLayer(GameCanvas.measureText(GameCanvas.getString(791 + node.target.key), 90, 0));
        node2.setLayer(GameCanvas.measureText(GameCanvas.getString(875 + node.target.key), node2.clipBounds[2] - 10, 0));
        final SceneNode emptyNode = obtain();
        emptyNode.initType(0);
        this.addChild(emptyNode);
        this.setLayer(GameCanvas.measureText(GameCanvas.getString(791 + node.target.key), 90, 0));
    }
    
    /**
     * Same pattern as buildBattleItems over GameCanvas.lists[5], whose next must be non-null. The
     * label's values[1] holds the first entry's key, so key 2 pairs with strings 793 and 877.
     */
    private void buildShop() {
        this.setOffsets(0, 1, 2, 15377486);
        this.screenId = 11;
        final SceneNode node = obtain();
        node.screenId = this.screenId;
        node.initType(1);
        this.addChild(node);
        node.phase = 3;
        node.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        node.target = GameCanvas.lists[5].next;
        node.focus = node.target;
        node.mode = node.target.count();
        final SceneNode node2 = obtain();
        node2.init(36, 0, 213, 320, UiConstants.labelHeight, true);
        node2.values[0] = 5;
        node2.values[1] = node.target.key;
        this.addChild(node2);
        final SceneNode node3 = obtain();
        node3.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node3);
        this.addSubItem(node);
        this.addSubItem(node2);
        node.setLayer(GameCanvas.measureText(GameCanvas.getString(791 + node.target.key), 90, 0));
        node2.setLayer(GameCanvas.measureText(GameCanvas.getString(875 + node.target.key), node2.clipBounds[2] - 10, 0));
    }
    
    /**
     * No border tiles, with fill colour 0.
     */
    private void buildNewGame() {
        this.setOffsets(-1, -1, -1, 0);
    }
    
    private void buildTip() {
        this.setOffsets(0, 1, 2, 15377486);
        this.pendingCode = 1571;
    }
    
    /**
     * The kind-47 list and the kind-48 card are both sub-items and are updated together each tick.
     * The card's text is measured and filled only if the list's builder left a target.
     */
    private void buildRecords() {
        this.setOffsets(0, 1, 2, 15377486);
        this.screenId = 29;
        this.mode = 2;
        this.setParams(0, 0, GameCanvas.SELECT, true);
        final SceneNode node = obtain();
        node.init(47, 80, 46, 105, 105, true);
        this.addChild(node);
        final SceneNode node2 = obtain();
        node2.init(48, 80, 155, 160, 50, true);
        this.addChild(node2);
        SceneNode panel = obtain();
        panel.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(panel);
        panel = obtain();
        panel.init(49, 72, 16, 176, 208, false);
        this.addChild(panel);
        panel = obtain();
        panel.init(50, 80, UiConstants.buttonX, 160, UiConstants.buttonHeight, false);
        this.addChild(panel);
        panel = obtain();
        panel.init(60, 72, 16, 176, 208, true);
        this.addChild(panel);
        this.addSubItem(node);
        this.addSubItem(node2);
        if (node.target != null) {
            node2.setLayer(GameCanvas.measureText(GameCanvas.getString(1307 + node.target.key), 100, 1));
            GameCanvas.copyNodeInfo(node, node2);
        }
    }
    
    /**
     * phase is the number of whole text lines that fit in 101 pixels; a fontHeight of 16 gives 6.
     * The text index is 1334 plus the first record's key, or just 1334 when mode is 0, so target
     * is not read then.
     */
    private void buildRecordList() {
        this.setOffsets(6, 12, 7, 16576718);
        this.screenId = 30;
        this.phase = 101 / UiConstants.fontHeight;
        this.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        GameCanvas.copyRecords(0, this, GameCanvas.lists[8]);
        this.setLayer(GameCanvas.measureText(GameCanvas.getString(1334 + ((this.mode > 0) ? this.target.key : 0)), 95, 0));
    }
    
    private void buildRecordCard() {
        this.setOffsets(6, 12, 7, 16576718);
        this.ensureValues(8);
    }
    
    /**
     * 18 value slots and all-zero key masks.
     */
    private void buildRecordTotals() {
        this.setOffsets(0, 1, 2, 15377486);
        this.setParams(0, 0, 0, false);
        this.ensureValues(18);
    }
    
    /**
     * 16 value slots and a border from tiles 3, 4 and 5.
     */
    private void buildRecordButtons() {
        this.setOffsets(3, 4, 5, 16515028);
        this.ensureValues(16);
    }
    
    /**
     * Resets GameCanvas.payState whenever a kind-52 node is built, which buildMenu, buildPrompt,
     * buildCharacter and buildOverlay all do.
     */
    private void buildPurchase() {
        final SceneNode obtain = obtain();
        this.setOffsets(0, 1, 2, 16705994);
        obtain.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(obtain);
        GameCanvas.payState = 0;
    }
    
    /**
     * The timer of 20 set here holds until show or showFor replaces it; the kind-52 child is
     * hidden after its initType.
     */
    private void buildOverlay() {
        this.timer = 20;
        SceneNode node = obtain();
        node.initType(52);
        this.addChild(node);
        node.visible = false;
    }
    
    /**
     * Forces visible to true whatever init passed. Child 0 is a pooled node only given kind 0.
     * Child 1 is a text box on the first entry of GameCanvas.lists[7], whose next must be non-null
     * because its key is read.
     */
    private void buildQuests() {
        this.setOffsets(0, 1, 2, 15377486);
        this.visible = true;
        this.setParams(GameCanvas.UP, GameCanvas.DOWN, GameCanvas.SELECT, false);
        this.screenId = 27;
        SceneNode node = obtain();
        node.kind = 0;
        this.addChild(node);
        node = obtain();
        node.init(35, 83, 160, 154, 49, true);
        node.values[0] = 7;
        node.values[2] = 1;
        node.target = GameCanvas.lists[7].next;
        node.setLayer(GameCanvas.measureText(GameCanvas.getString(1296 + node.target.key), node.clipBounds[2], 1));
        this.addChild(node);
        this.addSubItem(node);
        node = obtain();
        node.init(8, 90, UiConstants.boxX, 140, UiConstants.boxHeight, false);
        this.addChild(node);
    }
}
