/*
 * Immutable and without getters, so its only output is the text from toString.
 */
package ucd.pacc.model;

/** Where in a parse source something was read: the source's name, a line and a column. */
public final class ParseSourcePosition {
  private final ParseSourceName name;
  private final int line;
  private final int column;

  public ParseSourcePosition(ParseSourceName name, int line, int column) {
    this.name = name;
    this.line = line;
    this.column = column;
  }

  @Override
  public String toString() {
    return name + ":" + line + ":" + column;
  }
}
