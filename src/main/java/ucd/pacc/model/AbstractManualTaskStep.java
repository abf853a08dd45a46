/*
 * Keeps the manual-task settings shared by every subclass; each subclass only supplies its type
 * keyword. Defaults are no template and any-user approval.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Base class for manual-task steps: a notification template, who may approve, and the property
 * definitions the approver fills in.
 */
public abstract class AbstractManualTaskStep extends ActionGroupStep {
	private Optional<NotificationTemplateName> notificationTemplate = Optional.empty();
	/**
	 * Any user may approve until a restriction is set.
	 */
	private TaskApprovalRestriction approvalRestriction = new AnyUserTaskApprovalRestriction();
	private final List<PropertyDefinition> propertyDefinitions = new ArrayList<>();

	protected AbstractManualTaskStep(ParseSourcePosition position, StepName stepName) {
		super(position, stepName);
	}

	/** The server's step "type". */
	public abstract String getJsonKeyword();

	public Optional<NotificationTemplateName> getNotificationTemplate() {
		return notificationTemplate;
	}

	public void setNotificationTemplate(Optional<NotificationTemplateName> notificationTemplate) {
		this.notificationTemplate = notificationTemplate;
	}

	public TaskApprovalRestriction getApprovalRestriction() {
		return approvalRestriction;
	}

	public void setApprovalRestriction(TaskApprovalRestriction approvalRestriction) {
		this.approvalRestriction = approvalRestriction;
	}

	public List<PropertyDefinition> getPropertyDefinitions() {
		// Returns the live list, so changes made through it affect the step.
		return propertyDefinitions;
	}

	public void addPropertyDefinition(PropertyDefinition propertyDefinition) {
		// Definitions keep the order in which they are added.
		propertyDefinitions.add(propertyDefinition);
	}
}
