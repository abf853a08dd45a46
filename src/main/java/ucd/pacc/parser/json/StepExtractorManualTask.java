/*
 * Shared base for the manual task extractors. A subclass builds its step and calls configureStep,
 * which sets the notification template, chooses the approval restriction and adds the property
 * definitions built from the whole step object. Subclasses may override getApprovalRestriction,
 * and it is consulted only when "deployingUserOnly" is false or absent.
 */
package ucd.pacc.parser.json;

import java.util.Optional;
import java.util.stream.Stream;

import javax.json.JsonArray;
import javax.json.JsonObject;

import ucd.pacc.download.PropertyDefinitionBuilder;
import ucd.pacc.model.AbstractManualTaskStep;
import ucd.pacc.model.AnyUserTaskApprovalRestriction;
import ucd.pacc.model.DeployingUserTaskApprovalRestriction;
import ucd.pacc.model.NotificationTemplateName;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.RoleBasedTaskApprovalRestriction;
import ucd.pacc.model.RoleBasedTaskApprovalType;
import ucd.pacc.model.RoleName;
import ucd.pacc.model.RoleRestriction;
import ucd.pacc.model.TaskApprovalRestriction;
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.Util;

/**
 * Helper class for extracting manual task steps: notification template, approval restriction and
 * property definitions. The approval restriction read here is the role-based form the application
 * and component manual tasks share.
 *
 * @param <T> the type of step extracted
 */
abstract class StepExtractorManualTask<T extends AbstractManualTaskStep> extends StepExtractor<T> {

    StepExtractorManualTask(
        ParseSourcePosition position,
        JsonObject object,
        String context,
        JsonUtil jsonUtil) {
        super(position, object, context, jsonUtil);
    }

    protected void configureStep(T step) {
        // The template is always set, possibly to an empty Optional.
        step.setNotificationTemplate(this.getNotificationTemplate());
        // "deployingUserOnly" wins over any other restriction given with it.
        boolean deployingUserOnly = this.findBoolean(new JsonKey("deployingUserOnly"), BASE).orElse(false);
        step.setApprovalRestriction(deployingUserOnly
                ? new DeployingUserTaskApprovalRestriction()
                : this.getApprovalRestriction());
        // Property definitions come from PropertyDefinitionBuilder reading the raw step object
        // rather than from this extractor's helpers, and they are added after the restriction.
        new PropertyDefinitionBuilder().build(this.object, this.jsonUtil).forEach(step::addPropertyDefinition);
    }

    /**
     * The restriction of a task not limited to the deploying user: the roles of the context type
     * that "roleRestrictionData" names, or any user when it names none.
     */
    protected TaskApprovalRestriction getApprovalRestriction() {
        // Both the context type and the role list live under the "roleRestrictionData" object.
        JsonPath restrictionData = new JsonPath("$.roleRestrictionData");
        // Example: a "contextType" of "" gives AnyUserTaskApprovalRestriction, exactly as a
        // missing roleRestrictionData object does.
        Optional<RoleBasedTaskApprovalType> type = this.findString(new JsonKey("contextType"), restrictionData)
                .filter(Util::isNotEmpty)
                .map(this.createParser(RoleBasedTaskApprovalType::getForJsonKeyword));
        if (!type.isPresent()) {
            return new AnyUserTaskApprovalRestriction();
        }

        RoleBasedTaskApprovalRestriction restriction = new RoleBasedTaskApprovalRestriction(type.get());
        // The role list is looked up through the key "roleRestrictionData" at BASE, not through
        // the path above. If that object or its "roleRestrictions" array is missing, the
        // restriction keeps its type but has no roles.
        this.findJsonObject(new JsonKey("roleRestrictionData"), BASE)
                .map(data -> data.getJsonArray("roleRestrictions"))
                .map(JsonArray::stream)
                .orElse(Stream.empty())
                .map(JsonObject.class::cast)
                .map(this::extractRoleRestriction)
                .forEach(restriction::addRestriction);
        return restriction;
    }

    private RoleRestriction extractRoleRestriction(JsonObject roleRestriction) {
        // "roleId" is required: a missing value, or one that is not a string, reaches mustGet as
        // an empty Optional.
        RoleRestriction restriction = new RoleRestriction(this.parse(RoleName::new,
                this.mustGet(Optional.ofNullable(roleRestriction.getString("roleId", null)), "roleId")));
        // "resourceRoleId" is optional. When present it is parsed as a second RoleName; otherwise
        // the resource type is empty. Example: {"roleId":"r1"} gives role r1 with no resource
        // type.
        restriction.setResourceType(Optional.ofNullable(roleRestriction.getString("resourceRoleId", null))
                .map(this.createParser(RoleName::new)));
        return restriction;
    }

    private Optional<NotificationTemplateName> getNotificationTemplate() {
        // The empty string is how no template is written.
        return this.findString(new JsonKey("templateName"), BASE).filter(Util::isNotEmpty)
                .map(this.createParser(NotificationTemplateName::new));
    }
}
