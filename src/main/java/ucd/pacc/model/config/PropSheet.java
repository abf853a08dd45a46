/*
 * A named property sheet whose name starts empty and whose property list starts empty.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

public class PropSheet {
  public String name = "";
  public List<Property> properties = new ArrayList<>();
}
