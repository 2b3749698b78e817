/*
 * Builds a filter model from one server object: a filter name plus categories, each holding
 * choices with a name, icon URL, count and owning category name. The constructor fills three views
 * of the same data that callers read together. orders keeps category names in server order,
 * indexedChoices maps a name to its choice list, and choices joins every list in that order. When
 * nothing is selected, the first choice of the first category stands in.
 */
package com.dianping.am.searchshop;

import com.dianping.archive.DPObject;

import java.util.ArrayList;
import java.util.HashMap;

public class Filter {

	private static final int CATEGORIES = 65044;
	/**
	 * Uses the same numeric key as CATEGORY_NAME.
	 */
	private static final int FILTER_NAME = 35464;
	private static final int CATEGORY_CHOICES = 43038;
	private static final int CATEGORY_NAME = 35464;
	private String filterName;
	private ArrayList<String> orders;
	private HashMap<String, ArrayList<FilterChoice>> indexedChoices;
	private ArrayList<FilterChoice> choices;
	private String selectedItem;
	
	public Filter(DPObject filter) {
		this.setFilterName(filter.getString(FILTER_NAME));

		DPObject[] categories = filter.getArray(CATEGORIES);
		indexedChoices = new HashMap<String, ArrayList<FilterChoice>>();
		choices = new ArrayList<FilterChoice>();
		setOrders(new ArrayList<String>());

		for (DPObject category : categories) {
			String categoryName = category.getString(CATEGORY_NAME);
			// A missing name becomes "" so it can still serve as a map key and an order entry;
			// IndexedListFilterAdapter leaves such names out of its sections.
			if (categoryName == null) {
				categoryName = "";
			}

			orders.add(categoryName);

			ArrayList<FilterChoice> categoryChoices = new ArrayList<FilterChoice>();
			DPObject[] categoryChoicesObj = category
					.getArray(CATEGORY_CHOICES);
			for (DPObject categoryChoice : categoryChoicesObj) {
				FilterChoice choice = new FilterChoice();
				choice.setChoiceIconUrl(categoryChoice.getString("Icon"));
				choice.setChoiceName(categoryChoice.getString("Keyword"));
				choice.setChoiceCount(categoryChoice.getInt("Count"));
				// Each choice records its category name, which IndexedListFilterAdapter uses to
				// find section boundaries.
				choice.setChoiceIndex(categoryName);
				categoryChoices.add(choice);
			}

			// A repeated category name replaces the earlier list in the map, while orders and
			// choices keep both copies.
			indexedChoices.put(categoryName, categoryChoices);
			choices.addAll(categoryChoices);
		}

	}

	public HashMap<String, ArrayList<FilterChoice>> getIndexed_choices() {
		return indexedChoices;
	}

	public void setIndexed_choices(
			HashMap<String, ArrayList<FilterChoice>> indexed_choices) {
		this.indexedChoices = indexed_choices;
	}

	public ArrayList<FilterChoice> getChoices() {
		return choices;
	}

	public void setChoices(ArrayList<FilterChoice> choices) {
		this.choices = choices;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public ArrayList<String> getOrders() {
		return orders;
	}

	public void setOrders(ArrayList<String> orders) {
		this.orders = orders;
	}

	public ArrayList<FilterChoice> getChoiceByCategory(String category){
		// Returns null for a name not in the map.
		return indexedChoices.get(category);
	}
	
	public String getDefaultName() {
		// Needs at least one category and a non-empty first choice list; otherwise get(0) throws.
		return getChoiceByCategory(getOrders().get(0)).get(0).getChoiceName();
	}

	public String getSelectedItem() {
		// Until a selection is set, the first choice's name stands in.
		return selectedItem != null ? selectedItem : getDefaultName();
	}

	public void setSelectedItem(String selectedItem) {
		this.selectedItem = selectedItem;
	}

	/**
	 * Non-static inner class, so each choice holds a reference to its Filter.
	 */
	public class FilterChoice {

		private String choiceName;

		public String getChoiceName() {
			return choiceName;
		}

		public void setChoiceName(String choiceName) {
			this.choiceName = choiceName;
		}

		public String getChoiceIconUrl() {
			return choiceIconUrl;
		}

		public void setChoiceIconUrl(String choiceIconUrl) {
			this.choiceIconUrl = choiceIconUrl;
		}

		public int getChoiceCount() {
			return choiceCount;
		}

		public void setChoiceCount(int count) {
			this.choiceCount = count;
		}

		public String getChoiceIndex() {
			return choiceIndex;
		}

		public void setChoiceIndex(String choiceIndex) {
			this.choiceIndex = choiceIndex;
		}

		private String choiceIconUrl;
		private int choiceCount;
		private String choiceIndex;
	}

}
