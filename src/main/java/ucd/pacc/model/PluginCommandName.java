/*
 * Gives PluginCommandName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class PluginCommandName extends AbstractStringish {
  public PluginCommandName(String value) {
    super(value);
  }
}
