package net.calmelor.intercom.commoncode.analytics;

/**
 * Элемент для фиксации просмотра в аналитике. trackItemView sends it as Firebase's view_item with
 * its id, name and category.
 */
public class ItemView {
	private String id;
	private String name;
	private String category;

	public ItemView(String id, String name, String category) {
		this.id = id;
		this.name = name;
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}
}
