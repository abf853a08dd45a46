/*
 * Gives PreconditionScript values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class PreconditionScript extends AbstractStringish {
  public PreconditionScript(String value) {
    super(value);
  }
}
