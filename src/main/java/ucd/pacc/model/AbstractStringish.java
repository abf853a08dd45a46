/*
 * Wraps one non-null string and bases equality and hashing on that text. Subclasses give each kind
 * of name its own type.
 */
package ucd.pacc.model;

import java.util.Objects;

/** Base of the model's string value types: equal when of the same class and value. */
public abstract class AbstractStringish implements Stringish {
  private final String value;

  protected AbstractStringish(String value) {
    this.value = Objects.requireNonNull(value);
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    // Uses exact class equality, so two different subclasses holding the same text are never
    // equal.
    return obj != null && obj.getClass() == getClass() && value.equals(((AbstractStringish) obj).value);
  }

  @Override
  public int hashCode() {
    // Hashes the text alone; equal objects always share text, so this stays consistent with
    // equals.
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
