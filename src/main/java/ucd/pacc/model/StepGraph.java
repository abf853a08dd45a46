/*
 * Owns one start step and one finish step per graph and keeps the added steps in order. Name and
 * anchor lookup maps are supplied later from outside. Lookups by name or by anchor need the
 * matching setter to have run first; otherwise they throw.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** The steps of one process graph: a start step, the added steps and a finish step, with the
 * lookups by name and by anchor that the populate processors fill in.
 */
public class StepGraph {
	/**
	 * The position of the start and finish steps, which no source declares.
	 */
	static final ParseSourcePosition DEFAULT_POSITION = new ParseSourcePosition(new ParseSourceName("graph"), 0, 0);

	/**
	 * Each graph builds its own start and finish steps, so these are never shared between graphs.
	 */
	private final StartStep startStep = new StartStep();
	private final FinishStep finishStep = new FinishStep();
	/**
	 * Holds only the added steps; the start and finish steps are kept apart and joined in by
	 * getSteps.
	 */
	private final List<Step> steps = new ArrayList<>();
	private Optional<Map<StepName, Step>> stepByNameMap = Optional.empty();
	private Optional<Map<StepName, Step>> stepByAnchorMap = Optional.empty();

	public StartStep getStartStep() {
		return startStep;
	}

	public FinishStep getFinishStep() {
		return finishStep;
	}

	public void addStep(Step step) {
		steps.add(Objects.requireNonNull(step));
	}

	/** The start step, then the added steps in the order they were added, then the finish step. */
	public List<Step> getSteps() {
		// Builds a new list on each call: with three added steps it has five entries, and steps
		// added later do not appear in it.
		List<Step> all = new ArrayList<>(steps.size() + 2);
		all.add(startStep);
		all.addAll(steps);
		all.add(finishStep);
		return Collections.unmodifiableList(all);
	}

	public void setStepByNameMap(Map<StepName, Step> stepByNameMap) {
		// Stores the given map itself; Optional.of throws NullPointerException on null.
		this.stepByNameMap = Optional.of(stepByNameMap);
	}

	public void setStepByAnchorMap(Map<StepName, Step> stepByAnchorMap) {
		// Stores the given map itself; Optional.of throws NullPointerException on null.
		this.stepByAnchorMap = Optional.of(stepByAnchorMap);
	}

	/** Empty until the map is set. */
	public Optional<Map<StepName, Step>> getStepByNameMap() {
		return stepByNameMap;
	}

	/** Throws IllegalStateException when the map has not been set yet. */
	public Optional<Step> getStepByName(StepName name) {
		// Gives an empty Optional when the map has no entry for the name.
		return Optional.ofNullable(stepByNameMap.orElseThrow(() -> new IllegalStateException("step-by-name map not set")).get(name));
	}

	/** Throws IllegalStateException when the map has not been set yet. */
	public Optional<Step> getStepByAnchor(StepName anchor) {
		// Gives an empty Optional when the map has no entry for the anchor.
		return Optional.ofNullable(stepByAnchorMap.orElseThrow(() -> new IllegalStateException("step-by-anchor map not set")).get(anchor));
	}
}
