/*
 * Ordered list of IntValue elements; addItem appends and keeps duplicates.
 */
package com.brabeza;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
	public static int flag;

	public List<IntValue> items = new ArrayList<IntValue>();

	public void addItem(IntValue item) {
		items.add(item);
	}
}
