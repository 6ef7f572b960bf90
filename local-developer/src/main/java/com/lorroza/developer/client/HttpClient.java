/*
 * Base client for calls to the remote site, built on Apache HttpClient. Two clients share one
 * pooled connection manager and one cookie store: one follows redirects, and the other, used only
 * by getJson, does not, so a redirect can be raised to the caller. getJson, getString and the
 * form-field postForm decode bodies through readResponse, which turns a 404 into
 * NotFoundException. Other methods copy a remote body into a JAX-RS Response or StreamingOutput,
 * or check a HEAD status. The class is abstract, so only a subclass such as CachingHttpClient can
 * be instantiated.
 */
package com.lorroza.developer.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.exception.RemoteRedirectRequest;
import com.lorroza.developer.util.Util;
import com.lorroza.developer.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jvnet.hk2.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Singleton
public abstract class HttpClient {

  private static final Logger LOG = LoggerFactory.getLogger(HttpClient.class);

  private static final String USER_AGENT_PREFIX = "Squarespace Development Server";
  /**
   * The per-route limit equals the total, so requests to a single host may use the whole pool of
   * 500 connections.
   */
  private static final int MAX_CONNECTIONS = 500;
  private static final int MAX_PER_ROUTE = 500;

  private CloseableHttpClient clientInstance;
  private CloseableHttpClient noRedirectsClientInstance;
  /**
   * Shared by both clients, so a cookie set on a response to one is sent by the other on matching
   * requests.
   */
  private BasicCookieStore cookieStore;

  public HttpClient() {
    // One manager backs both clients, so they draw from the same connection pool.
    PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
    cm.setMaxTotal(MAX_CONNECTIONS);
    cm.setDefaultMaxPerRoute(MAX_PER_ROUTE);

    this.cookieStore = new BasicCookieStore();
    this.clientInstance = HttpClients.custom()
        .setConnectionManager(cm)
        .setDefaultCookieStore(cookieStore)
        .build();

    // Same setup except that redirects are not followed, leaving the 3xx response and its Location
    // header to the caller.
    this.noRedirectsClientInstance = HttpClients.custom()
        .setConnectionManager(cm)
        .setDefaultCookieStore(cookieStore)
        .disableRedirectHandling()
        .build();
  }

  public void addCookie(Cookie newCookie) {
    this.cookieStore.addCookie(newCookie);
  }

  public Cookie getCookie(String cookieName) {
    for (Cookie cookie : this.cookieStore.getCookies()) {
      // Matches the name ignoring case, whatever the cookie's domain or path, and returns the
      // first match or null.
      if (cookie.getName().equalsIgnoreCase(cookieName)) {
        return cookie;
      }
    }

    return null;
  }

  private void debugLogCookies() {
    // Only cookie names are logged; values may hold session tokens
    List<String> names = new ArrayList<>();
    for (Cookie cookie : this.cookieStore.getCookies()) {
      names.add(cookie.getName());
    }
    LOG.debug("Cookies: " + names);
  }

  public JsonNode getJson(URI uri) throws IOException {
    LOG.debug("GET " + uri.toString());
    HttpGet request = new HttpGet(uri);
    request.setHeader("Accept", "application/json");
    request.setHeader("User-Agent", getUserAgent());

    // The non-redirecting client is used so a redirect response is seen here instead of being
    // followed.
    CloseableHttpResponse response = this.noRedirectsClientInstance.execute(request);

    Header location = response.getFirstHeader("Location");
    // Any response carrying a Location header, whatever its status, is closed and raised as
    // RemoteRedirectRequest with the target, so the caller decides what to do.
    if (location != null) {
      response.close();
      throw new RemoteRedirectRequest(location.getValue());
    }

    // readResponse runs inside the try, so the finally closes the response even when a 404 throws
    // NotFoundException.
    try (InputStream is = readResponse(uri, response)) {
      // Logged after execute, so cookies set by this response are included.
      debugLogCookies();
      return Util.decode(is);
    } finally {
      response.close();
    }
  }

  /**
   * Unlike getJson, this goes through clientInstance and does not check for a Location header; a
   * 404 still becomes NotFoundException.
   */
  public JsonNode postForm(URI uri, Map<String, String> formFields) throws IOException {
    CloseableHttpResponse response = getPostFormResponse(uri, formFields);

    try (InputStream is = readResponse(uri, response)) {
      return Util.decode(is);
    } finally {
      response.close();
    }
  }

  /**
   * Copies only the first incoming Content-Type header; all other incoming headers are dropped.
   * The caller owns the returned response and must close it.
   */
  public CloseableHttpResponse postForm(URI uri, HttpHeaders headers, String body) throws IOException {
    HttpPost request = new HttpPost(uri);
    request.setHeader("User-Agent", getUserAgent());

    List<String> contentType = headers.getRequestHeader("Content-Type");
    if (contentType != null && !contentType.isEmpty()) {
      request.setHeader("Content-Type", contentType.get(0));
    }

    request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));

    return this.clientInstance.execute(request);
  }

  /**
   * Returns the open response, which the caller must close; login and postForm both do so.
   */
  public CloseableHttpResponse getPostFormResponse(URI uri, Map<String, String> formFields) throws IOException {
    HttpPost request = new HttpPost(uri);

    List<NameValuePair> pairs = new ArrayList<>();
    formFields.forEach((key, value) -> pairs.add(new BasicNameValuePair(key, value)));
    request.setEntity(new UrlEncodedFormEntity(pairs));

    request.setHeader("Accept", "application/json");
    request.setHeader("User-Agent", getUserAgent());
    request.setHeader("Content-type", "application/x-www-form-urlencoded");

    return this.clientInstance.execute(request);
  }

  public String getString(URI uri) throws IOException {
    LOG.debug("GET " + uri.toString());
    HttpGet request = new HttpGet(uri);
    request.setHeader("User-Agent", getUserAgent());

    // Uses the redirect-following client, so any status other than 404 has its final body returned
    // as text.
    CloseableHttpResponse response = this.clientInstance.execute(request);
    try (InputStream is = readResponse(uri, response)) {
      // The body is decoded as UTF-8 whatever charset the response declares.
      return IOUtils.toString(is, "UTF-8");
    } finally {
      response.close();
    }
  }

  public boolean validHeadResponse(URI uri) throws IOException {
    LOG.debug("HEAD " + uri.toString());
    HttpHead request = new HttpHead(uri);
    request.setHeader("User-Agent", getUserAgent());

    try(CloseableHttpResponse response = this.clientInstance.execute(request);) {
      // True only for 2xx. Redirects are followed first, so a 301 to a page that answers 200
      // counts as valid.
      return validResponse(response);
    }
  }

  /**
   * Nothing is requested until JAX-RS calls write. The remote body is then copied straight into
   * the output, and the remote status is not examined.
   */
  public StreamingOutput getStreamingOutput(URI uri) {
    return new StreamingOutput() {
      @Override
      public void write(OutputStream output) throws IOException, WebApplicationException {
        HttpGet request = new HttpGet(uri);
        request.setHeader("User-Agent", getUserAgent());

        CloseableHttpResponse remoteResponse = clientInstance.execute(request);
        // The stream is closed, then the response, which returns the pooled connection even if the
        // copy fails.
        try (InputStream is = remoteResponse.getEntity().getContent()) {
          IOUtils.copy(is, output);
        } finally {
          remoteResponse.close();
        }
      }
    };
  }

  /**
   * Always answers 200 with the remote bytes and Content-Type, whatever the remote status. An
   * IOException becomes a WebApplicationException, which JAX-RS reports as 500.
   */
  public Response getResponse(URI uri) {
    HttpGet request = new HttpGet(uri);
    request.setHeader("User-Agent", getUserAgent());

    try (CloseableHttpResponse remoteResponse = this.clientInstance.execute(request);) {
      // Buffers the whole body in memory, unlike getStreamingOutput.
      byte[] byteArray = EntityUtils.toByteArray(remoteResponse.getEntity());
      Response.ResponseBuilder responseBuilder = Response.ok(byteArray);

      Header contentTypeHeader = remoteResponse.getFirstHeader("Content-Type");
      if (contentTypeHeader != null) {
        responseBuilder.header("Content-Type", contentTypeHeader.getValue());
      }

      return responseBuilder.build();
    } catch (IOException e) {
      throw new WebApplicationException(e);
    }
  }

  /**
   * Same shape as getResponse, but the body is POSTed through postForm, and the response it
   * returns is closed here.
   */
  public Response postResponse(URI uri, HttpHeaders headers, String body) {
    try (CloseableHttpResponse remoteResponse = postForm(uri, headers, body)) {
      byte[] byteArray = EntityUtils.toByteArray(remoteResponse.getEntity());
      Response.ResponseBuilder responseBuilder = Response.ok(byteArray);

      Header contentTypeHeader = remoteResponse.getFirstHeader("Content-Type");
      if (contentTypeHeader != null) {
        responseBuilder.header("Content-Type", contentTypeHeader.getValue());
      }

      return responseBuilder.build();
    } catch (IOException e) {
      throw new WebApplicationException(e);
    }
  }

  /**
   * Only 404 is treated specially, and the exception message holds just the path. The returned
   * stream belongs to the response, so callers close the response after reading.
   */
  public static InputStream readResponse(URI requestedUri, CloseableHttpResponse response) throws IOException {
    if (response.getStatusLine().getStatusCode() == 404) {
      throw new NotFoundException(requestedUri.getPath());
    }

    return response.getEntity().getContent();
  }

  public static boolean validResponse(CloseableHttpResponse response) {
    int statusCode = response.getStatusLine().getStatusCode();
    // For example, 204 is valid, while 304 and 404 are not.
    return statusCode >= 200 && statusCode < 300;
  }

  private String getUserAgent() {
    // The fixed prefix and Version.getVersion(), joined by one space.
    return USER_AGENT_PREFIX + " " + Version.getVersion();
  }
}
