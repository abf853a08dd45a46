/*
 * Gives ParseSourceName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class ParseSourceName extends AbstractStringish {
  public ParseSourceName(String value) {
    super(value);
  }
}
