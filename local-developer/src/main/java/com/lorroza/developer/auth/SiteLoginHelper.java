/*
 * Gets login credentials and signs in to the configured site over HTTPS through the injected
 * HttpClient. getCredentials reads the username and password system properties, or prompts on the
 * console when either is missing. login posts them as a form to the login endpoint, so any cookies
 * the server sets end up in the client's shared cookie store. setCrumb then sends a JSON request
 * through the same client, so it carries whatever cookies login left behind.
 */
package com.lorroza.developer.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.client.HttpClient;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.constants.HttpConstants;
import com.lorroza.developer.util.Util;

import java.io.Console;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteLoginHelper {

  private static final Logger LOG = LoggerFactory.getLogger(SiteLoginHelper.class);

  private final DevelopmentServerConfiguration configuration;
  private final HttpClient httpClient;

  @Inject
  public SiteLoginHelper(DevelopmentServerConfiguration configuration, HttpClient httpClient) {
    this.configuration = configuration;
    this.httpClient = httpClient;
  }

  /**
   * Both properties must be set to skip the prompt; if only one is given, both are asked for
   * again. Returns null when System.console() is null, for example when input is redirected, so
   * callers must handle null.
   */
  public SiteCredentials getCredentials() {
    String username = System.getProperty("username");
    String password = System.getProperty("password");

    if (username == null || password == null) {
      Console console = System.console();
      if (console == null) {
        return null;
      }
      username = console.readLine("Squarespace email: ");
      password = new String(console.readPassword("Squarespace password: "));
    }

    return new SiteCredentials(username, password);
  }

  public boolean login(SiteCredentials creds) throws IOException {
    URI endpoint = Util.buildUri(configuration.getSiteUrl(), HttpConstants.LOGIN_ENDPOINT);
    if (!endpoint.getScheme().equalsIgnoreCase("https")) {
      LOG.error("Invalid scheme for login URL. Please use https.");
      return false;
    }

    Map<String, String> fields = new HashMap<>();
    fields.put("email", creds.getEmail());
    fields.put("password", creds.getPassword());
    fields.put("isClient", "true");
    try (CloseableHttpResponse response = httpClient.getPostFormResponse(endpoint, fields)) {
      // Only an exact 200 counts as success; any other status, such as 201 or 401, returns false.
      // The response is closed here.
      return response.getStatusLine().getStatusCode() == 200;
    }
  }

  public boolean setCrumb() throws IOException {
    URI endpoint = Util.buildUri(configuration.getSiteUrl(), "/api/account/GetManagedWebsites");
    JsonNode node = httpClient.getJson(endpoint);
    // JsonNode.get returns null for an absent field, so success means the decoded body has no
    // top-level "error" field. A 404 or a redirect surfaces as an exception from getJson rather
    // than as false.
    return node.get("error") == null;
  }

}
