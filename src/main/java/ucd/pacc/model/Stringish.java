/*
 * Gives string-valued types default escaping and quoting built on getValue.
 */
package ucd.pacc.model;

import ucd.pacc.util.Util;

public interface Stringish {

  String getValue();

  default String quote() {
    return '"' + escape() + '"';
  }

  default String escape() {
    return Util.escape(getValue());
  }
}
