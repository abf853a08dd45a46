/*
 * Wraps either a plain property name or a property expression behind one Stringish type, choosing
 * the variant by whether the text contains a dollar sign. The base constructor is private and both
 * subclasses are private and nested, so the static factory methods are the only way to get an
 * instance. Each variant forwards getValue, escape, toString and hashCode to the object it wraps.
 * Equality compares those wrapped objects through getEssence.
 */
package ucd.pacc.model;

import java.util.Objects;

public abstract class PropertyNameOrExpression implements Stringish {

  public static PropertyNameOrExpression create(String nameOrExpression) {
    // Any '$' anywhere in the text selects the expression form, so "a.${b}" becomes an Expression
    // and "a.b" becomes a Name; a null argument throws NullPointerException here.
    if (nameOrExpression.indexOf('$') != -1) {
      return createForExpression(new PropertyExpression(nameOrExpression));
    } else {
      return createForName(new PropertyName(nameOrExpression));
    }
  }

  public static PropertyNameOrExpression createForName(PropertyName name) {
    return new Name(name);
  }

  public static PropertyNameOrExpression createForExpression(PropertyExpression expression) {
    return new Expression(expression);
  }

  private PropertyNameOrExpression() { }

  @Override
  public abstract String toString();

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof PropertyNameOrExpression) {
      // Equality and each subclass's hashCode both come from the wrapped object, so the two stay
      // consistent as long as the wrapped types' own equals and hashCode are.
      return getEssence().equals(((PropertyNameOrExpression) obj).getEssence());
    } else {
      return false;
    }
  }

  @Override
  public abstract int hashCode();

  protected abstract Object getEssence();

  private static class Name extends PropertyNameOrExpression {
    final PropertyName name;

    private Name(PropertyName name) {
      // Rejecting null here means getEssence and every forwarding method can call the wrapped name
      // without a null check.
      this.name = Objects.requireNonNull(name);
    }

    @Override
    public String getValue() {
      return name.getValue();
    }

    @Override
    public String escape() {
      return name.escape();
    }

    @Override
    public String toString() {
      return name.toString();
    }

    @Override
    public int hashCode() {
      return name.hashCode();
    }

    @Override
    protected Object getEssence() {
      return name;
    }
  }

  private static class Expression extends PropertyNameOrExpression {
    final PropertyExpression expression;

    private Expression(PropertyExpression expression) {
      this.expression = Objects.requireNonNull(expression);
    }

    @Override
    public String getValue() {
      return expression.getValue();
    }

    @Override
    public String escape() {
      return expression.escape();
    }

    @Override
    public String toString() {
      return expression.toString();
    }

    @Override
    public int hashCode() {
      return expression.hashCode();
    }

    @Override
    protected Object getEssence() {
      return expression;
    }
  }
}
