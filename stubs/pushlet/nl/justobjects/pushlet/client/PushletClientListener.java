/*
 * Stand-in for the Pushlet library's listener (nl.justobjects.pushlet.client), which no package
 * registry serves: what a listening PushletClient hands its events to.
 */
package nl.justobjects.pushlet.client;

import nl.justobjects.pushlet.core.Event;

public interface PushletClientListener {
	/** The event stream ended while still listening. */
	void onAbort(Event theEvent);

	/** An event published on a subscribed subject. */
	void onData(Event theEvent);

	void onHeartbeat(Event theEvent);

	/** The server answered listen with an error. */
	void onError(String theError);
}
