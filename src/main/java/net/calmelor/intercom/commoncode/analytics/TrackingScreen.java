package net.calmelor.intercom.commoncode.analytics;

/**
 * Экран для фиксации в аналитике
 */
public class TrackingScreen {
	/**
	 * Set only in the constructor. It is sent as item_name by trackScreenView.
	 */
	private String name;

	public TrackingScreen(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
