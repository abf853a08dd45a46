/*
 * Wraps a step name string in its own final type.
 */
package ucd.pacc.model;

public final class StepName extends AbstractStringish {
  public StepName(String value) {
    super(value);
  }
}
