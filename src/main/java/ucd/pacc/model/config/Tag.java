/*
 * Wraps a single tag name, stored exactly as given, including null.
 */
package ucd.pacc.model.config;

public class Tag {

  public String name;

  public Tag(String name) {
    this.name = name;
  }
}
