/*
 * A group with a numeric id; ImportResult also keys it by name.
 */
package com.brabeza;

public class NamedItem {
	public int id;
	public String name;

	public NamedItem(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
