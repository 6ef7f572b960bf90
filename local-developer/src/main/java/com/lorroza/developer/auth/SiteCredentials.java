/*
 * Holds an immutable email and password pair, which SiteLoginHelper builds from properties or
 * console and posts as login form fields.
 */
package com.lorroza.developer.auth;

public class SiteCredentials {

  private final String email;
  private final String password;

  public SiteCredentials(String email, String password) {
    this.email = email;
    this.password = password;
  }

  public String getEmail() {
    return email;
  }

  public String getPassword() {
    return password;
  }
}
