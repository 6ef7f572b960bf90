/*
 * Hands out named URI caches. The first request for a name builds a 1000-entry Guava cache and
 * registers it in the shared UriCachePool, so every caller that uses the same name shares one
 * cache.
 */
package com.lorroza.developer.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.URI;

import javax.inject.Inject;

public class UriCacheFactory {

  private final UriCachePool cachePool;

  @Inject
  public UriCacheFactory(UriCachePool cachePool) {
    this.cachePool = cachePool;
  }

  public Cache<URI, Object> getOrCreateCache(String cacheName) {
    Cache<URI, Object> cache = this.cachePool.getCache(cacheName);
    if (cache != null) {
      return cache;
    }

    Cache<URI, Object> newCache = CacheBuilder.newBuilder().maximumSize(1000).build();
    this.cachePool.putCache(cacheName, newCache);

    return newCache;
  }
}
