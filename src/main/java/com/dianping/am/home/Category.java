package com.dianping.am.home;

/**
 * A category as the home grid shows it: its name, icon address and id.
 */
public class Category {
	private final String name;
	private final int id;

	public Category(String name, String favIcon, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
}
