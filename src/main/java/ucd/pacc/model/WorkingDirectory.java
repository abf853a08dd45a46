/*
 * Wraps a working directory string in its own final type.
 */
package ucd.pacc.model;

public final class WorkingDirectory extends AbstractStringish {
  public WorkingDirectory(String value) {
    super(value);
  }
}
