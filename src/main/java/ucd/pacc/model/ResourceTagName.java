/*
 * Wraps a resource tag name string in its own final type.
 */
package ucd.pacc.model;

public final class ResourceTagName extends AbstractStringish {
  public ResourceTagName(String value) {
    super(value);
  }
}
