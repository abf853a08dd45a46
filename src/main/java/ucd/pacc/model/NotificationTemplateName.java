/*
 * Gives NotificationTemplateName values a distinct final type over AbstractStringish, adding
 * nothing.
 */
package ucd.pacc.model;

public final class NotificationTemplateName extends AbstractStringish {
  public NotificationTemplateName(String value) {
    super(value);
  }
}
