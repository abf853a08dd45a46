/*
 * A plain holder pairing an exempt process's id with its name.
 */
package ucd.pacc.model.config;

public class ExemptProcess {

  public String id;
  public String name;
}
