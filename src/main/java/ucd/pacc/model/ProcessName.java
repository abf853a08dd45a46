/*
 * Gives ProcessName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class ProcessName extends AbstractStringish {
  public ProcessName(String value) {
    super(value);
  }
}
