package com.lorroza.developer.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.DevelopmentServerConfiguration;
import com.lorroza.developer.client.CachingHttpClient;
import com.lorroza.developer.util.Util;

import java.io.Console;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteLoginHelper {
  private static final Logger LOG = LoggerFactory.getLogger(SiteLoginHelper.class);

  private final DevelopmentServerConfiguration configuration;
  private final CachingHttpClient httpClient;

  @Inject
  public SiteLoginHelper(DevelopmentServerConfiguration configuration, CachingHttpClient httpClient) {
    this.configuration = configuration;
    this.httpClient = httpClient;
  }
  
  /**
   * Properties are used only when both are set; otherwise both are prompted for. Returns null when
   * either property is missing and no console is attached, as when running under an IDE or with
   * redirected input.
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
    URI endpoint = Util.buildUri(configuration.getSiteUrl(), "/api/auth/Login");
    // Credentials are never posted unless the site URL uses https.
    if (!endpoint.getScheme().equalsIgnoreCase("https")) {
      LOG.error("Invalid scheme for login URL. Please use https.");
      return false;
    }
    
    Map<String, String> fields = new HashMap<>();
    fields.put("email", creds.getEmail());
    fields.put("password", creds.getPassword());
    fields.put("isClient", "true");
    
    JsonNode response = httpClient.postForm(endpoint, fields);
    // Success means the decoded reply has no "error" field. A 404 throws FileNotFoundException
    // instead of returning false.
    return response.get("error") == null;
  }

}
