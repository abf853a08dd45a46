/*
 * Gives PropertyPattern values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class PropertyPattern extends AbstractStringish {
  public PropertyPattern(String value) {
    super(value);
  }
}
