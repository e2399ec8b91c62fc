/*
 * One entry's membership in one group; several groups mean several links.
 */
package com.brabeza;

public class RowItemLink {
	public Entry entry;
	public NamedItem item;

	public RowItemLink(Entry entry, NamedItem item) {
		this.entry = entry;
		this.item = item;
	}
}
