/*
 * Stand-in for the Pushlet library's event (nl.justobjects.pushlet.core.Event), which no package
 * registry serves: an event is its named fields, of which the app reads getField alone.
 */
package nl.justobjects.pushlet.core;

import java.util.Map;

public class Event {
	private final Map<String, String> fields;

	public Event(Map<String, String> fields) {
		this.fields = fields;
	}

	/** The field's value, or null when the event has no such field. */
	public String getField(String name) {
		return fields.get(name);
	}
}
