/*
 * Gives ComponentName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class ComponentName extends AbstractStringish {
  public ComponentName(String value) {
    super(value);
  }
}
