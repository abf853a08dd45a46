/*
 * Ties an action list to the event that triggers it; the Event enum maps each event to its PAC
 * keyword and to the server's JSON edge type.
 */
package ucd.pacc.model;

import java.util.Objects;

/** The actions a step takes on one way of ending (success, failure or completion). */
public class ActionsOnEvent extends ActionList {
	/** How a step ended. The JSON keyword is the server's edge type. */
	public enum Event implements ModelValueEnum {
		SUCCESS("success", "SUCCESS"),
		FAILURE("failure", "FAILURE"),
		/**
		 * Taken whichever way the step ended; the server calls it ALWAYS.
		 */
		COMPLETE("complete", "ALWAYS");

		private final String pacKeyword;
		private final String jsonKeyword;

		/**
		 * Both keywords are fixed per constant; for example, FAILURE has the PAC keyword failure
		 * and the JSON keyword FAILURE.
		 */
		Event(String pacKeyword, String jsonKeyword) {
			this.pacKeyword = pacKeyword;
			this.jsonKeyword = jsonKeyword;
		}

		@Override
		public String getPacKeyword() {
			return pacKeyword;
		}

		@Override
		public String getJsonKeyword() {
			return jsonKeyword;
		}
	}

	private final Event event;

	public ActionsOnEvent(Event event) {
		// The event is fixed at construction; a null throws NullPointerException, so getEvent
		// never returns null.
		this.event = Objects.requireNonNull(event);
	}

	public Event getEvent() {
		return event;
	}
}
