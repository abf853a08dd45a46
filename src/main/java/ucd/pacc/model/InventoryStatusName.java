/*
 * Gives InventoryStatusName values a distinct final type over AbstractStringish, adding nothing.
 */
package ucd.pacc.model;

public final class InventoryStatusName extends AbstractStringish {
  public InventoryStatusName(String value) {
    super(value);
  }
}
