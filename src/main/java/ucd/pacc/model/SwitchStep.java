/*
 * Models a switch on a property name or expression. It holds match cases in order and at most one
 * default case, each carrying its actions. Callers fill the cases through the get-or-create
 * methods, so repeated entries for one match merge into a single case. getActionStream flattens
 * every case's actions for graph walks.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/** A step that evaluates a property and takes the actions of the case that matches its value,
 * or of the default case.
 */
public class SwitchStep extends Step {
	/** One case of a switch with its actions. */
	public abstract static class SwitchStepCase extends ActionList {
	}

	/** The case taken when no match case matches. */
	public static class SwitchStepDefaultCase extends SwitchStepCase {
		public SwitchStepDefaultCase() {
		}
	}

	/** The case taken when the value equals its match. */
	public static class SwitchStepMatchCase extends SwitchStepCase {
		private final CaseMatch match;

		public SwitchStepMatchCase(CaseMatch match) {
			this.match = Objects.requireNonNull(match);
		}

		public CaseMatch getMatch() {
			return match;
		}
	}

	private final PropertyNameOrExpression expression;
	/**
	 * Empty until a default case is set or created.
	 */
	private Optional<SwitchStepDefaultCase> defaultCase = Optional.empty();
	/**
	 * In the order they were added.
	 */
	private final List<SwitchStepMatchCase> matchCases = new ArrayList<>();

	public SwitchStep(ParseSourcePosition position, StepName name, PropertyNameOrExpression expression) {
		super(position, name);
		this.expression = Objects.requireNonNull(expression);
	}

	public PropertyNameOrExpression getExpression() {
		return expression;
	}

	public Optional<SwitchStepDefaultCase> getDefaultCase() {
		return defaultCase;
	}

	public void setDefaultCase(Optional<SwitchStepDefaultCase> defaultCase) {
		// A null Optional is rejected; passing Optional.empty() removes the default case.
		this.defaultCase = Objects.requireNonNull(defaultCase);
	}

	public List<SwitchStepMatchCase> getMatchCases() {
		// A read-only view over the live list, so cases added later show through it.
		return Collections.unmodifiableList(matchCases);
	}

	public void addMatchCase(SwitchStepMatchCase matchCase) {
		matchCases.add(Objects.requireNonNull(matchCase));
	}

	public SwitchStepCase getOrCreateDefaultCase() {
		// Creates the default case only once, so repeated calls add to the same case.
		if (!defaultCase.isPresent()) {
			defaultCase = Optional.of(new SwitchStepDefaultCase());
		}
		return defaultCase.get();
	}

	/**
	 * Returns the first match case whose match equals the given one, adding a new case when none
	 * does.
	 */
	public SwitchStepCase getOrCreateMatchCase(CaseMatch match) {
		// Linear scan using CaseMatch.equals; the first equal match wins.
		for (SwitchStepMatchCase kase : matchCases) {
			if (kase.getMatch().equals(match)) {
				return kase;
			}
		}
		// For example, asking for match "a" twice returns the same case, so both sets of actions
		// end up in one case.
		SwitchStepMatchCase kase = new SwitchStepMatchCase(match);
		matchCases.add(kase);
		return kase;
	}

	/** The actions of the match cases in order, then those of the default case. */
	@Override
	public Stream<StepAction> getActionStream() {
		// For example, match cases [A, B] plus a default D give A's actions, then B's, then D's;
		// with no default, only A and B.
		return Stream.concat(matchCases.stream(), defaultCase.stream())
				.flatMap(kase -> kase.getActions().stream());
	}

	@Override
	public String getPacStepKeyword() {
		return "switch";
	}
}
