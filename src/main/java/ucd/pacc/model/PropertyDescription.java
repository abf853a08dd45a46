/*
 * Gives PropertyDescription values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class PropertyDescription extends AbstractStringish {
  public PropertyDescription(String value) {
    super(value);
  }
}
