/*
 * Gives LockExpression values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class LockExpression extends AbstractStringish {
  public LockExpression(String value) {
    super(value);
  }
}
