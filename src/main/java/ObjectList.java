/**
 * A growable list of game objects; items[0..count-1] are the live entries, in insertion order.
 */
public final class ObjectList {
	public GameObject[] items = new GameObject[16];
	public int count;

	public void add(GameObject o) {
		if (count == items.length) {
			// The list starts at 16, never 0, so doubling always makes room.
			GameObject[] grown = new GameObject[count * 2];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[count++] = o;
	}

	/** Keeps the order of the others, so the depth sort and updates stay stable. */
	public boolean remove(GameObject o) {
		for (int i = 0; i < count; i++) {
			if (items[i] == o) {
				System.arraycopy(items, i + 1, items, i, count - i - 1);
				// The freed slot is nulled so the list does not keep the object alive.
				items[--count] = null;
				return true;
			}
		}
		return false;
	}

	public void clear() {
		for (int i = 0; i < count; i++) {
			items[i] = null;
		}
		count = 0;
	}

	/**
	 * For a list of zone boxes: true when o's centre lies inside one of them.
	 */
	public boolean inside(GameObject o) {
		for (int i = 0; i < count; i++) {
			GameObject zone = items[i];
			// The test uses o's centre against the zone's box, top and left edges included.
			if (ScreenState.pointInRect(o.posX, o.posY, zone.posX + zone.offX, zone.posY + zone.offY, zone.sizeW, zone.sizeH)) {
				return true;
			}
		}
		return false;
	}
}
