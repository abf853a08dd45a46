/*
 * A manual task that adds a flag for whether the approver must comment and an optional prompt
 * expression; it uses manualTask as its JSON keyword and generic-manual-task in PAC.
 */
package ucd.pacc.model;

import java.util.Optional;

/** Data about a manual task in a generic process, which may ask the approver for a comment.
 */
public class GenericManualTaskStep extends AbstractManualTaskStep {
	/**
	 * False until set, because Java starts boolean fields at false; nothing here ties it to
	 * whether a prompt is present.
	 */
	private boolean commentRequired;
	/**
	 * Empty until set; the setter stores the Optional it is given as is.
	 */
	private Optional<PropertyExpression> commentPrompt = Optional.empty();

	public GenericManualTaskStep(ParseSourcePosition position, StepName stepName) {
		super(position, stepName);
	}

	public boolean isCommentRequired() {
		return commentRequired;
	}

	public void setCommentRequired(boolean commentRequired) {
		this.commentRequired = commentRequired;
	}

	public Optional<PropertyExpression> getCommentPrompt() {
		return commentPrompt;
	}

	public void setCommentPrompt(Optional<PropertyExpression> commentPrompt) {
		this.commentPrompt = commentPrompt;
	}

	@Override
	public String getJsonKeyword() {
		return "manualTask";
	}

	@Override
	public String getPacStepKeyword() {
		return "generic-manual-task";
	}
}
