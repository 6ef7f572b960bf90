/*
 * Singleton registry of named URI caches. It can invalidate a single key or a whole cache by name,
 * invalidate a key across every cache, and list the registered names and keys.
 */
package com.lorroza.developer.cache;

import com.google.common.cache.Cache;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

@Singleton
public class UriCachePool {

  private final Map<String, Cache<URI, Object>> cacheMap = new HashMap<>();

  /**
   * The name must be registered; an unknown name gives null from get, and the call throws
   * NullPointerException.
   */
  public void invalidateCache(String cacheName, URI cacheKey) {
    cacheMap.get(cacheName).invalidate(cacheKey);
  }

  public void invalidateCache(String cacheName) {
    cacheMap.get(cacheName).invalidateAll();
  }

  /**
   * Drops the key from every registered cache, so the entries for one URI held in different caches
   * all go at once.
   */
  public void invalidateCaches(URI cacheKey) {
    for (Cache<URI, Object> cache : cacheMap.values()) {
      cache.invalidate(cacheKey);
    }
  }

  public void invalidateCaches() {
    for (Cache<URI, Object> cache : cacheMap.values()) {
      cache.invalidateAll();
    }
  }

  /**
   * Builds a new set holding the union of all keys, so a URI cached in two caches appears once.
   */
  public Set<URI> allCacheKeys() {
    Set<URI> result = new HashSet<>();
    for (Cache<URI, Object> cache : cacheMap.values()) {
      result.addAll(cache.asMap().keySet());
    }
    return result;
  }

  public boolean containsCache(String cacheName) {
    return cacheMap.containsKey(cacheName);
  }

  public Cache<URI, Object> getCache(String cacheName) {
    return cacheMap.get(cacheName);
  }

  /**
   * Replaces any cache already under the name and returns the previous one, or null.
   */
  public Cache putCache(String cacheName, Cache value) {
    return cacheMap.put(cacheName, value);
  }

  public Cache removeCache(String cacheName) {
    return cacheMap.remove(cacheName);
  }

  /**
   * Removes only the registrations; holders of a cache object, such as CachingHttpClient, keep
   * using it with its entries intact.
   */
  public void clearCaches() {
    cacheMap.clear();
  }

  /**
   * Returns the map's live key view, not a copy.
   */
  public Set<String> cacheNames() {
    return cacheMap.keySet();
  }
}
