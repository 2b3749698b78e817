package com.dianping.am.model;

/**
 * A shop category as the server lists it: name, icon path and id, and, in the all-categories
 * tree, the id of its parent (0 for a top-level category).
 */
public class Category {
	private String name;
	private final String favIcon;
	private final int id;
	private int parentId;

	public Category(String name, String favIcon, int id) {
		this.name = name;
		this.favIcon = favIcon;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
}
