package com.lorroza.developer.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.AbstractMap;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CachingHttpClient extends HttpClient {
  
  public static enum KeyType {
    JSON_KEY,
    STRING_KEY
  }
  
  private static final Logger LOG = LoggerFactory.getLogger(CachingHttpClient.class);
  
  /**
   * The key pairs the content kind with the URI, so a string fetch and a JSON fetch of the same
   * URI are cached separately.
   */
  private Cache<AbstractMap.SimpleImmutableEntry<KeyType, URI>, Object> cache;
  
  @Inject
  public CachingHttpClient() {
    super();
    // At most 1000 entries, with no time-based expiry, so a body stays cached until size eviction
    // pushes it out.
    cache = CacheBuilder.newBuilder()
        .maximumSize(1000)
        .build();
  }
  
  private AbstractMap.SimpleImmutableEntry<KeyType, URI> makeKey(KeyType type, URI uri) {
    return new AbstractMap.SimpleImmutableEntry<>(type, uri);
  }
  
  @Override
  public String getString(URI uri) throws IOException {
    try {
      return (String) cache.get(makeKey(KeyType.STRING_KEY, uri), () -> {
          return super.getString(uri);    
        });
    } catch (ExecutionException e) {
      LOG.error("couldn't get string for " + uri.toString(), e);
      return super.getString(uri);
    }
  }
  
  @Override
  public JsonNode getJson(URI uri) throws IOException {
    try {
      return (JsonNode) cache.get(makeKey(KeyType.JSON_KEY, uri), () -> {
            return super.getJson(uri);    
          });
    } catch (ExecutionException e) {
      LOG.error("couldn't get json for " + uri.toString(), e);
      return super.getJson(uri); 
    }
  }
  
  // A cached entry counts as valid without issuing a HEAD request.
  @Override
  public boolean validHeadResponse(URI uri) throws IOException {
    return (cache.getIfPresent(makeKey(KeyType.STRING_KEY, uri)) != null ||
        cache.getIfPresent(makeKey(KeyType.JSON_KEY, uri)) != null ||
        super.validHeadResponse(uri));
  }


}
