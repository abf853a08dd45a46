/*
 * Keeps a step's fixed source position, its renamable name and an optional anchor. The anchor
 * falls back to the current name.
 */
package ucd.pacc.model;

import java.util.Objects;
import java.util.stream.Stream;

/** A step of a process graph: its name, its anchor (the name its edges use in the server's JSON)
 * and where it was read.
 */
public abstract class Step {
	private final ParseSourcePosition position;
	/**
	 * Not final, so a step can be renamed after it is built.
	 */
	private StepName name;
	/**
	 * Null until set, and getAnchor then gives the name.
	 */
	private StepName anchor;

	protected Step(ParseSourcePosition position, StepName name) {
		this.position = Objects.requireNonNull(position);
		this.name = Objects.requireNonNull(name);
	}

	public StepName getName() {
		return name;
	}

	public void setName(StepName name) {
		this.name = Objects.requireNonNull(name);
	}

	public StepName getAnchor() {
		// For example, for a step named "deploy" with no anchor this gives "deploy"; after
		// setName("install") it gives "install".
		return anchor != null ? anchor : name;
	}

	public void setAnchor(StepName anchor) {
		// Passing null brings back the fall-back to the name.
		this.anchor = anchor;
	}

	public ParseSourcePosition getPosition() {
		return position;
	}

	/** Every action of this step, whatever case or event it belongs to. */
	public abstract Stream<StepAction> getActionStream();

	/** The PAC keyword of this kind of step. */
	public abstract String getPacStepKeyword();
}
