/*
 * Holds up to three optional action lists, one each for success, failure and completion. The
 * Optional setters reject null but accept empty. The getOrCreate methods add a list the first time
 * a caller needs it, and getActionStream flattens whatever lists exist. Each list is created with
 * its matching event, so a list never sits under the wrong outcome.
 */
package ucd.pacc.model;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/** The actions of a step on success, on failure and on completion; each list may be absent. */
public class ActionGroup {
	private Optional<ActionsOnEvent> actionsOnSuccess = Optional.empty();
	private Optional<ActionsOnEvent> actionsOnFailure = Optional.empty();
	private Optional<ActionsOnEvent> actionsOnComplete = Optional.empty();

	public Optional<ActionsOnEvent> getActionsOnSuccess() {
		return actionsOnSuccess;
	}

	public void setActionsOnSuccess(Optional<ActionsOnEvent> actionsOnSuccess) {
		this.actionsOnSuccess = Objects.requireNonNull(actionsOnSuccess);
	}

	public Optional<ActionsOnEvent> getActionsOnFailure() {
		return actionsOnFailure;
	}

	public void setActionsOnFailure(Optional<ActionsOnEvent> actionsOnFailure) {
		this.actionsOnFailure = Objects.requireNonNull(actionsOnFailure);
	}

	public Optional<ActionsOnEvent> getActionsOnComplete() {
		return actionsOnComplete;
	}

	public void setActionsOnComplete(Optional<ActionsOnEvent> actionsOnComplete) {
		this.actionsOnComplete = Objects.requireNonNull(actionsOnComplete);
	}

	public ActionsOnEvent getOrCreateActionsOnSuccess() {
		// Created on first use and reused after, so repeated calls add to the same list; the other
		// two getOrCreate methods work the same way.
		if (!actionsOnSuccess.isPresent()) {
			actionsOnSuccess = Optional.of(new ActionsOnEvent(ActionsOnEvent.Event.SUCCESS));
		}
		return actionsOnSuccess.get();
	}

	public ActionsOnEvent getOrCreateActionsOnFailure() {
		if (!actionsOnFailure.isPresent()) {
			actionsOnFailure = Optional.of(new ActionsOnEvent(ActionsOnEvent.Event.FAILURE));
		}
		return actionsOnFailure.get();
	}

	public ActionsOnEvent getOrCreateActionsOnComplete() {
		if (!actionsOnComplete.isPresent()) {
			actionsOnComplete = Optional.of(new ActionsOnEvent(ActionsOnEvent.Event.COMPLETE));
		}
		return actionsOnComplete.get();
	}

	/** The actions on success, then on failure, then on completion. */
	public Stream<StepAction> getActionStream() {
		// Absent lists are skipped. For example, success [A] and completion [B, C] with no failure
		// list give A, B, C.
		return Stream.of(actionsOnSuccess, actionsOnFailure, actionsOnComplete)
				.flatMap(Optional::stream)
				.flatMap(a -> a.getActions().stream());
	}
}
