/*
 * Gives PropertyLabel values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class PropertyLabel extends AbstractStringish {
  public PropertyLabel(String value) {
    super(value);
  }
}
