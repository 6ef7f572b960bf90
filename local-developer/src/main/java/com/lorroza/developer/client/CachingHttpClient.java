/*
 * Wraps HttpClient's reads with per-URI caches taken from the shared pool, so repeated requests
 * for the same URI are answered from memory. getString and getJson load through their caches and
 * map loader failures to IOException, but rethrow WebApplicationException unwrapped.
 * validHeadResponse first answers from any cache and only then issues a HEAD. Entries stay until
 * size eviction or invalidation through UriCachePool, which holds these same cache objects under
 * the names json, text and validResponse.
 */
package com.lorroza.developer.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.lorroza.developer.cache.UriCacheFactory;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CachingHttpClient extends HttpClient {

  private static final Logger LOG = LoggerFactory.getLogger(CachingHttpClient.class);

  /**
   * These are the same instances registered in UriCachePool, so invalidating there affects this
   * client.
   */
  private Cache<URI, Object> jsonCache;
  private Cache<URI, Object> textCache;
  private Cache<URI, Object> validResponseCache;

  @Inject
  public CachingHttpClient(UriCacheFactory factory) {
    jsonCache = factory.getOrCreateCache("json");
    textCache = factory.getOrCreateCache("text");
    validResponseCache = factory.getOrCreateCache("validResponse");
  }

  @Override
  public String getString(URI uri) throws IOException {
    try {
      // Guava runs the loader only on a miss; on a hit the stored String is returned with no
      // request, and a failed load stores nothing. A checked IOException from the loader arrives
      // as ExecutionException. NotFoundException is a runtime WebApplicationException, so it
      // arrives inside UncheckedExecutionException and is rethrown unwrapped to keep its 404
      // status for JAX-RS.
      return (String) textCache.get(uri, () -> super.getString(uri));
    } catch (ExecutionException e) {
      throw new IOException("couldn't get string for " + uri.toString(), e);
    } catch (UncheckedExecutionException e) {
      if (e.getCause() instanceof WebApplicationException) {
        throw (WebApplicationException)e.getCause();
      }
      throw new IOException("couldn't get string for " + uri.toString(), e);
    }
  }

  @Override
  public JsonNode getJson(URI uri) throws IOException {
    try {
      // Same loading and exception mapping as getString, against jsonCache; later hits return the
      // same JsonNode instance.
      return (JsonNode)jsonCache.get(uri, () -> super.getJson(uri));
    } catch (ExecutionException e) {
      throw new IOException("couldn't get json for " + uri.toString(), e);
    } catch (UncheckedExecutionException e) {
      if (e.getCause() instanceof WebApplicationException) {
        throw (WebApplicationException)e.getCause();
      }
      throw new IOException("couldn't get json for " + uri.toString(), e);
    }
  }

  @Override
  public boolean validHeadResponse(URI uri) throws IOException {
    // Check other caches to see if we already have this cached
    if (textCache.getIfPresent(uri) != null) {
      return true;
    }

    if (jsonCache.getIfPresent(uri) != null) {
      return true;
    }

    // Check cache for headResponse
    Object cachedValue = validResponseCache.getIfPresent(uri);
    if (cachedValue != null) {
      return (Boolean) cachedValue;
    }

    // If nothing actually cached, make request and cache result
    Boolean value = super.validHeadResponse(uri);
    // Both true and false are stored, so a URI that failed HEAD is not requested again until its
    // entry is invalidated or evicted.
    validResponseCache.put(uri, value);

    return value;
  }

  /**
   * Logs the failure and returns an empty object node instead of throwing.
   */
  private JsonNode jsonError(String msg, Throwable exc) {
    LOG.error(msg, exc);
    return new ObjectMapper().createObjectNode();
  }

  /**
   * Logs the failure and returns an empty string instead of throwing.
   */
  private String stringError(String msg, Throwable exc) {
    LOG.error(msg, exc);
    return "";
  }

}
