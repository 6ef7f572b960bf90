/*
 * Servlet filter that asks the shared UriCachePool to invalidate its caches when the request has a
 * nocache parameter that parses as true, then always passes the request on down the chain.
 * Invalidation happens before the downstream handlers run, so they already see cleared caches on
 * that same request.
 */
package com.lorroza.developer.filters;

import com.lorroza.developer.cache.UriCachePool;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Invalidate caches if a nocache boolean value parameter is present
 */
public class InvalidateCacheFilter implements Filter {
  private static final String INVALIDATE_PARAM = "nocache";

  private final UriCachePool cachePool;

  public InvalidateCacheFilter(UriCachePool cachePool) {
    this.cachePool = cachePool;
  }

  public void init(FilterConfig filterConfig) {}

  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    // Boolean.parseBoolean returns false for null and is case-insensitive, so only values like
    // "true" or "TRUE" trigger invalidation; a missing parameter, "1" or "yes" leave the caches
    // untouched.
    if (Boolean.parseBoolean(request.getParameter(INVALIDATE_PARAM))) {
      cachePool.invalidateCaches();
    }
    chain.doFilter(request, response);
  }

  public void destroy() {
  }
}
