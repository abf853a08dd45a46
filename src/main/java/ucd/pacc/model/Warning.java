/*
 * Wraps a warning text string in its own final type.
 */
package ucd.pacc.model;

public final class Warning extends AbstractStringish {
  public Warning(String value) {
    super(value);
  }
}
