/**
 * Keeps a static singly linked list of entries that is built by sorted insertion and then walked
 * once to draw everything in list order. insertSorted places an entry by its sortX/sortY pair,
 * with two special cases for the Unit.bestTarget and Squad.activeTarget pair. processQueue first
 * draws each listed entry found in Game.overlayEntities through drawOverlay. It then makes a
 * second pass that draws the cursor, the markers and each remaining entry as a Unit, empties the
 * list and draws the mini map. Entries must be inserted again before the next processQueue call.
 */
class SoundEvent {
	public static byte[] buffer;
	public int startTime;
	public int sortX;
	public int sortY;
	public int lastTick;
	public int loopCount;
	public int volume;
	public int priority;
	public static SoundEvent head = null;
	public SoundEvent next = null;

	/**
	 * The filename and identifier are not used; the call only links this entry into the list.
	 */
	public final void enqueue(String filename, int identifier) {
		insertSorted();
	}

	// Inserts this entry into the list ordered by sortX/sortY.
	public final void insertSorted() {
		// Cleared first so that a stale link from an earlier list cannot survive if the entry is
		// appended at the end.
		this.next = null;
		SoundEvent current = SoundEvent.head;
		SoundEvent previous = null;
		while (current != null) {
			// When this is bestTarget and it meets activeTarget, it goes after activeTarget if
			// canFlee is false and before it otherwise.
			if (this == Unit.bestTarget && current == Squad.activeTarget) {
				if (Unit.canFlee == false) {
					previous = current;
					current = current.next;
				}
				break;
			}
			// When this is activeTarget and it meets bestTarget, it always goes in front of it.
			if (this == Squad.activeTarget && current == Unit.bestTarget) {
				if (Unit.canFlee == false) {
					
				}
				break;
			}
			// The walk stops at the first entry that is no smaller on both keys, e.g. (3,5) passes
			// (2,9) and stops before (4,6).
			if (this.sortX <= current.sortX) {
				if (this.sortY <= current.sortY) {
					break;
				}
			}
			previous = current;
			current = current.next;
		}
		this.next = current;
		if (previous != null) {
			previous.next = this;
		} else {
			SoundEvent.head = this;
		}
	}

	public static final void processQueue() throws Exception {
		if (Game.overlayEntities != null) {
			for (SoundEvent current = SoundEvent.head; current != null; current = current.next) {
				boolean found = false;
				for (int index = 0; index < Game.overlayEntities.length; index++) {
					// Once a match is drawn, setting index to the length ends the scan, so each
					// entry is drawn at most once per pass.
					if (found != false) {
						index = Game.overlayEntities.length;
					} else if (current == Game.overlayEntities[index]) {
						Game.drawOverlay(current, index);
						found = true;
					}
				}
			}
		}
		for (SoundEvent current = SoundEvent.head; current != null; current = current.next) {
			if (current == Game.cursor) {
				Game.drawCursor();
				if (current.next == Game.cursor) {
					
				}
			} else if (current != Game.leftMarker && current != Game.rightMarker) {
				boolean found = false;
				if (Game.overlayEntities != null) {
					for (int index = 0; index < Game.overlayEntities.length; index++) {
						if (found != false) {
							index = Game.overlayEntities.length;
						} else if (current == Game.overlayEntities[index]) {
							found = true;
						}
					}
				}
				// Every list entry that is not the cursor, a marker or an overlay entity must be a
				// Unit, or this cast throws.
				if (found == false) {
					((Unit) current).draw();
				}
			} else {
				Game.drawMarker(current);
			}
		}
		// Emptying the list here means the next processQueue draws nothing unless entries are
		// inserted again.
		SoundEvent.head = null;
		Unit.drawMiniMap();
	}

}
