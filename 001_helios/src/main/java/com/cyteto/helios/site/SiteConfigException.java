/*
 * Checked exception reporting a missing, empty or invalid site YAML value or a missing referenced
 * file.
 */
package com.cyteto.helios.site;

public class SiteConfigException extends Exception {

  public SiteConfigException(String message) {
    super(message);
  }

  public SiteConfigException(String message, Throwable cause) {
    super(message, cause);
  }

}
