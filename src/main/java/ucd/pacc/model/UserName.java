/*
 * Wraps a user name string in its own final type.
 */
package ucd.pacc.model;

public final class UserName extends AbstractStringish {
  public UserName(String value) {
    super(value);
  }
}
