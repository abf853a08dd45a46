/*
 * Gives PluginName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class PluginName extends AbstractStringish {
  public PluginName(String value) {
    super(value);
  }
}
