/*
 * Builds a LockSnapshotStep from the step name plus the required snapshot and application fields,
 * each parsed as a PropertyExpression.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.LockSnapshotStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.PropertyExpression;
import ucd.pacc.util.JsonUtil;

class StepExtractorLockSnapshot extends StepExtractor<LockSnapshotStep>
{
	StepExtractorLockSnapshot(ParseSourcePosition position, JsonObject object, JsonUtil jsonUtil)
	{
		super(position, object, "lock snapshot step", jsonUtil);
	}

	@Override
	public LockSnapshotStep extract()
	{
		return new LockSnapshotStep(position, getStepName(), getSnapshotExpression(),
				getApplicationExpression());
	}

	private PropertyExpression getSnapshotExpression()
	{
		// The field is mandatory and is parsed as an expression rather than a literal name.
		return parse(PropertyExpression::new, mustGetString("snapshot"));
	}

	private PropertyExpression getApplicationExpression()
	{
		return parse(PropertyExpression::new, mustGetString("application"));
	}
}
