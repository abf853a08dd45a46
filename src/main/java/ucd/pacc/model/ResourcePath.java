/*
 * Wraps a resource path string in its own final type.
 */
package ucd.pacc.model;

public final class ResourcePath extends AbstractStringish {
  public ResourcePath(String value) {
    super(value);
  }
}
