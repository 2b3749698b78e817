package com.dianping.am.home;

/**
 * The home grid's category: the same record as {@link com.dianping.am.model.Category}.
 */
public class Category extends com.dianping.am.model.Category {

	public Category(String name, String favIcon, int id) {
		super(name, favIcon, id);
	}
}
