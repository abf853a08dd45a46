/*
 * Gives PropertyName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class PropertyName extends AbstractStringish {
  public PropertyName(String value) {
    super(value);
  }
}
