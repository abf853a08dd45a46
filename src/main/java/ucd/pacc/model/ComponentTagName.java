/*
 * Gives ComponentTagName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class ComponentTagName extends AbstractStringish {
  public ComponentTagName(String value) {
    super(value);
  }
}
