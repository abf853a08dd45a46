/*
 * Holds one property as public fields that can be set directly or through the four-argument
 * constructor. The no-argument constructor leaves the strings null and secure false.
 */
package ucd.pacc.model.config;

/**
 * A property of a configuration object: a name, a value, a description and whether it is secure.
 */
public class Property {
  public String name;
  public String value;
  public String description;
  public boolean secure;

  public Property() {
  }

  public Property(String name, String value, String description, boolean secure) {
    this.name = name;
    this.value = value;
    this.description = description;
    this.secure = secure;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getDescription() {
    return description;
  }

  public boolean isSecure() {
    return secure;
  }
}
