/*
 * Gives CaseMatch values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class CaseMatch extends AbstractStringish {
  public CaseMatch(String value) {
    super(value);
  }
}
