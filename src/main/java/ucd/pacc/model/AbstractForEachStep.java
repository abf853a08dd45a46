/*
 * Holds what every for-each step shares: a nested step graph, the tags that choose what to
 * iterate, and an iteration limit. Subclasses reach the limit through the protected accessors.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Base of the steps that run a nested graph once for each agent or resource tag picked by tags. */
public abstract class AbstractForEachStep extends ActionGroupStep implements StepGraphContainer {
	/**
	 * Starts as an empty graph, so a container always has one; setGraph replaces it and rejects
	 * null.
	 */
	private StepGraph graph = new StepGraph();
	private final List<ResourceTagName> tags = new ArrayList<>();
	/**
	 * Unlimited until set, as when the user gives no limit.
	 */
	private Concurrency maxConcurrentIterations = Concurrency.unlimited();

	protected AbstractForEachStep(ParseSourcePosition position, StepName name) {
		super(position, name);
	}

	@Override
	public StepGraph getGraph() {
		return graph;
	}

	@Override
	public void setGraph(StepGraph graph) {
		this.graph = Objects.requireNonNull(graph);
	}

	public void addTag(ResourceTagName tag) {
		// Null tags are rejected; duplicates are kept.
		tags.add(Objects.requireNonNull(tag));
	}

	/** In the order they were added. */
	public List<ResourceTagName> getTags() {
		// A read-only view, so tags added later show through it.
		return Collections.unmodifiableList(tags);
	}

	protected Concurrency getMaxConcurrentIterations() {
		return maxConcurrentIterations;
	}

	protected void setMaxConcurrentIterations(Concurrency maxConcurrentIterations) {
		// Null is rejected, so the limit is always set, unlimited by default.
		this.maxConcurrentIterations = Objects.requireNonNull(maxConcurrentIterations);
	}
}
