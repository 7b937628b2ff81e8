/**
 * The menu engine GameEngine drives. A menu's data is {item ids, {enabled mask, shown mask, label
 * type, selected item}, labels, -, -, {title id, subtitle id}}; it is shown in TextMenu's list box,
 * which lists the shown items only and which GameEngine paints and updates every frame.
 */
public final class UiScript {
	/** The menu that TextMenu's list box is showing; older menu data no longer drives it. */
	private static Object[] current;

	public static Object[] dispatch(int script, int op, Object[] args, Object[] menuData) {
		switch (op) {
			case 0:
				return open(args);
			case 1: {
				// The box is {x, y, width, height, layout flags}; laying it out again resets the
				// scroll, so the selection is brought back into view.
				int[] box = (int[]) args[0];
				TextMenu.setBounds(box[0], box[1], box[2], box[3], box[4]);
				TextMenu.moveSelection(TextMenu.selected);
				return menuData;
			}
			case 3:
				update(menuData);
				return menuData;
			default:
				// Op 2 (paint) needs nothing here: the list box is TextMenu's, and GameEngine
				// paints TextMenu just before it asks the menu to paint.
				return null;
		}
	}

	private static Object[] open(Object[] args) {
		Object[] menuData = new Object[6];
		menuData[0] = args[0];
		int[] state = (int[]) args[1];
		menuData[1] = state;
		menuData[5] = args[2];
		String[] labels = (String[]) GameEngine.buildMenuLabels(0, 0, menuData);
		String[] titles = (String[]) GameEngine.buildMenuLabels(0, 1, menuData);
		menuData[2] = labels;
		// When no title labels come back, the title and subtitle are passed as null.
		TextMenu.openList(labels, state[1], titles == null ? null : titles[0], titles == null ? null : titles[1]);
		current = menuData;
		// The selected item is reselected when it is shown; otherwise the first shown item is.
		int position = 0;
		// The last match wins; when the selected item is not shown, position stays 0.
		for (int i = 0; i < TextMenu.selectionIndices.length; i++) {
			if (TextMenu.selectionIndices[i] == state[3]) {
				position = i;
			}
		}
		TextMenu.moveSelection(position);
		// With nothing shown, state[3] keeps its old value.
		if (TextMenu.selectionIndices.length > 0) {
			state[3] = TextMenu.selectionIndices[TextMenu.selected];
		}
		return menuData;
	}

	/**
	 * Keeps menuData[1][3] the item under TextMenu's selection. A shown item that is not enabled
	 * cannot be selected: the selection moves on past it in the direction it came from.
	 */
	private static void update(Object[] menuData) {
		if (menuData != current || TextMenu.mode != TextMenu.MODE_LIST || TextMenu.selectionIndices.length == 0) {
			return;
		}
		int[] state = (int[]) menuData[1];
		int[] shown = TextMenu.selectionIndices;
		int previous = 0;
		for (int i = 0; i < shown.length; i++) {
			if (shown[i] == state[3]) {
				previous = i;
			}
		}
		int position = TextMenu.selected;
		// A move to a position at or after the previous one searches forward; any other move
		// searches backward.
		int step = position >= previous ? 1 : -1;
		// This runs at most one full round: if no shown item is enabled, position ends where it
		// started.
		for (int tries = 0; tries < shown.length && (state[0] & MaskTable.masks[shown[position]]) == 0; tries++) {
			// Adding the length keeps the remainder non-negative: stepping back from 0 in 5 items
			// gives (0 - 1 + 5) % 5 = 4.
			position = (position + step + shown.length) % shown.length;
		}
		TextMenu.moveSelection(position);
		state[3] = shown[position];
	}
}
