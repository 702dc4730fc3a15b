/**
 * Fixed pool of 512 reusable doubly linked nodes, each holding a key, a value and an extra int,
 * plus list helpers that walk from a head node. Nodes come from obtain and go back through
 * recycle, which share the static stack index poolSize, so initPool must run first. addOrUpdate
 * keeps a list in ascending key order: it inserts positive amounts as new nodes, combines the
 * amount into an existing key through GameCanvas.applyOperation, and unlinks non-head nodes whose
 * value falls to zero or below.
 */
public final class PoolNode implements UiConstants {
	PoolNode prev;
	PoolNode next;
	byte flags;
	int key;
	int value;
	int extra;

	private PoolNode( ) {
		reset( );
	}

	final void unlink( ) {
		prev = null;
		next = null;
	}

	private void reset( ) {
		prev = null;
		next = null;
		flags = 0;
		key = 0;
		value = 0;
		extra = 0;
	}

	static PoolNode[] pool = null;
	static int poolSize = 0;

	static void initPool( ) {
		if ( null == pool ) {
			pool = new PoolNode[512];
			// poolSize is the index of the top free node, so 511 means all 512 nodes are free.
			poolSize = 511;
			for ( int i = 0; i < 512; ++i ) {
				pool[i] = new PoolNode( );
			}
		}
	}

	static PoolNode obtain( ) {
		PoolNode node = pool[poolSize];
		--poolSize;
		// The reset clears links and data left by the node's previous use.
		node.reset( );
		return node;
	}

	final void recycle( ) {
		++poolSize;
		pool[poolSize] = this;
	}

	final int count( ) {
		int count = 0;
		for ( PoolNode p = this; null != p; p = p.next ) {
			++count;
		}
		return count;
	}

	final PoolNode nodeAt( int index ) {
		PoolNode p = null;
		// Index 0 is this node itself; there is no bound check, so index must be below count().
		if ( 0 > index ) {
			return null;
		} else {
			p = this;
			for ( int i = 0; i < index; ++i ) {
				p = p.next;
			}
			return p;
		}
	}

	final PoolNode last( ) {
		PoolNode p = this;
		while ( null != p.next ) {
			p = p.next;
		}
		return p;
	}

	/**
	 * Returns the node just before the first key at least key, or the last node; with keys 1, 4, 9
	 * and key 5 it returns the node with key 4.
	 */
	final PoolNode findAtOrAfter( int key ) {
		PoolNode p;
		for ( p = this; null != p; p = p.next ) {
			if ( null == p.next ) {
				return p;
			} else if ( p.next.key >= key ) {
				return p;
			}
		}
		return p;
	}

	final PoolNode findByKey(int key) {
		// The walk starts at next, so the head node's own key is never matched.
		for (PoolNode node = next; null != node; node = node.next) {
			if (node.key == key) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Returns this on an equal key, null when this key is larger, otherwise the last node whose
	 * key does not exceed key.
	 */
	private PoolNode findInsertPoint(int key) {
		PoolNode node = null;
		if (this.key == key) {
			return this;
		} else if (this.key > key) {
			return null;
		} else {
			for (node = this; null != node.next; node = node.next) {
				if (node.next.key > key) {
					return node;
				}
			}
			return node;
		}
	}

	final void insertAfter(PoolNode node) {
		// When this is the tail, node.next is not touched, which relies on obtain having cleared
		// it.
		if (null != next) {
			next.prev = node;
			node.next = next;
		}
		next = node;
		node.prev = this;
	}

	static void addOrUpdate(PoolNode node, int key, int mode, int amount, int extra) {
		PoolNode found = null;
		PoolNode target = null;
		if (node == null) {
			return;
		}
		// A key below the head's is placed right after the head, so the head stays first in the
		// list.
		if (key < node.key) {
			if (amount > 0) {
				target = obtain();
				target.key = key;
				target.value = amount;
				target.extra = extra;
				node.insertAfter(target);
			}
		} else if ((found = node.findInsertPoint(key)).key == key) {
			found.value = GameCanvas.applyOperation(found.value, mode, amount);
			// The head is never removed even at zero or below, so callers keep a valid list start.
			if (found.value <= 0 && !node.equals(found)) {
				// Detaching before recycling rejoins the neighbours and clears the node's links.
				found.detach();
				found.recycle();
			}
		} else if (amount > 0) {
			target = obtain();
			target.key = key;
			target.value = amount;
			found.insertAfter(target);
		}
	}

	final void detach( ) {
		if ( null != prev ) {
			prev.next = next;
		}
		if ( null != next ) {
			next.prev = prev;
		}
		next = null;
		prev = null;
	}
}
