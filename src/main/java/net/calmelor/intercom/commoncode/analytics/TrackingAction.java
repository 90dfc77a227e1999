package net.calmelor.intercom.commoncode.analytics;

/**
 * Действие для фиксации в аналитике. The action is sent as item_action under the event name,
 * which trackAction passes separately.
 */
public class TrackingAction {
	/**
	 * The event the action belongs to; kept with it, though only the action is sent.
	 */
	private String event;
	/**
	 * The action, for example "login by partner". Sent as item_action by trackAction.
	 */
	private String name;

	public TrackingAction(String event, String action) {
		this.event = event;
		this.name = action;
	}

	public String getName() {
		return name;
	}
}
