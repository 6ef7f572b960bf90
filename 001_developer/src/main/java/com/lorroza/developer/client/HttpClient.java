package com.lorroza.developer.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorroza.developer.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.ws.rs.WebApplicationException;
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
public class HttpClient {

  private static final Logger LOG = LoggerFactory.getLogger(HttpClient.class);

  private static final String USER_AGENT = "LOCALDEVELOPER : IF YOU ARE SEEING THIS PLEASE PING ALEX";
  /**
   * Up to 500 pooled connections in total, and all of them may go to a single host.
   */
  private static final int MAX_CONNECTIONS = 500;
  private static final int MAX_PER_ROUTE = 500;
  private CloseableHttpClient clientInstance;
  
  public HttpClient() {
    PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
    cm.setMaxTotal(MAX_CONNECTIONS);
    cm.setDefaultMaxPerRoute(MAX_PER_ROUTE);
    // One cookie store is shared by every request, so a session cookie set by the login POST is
    // sent with later GETs.
    clientInstance = HttpClients.custom().setConnectionManager(cm).setDefaultCookieStore(new BasicCookieStore()).build();
  }

  public JsonNode getJson(URI uri) throws IOException {
    LOG.debug("GET " + uri.toString());
    HttpGet request = new HttpGet(uri);
    request.setHeader("Accept", "application/json");
    request.setHeader("User-Agent", USER_AGENT);
    // The response is closed in the finally block even when decoding throws, which returns its
    // connection to the pool.
    CloseableHttpResponse response = clientInstance.execute(request);
    try { 
      try (InputStream is = readResponse(uri, response)) {
        return Util.decode(is);
      }
    } finally {
      response.close();
    }
  }
  
  public JsonNode postForm(URI uri, Map<String,String> formFields) throws IOException {
    CloseableHttpResponse response = getPostFormResponse(uri, formFields);
    try {
      try (InputStream is = readResponse(uri, response)) {
        return Util.decode(is);
      }
    } finally {
      response.close();
    }
  }

  /**
   * The caller owns the returned response and must close it, or its pooled connection stays
   * leased.
   */
  public CloseableHttpResponse getPostFormResponse(URI uri, Map<String, String> formFields) throws IOException {
    HttpPost request = new HttpPost(uri);
    List<NameValuePair> pairs = new ArrayList<>();
    formFields.forEach((key, value) -> pairs.add(new BasicNameValuePair(key, value)));
    request.setEntity(new UrlEncodedFormEntity(pairs));
    request.setHeader("Accept", "application/json");
    request.setHeader("User-Agent", USER_AGENT);
    request.setHeader("Content-type", "application/x-www-form-urlencoded");
    CloseableHttpResponse response = clientInstance.execute(request);
    return response;
  }

  public String getString(URI uri) throws IOException {
    LOG.debug("GET " + uri.toString());
    HttpGet request = new HttpGet(uri);
    request.setHeader("User-Agent", USER_AGENT);
    CloseableHttpResponse response = clientInstance.execute(request);
    try {
      try (InputStream is = readResponse(uri, response)) {
        // The body is always read as UTF-8, whatever charset the server declares.
        return org.apache.commons.io.IOUtils.toString(is, "UTF-8");
      }
    } finally {
      response.close();
    }
  }

  public boolean validHeadResponse(URI uri) throws IOException {
    LOG.debug("HEAD " + uri.toString());
    HttpHead request = new HttpHead(uri);
    request.setHeader("User-Agent", USER_AGENT);
    try (CloseableHttpResponse response = clientInstance.execute(request)) {
      // Only 2xx counts as valid, so 304 or 404 give false.
      return validResponse(response);
    }
  }
  
  public StreamingOutput getStreamingOutput(final URI uri) {
    return new StreamingOutput() {
      @Override
      public void write(OutputStream output) throws IOException, WebApplicationException {
        // The request runs only when write is called, not when this object is built. No status
        // check is made, so an error page is copied out as if it were content.
        HttpGet request = new HttpGet(uri);
        request.setHeader("User-Agent", USER_AGENT);
        CloseableHttpResponse response = clientInstance.execute(request);
        try {
          try (InputStream is = response.getEntity().getContent()) {
            IOUtils.copy(is, output);
          }
        } finally {
          response.close();
        }
      };
    };
  }

  /**
   * The reply is always 200 with the remote bytes, whatever the remote status. Only Content-Type
   * is carried over, and an IOException becomes a WebApplicationException.
   */
  public Response getResponse(URI uri) {
    HttpGet request = new HttpGet(uri);
    request.setHeader("User-Agent", USER_AGENT);
    try (CloseableHttpResponse remoteResponse = clientInstance.execute(request)) {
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

  public static InputStream readResponse(URI requestedUri, CloseableHttpResponse response) throws IOException  {
    // Only 404 becomes an exception. Other statuses, such as 500, hand their body back for the
    // caller to parse. The caller closes the returned stream.
    if (response.getStatusLine().getStatusCode() == 404) {
      throw new FileNotFoundException(requestedUri.getPath());
    }
    return response.getEntity().getContent();
  }

  public static boolean validResponse(CloseableHttpResponse response) {
    int statusCode = response.getStatusLine().getStatusCode();
    // Any status from 200 to 299 counts as valid.
    return statusCode >= 200 && statusCode < 300;
  }
}
