/*
 * Wraps a role name string in its own final type.
 */
package ucd.pacc.model;

public final class RoleName extends AbstractStringish {
  public RoleName(String value) {
    super(value);
  }
}
