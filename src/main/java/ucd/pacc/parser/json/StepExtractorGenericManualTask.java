/*
 * Extracts a generic manual task step. extract builds the step from its name, runs the shared
 * manual task setup from the base class, and then reads the comment settings. The base setup calls
 * back into getApprovalRestriction, which is overridden here to list named users and groups
 * instead of roles.
 */
package ucd.pacc.parser.json;

import java.util.Optional;
import java.util.stream.Stream;

import javax.json.JsonObject;

import ucd.pacc.model.GenericManualTaskStep;
import ucd.pacc.model.GroupName;
import ucd.pacc.model.IdentityBasedTaskApprovalRestriction;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.PropertyExpression;
import ucd.pacc.model.TaskApprovalRestriction;
import ucd.pacc.model.UserName;
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.Util;

/**
 * Builds a generic manual task step: the shared manual task settings, the comment settings, and
 * an approval restriction by users and groups.
 */
class StepExtractorGenericManualTask extends StepExtractorManualTask<GenericManualTaskStep> {

    StepExtractorGenericManualTask(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "generic manual task step", jsonUtil);
    }

    @Override
    public GenericManualTaskStep extract() {
        var step = new GenericManualTaskStep(this.position, this.getStepName());
        // configureStep may never call getApprovalRestriction, because a true "deployingUserOnly"
        // replaces whatever it would return.
        this.configureStep(step);
        // "commentRequired" is applied only when present; otherwise the step keeps its default.
        this.findBoolean(new JsonKey("commentRequired"), BASE).ifPresent(step::setCommentRequired);
        // The prompt is always set, so an absent prompt is stored as an empty Optional.
        step.setCommentPrompt(this.getCommentPrompt());
        return step;
    }

    /**
     * "userNames" and "groupNames" are comma-separated lists; empty entries are dropped.
     */
    @Override
    protected TaskApprovalRestriction getApprovalRestriction() {
        // When both keys are absent, an identity restriction with no users and no groups is still
        // returned.
        IdentityBasedTaskApprovalRestriction restriction = new IdentityBasedTaskApprovalRestriction();
        this.findNames("userNames").map(this.createParser(UserName::new)).forEach(restriction::addUser);
        this.findNames("groupNames").map(this.createParser(GroupName::new)).forEach(restriction::addGroup);
        return restriction;
    }

    private Stream<String> findNames(String key) {
        // An absent key yields no names at all. Example: "ann,,bob" yields two names, ann and bob.
        return this.findString(new JsonKey(key), BASE).map(this::splitOnCommas).orElse(Stream.empty());
    }

    private Optional<PropertyExpression> getCommentPrompt() {
        // The empty string is how no prompt is written.
        return this.findString(new JsonKey("commentPrompt"), BASE).filter(Util::isNotEmpty)
                .map(this.createParser(PropertyExpression::new));
    }
}
