/*
 * Gives GroupName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class GroupName extends AbstractStringish {
  public GroupName(String value) {
    super(value);
  }
}
