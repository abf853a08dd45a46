/*
 * Gives ParseSinkName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class ParseSinkName extends AbstractStringish {
  public ParseSinkName(String value) {
    super(value);
  }
}
