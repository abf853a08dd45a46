/*
 * Groups property sheets in one list that starts empty.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

public class PropSheetGroup {
  public List<PropSheet> propSheets = new ArrayList<>();
}
