/*
 * Gives PropertyExpression values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class PropertyExpression extends AbstractStringish {
  public PropertyExpression(String value) {
    super(value);
  }
}
