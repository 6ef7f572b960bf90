/*
 * Tests InvalidateCacheFilter and the cache listing of CacheInvalidationResource. With nocache
 * equal to true in any letter case, the filter empties every cache of a UriCachePool before it
 * passes the request down the chain. filter fills two caches made by one UriCacheFactory with 1
 * and 2 entries. It records their sizes inside the chain and again after it, so [1, 2, 1, 2] means
 * nothing was cleared and [0, 0, 0, 0] means everything was cleared first.
 */
package com.lorroza.developer.filters;

import com.google.common.cache.Cache;
import com.lorroza.developer.cache.UriCacheFactory;
import com.lorroza.developer.cache.UriCachePool;
import com.lorroza.developer.resource.local.admin.CacheInvalidationResource;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.glassfish.jersey.uri.UriComponent;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InvalidateCacheFilterTest {

    /**
     * A dynamic proxy that answers only getParameter("nocache"); any other call throws, so the
     * test fails if the filter reads anything else from the request.
     */
    private static ServletRequest request(String nocache) {
        return (ServletRequest) Proxy.newProxyInstance(ServletRequest.class.getClassLoader(),
                new Class<?>[] {ServletRequest.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getParameter") && "nocache".equals(args[0])) {
                        return nocache;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /** Runs the filter and returns the sizes of both caches as the chain saw them, then after. */
    private static List<Long> filter(String nocache) throws Exception {
        UriCachePool pool = new UriCachePool();
        UriCacheFactory factory = new UriCacheFactory(pool);
        Cache<URI, Object> first = factory.getOrCreateCache("first");
        Cache<URI, Object> second = factory.getOrCreateCache("second");
        first.put(URI.create("http://127.0.0.1/a"), "a");
        second.put(URI.create("http://127.0.0.1/b"), "b");
        second.put(URI.create("http://127.0.0.1/c"), "c");
        List<Long> sizes = new ArrayList<>();
        // The response is null, so the filter may only hand it on down the chain.
        new InvalidateCacheFilter(pool).doFilter(request(nocache), null, (req, res) -> {
            sizes.add(first.size());
            sizes.add(second.size());
        });
        sizes.add(first.size());
        sizes.add(second.size());
        return sizes;
    }

    @Test
    public void nocacheTrueClearsEveryCacheBeforeTheChain() throws Exception {
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L), filter("true"));
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L), filter("TRUE"));
    }

    @Test
    public void otherValuesClearNothing() throws Exception {
        assertEquals(Arrays.asList(1L, 2L, 1L, 2L), filter("false"));
        assertEquals(Arrays.asList(1L, 2L, 1L, 2L), filter("1"));
        assertEquals(Arrays.asList(1L, 2L, 1L, 2L), filter(null));
    }

    @Test
    public void invalidateLinkInTheListingCarriesTheWholeKey() {
        UriCachePool pool = new UriCachePool();
        URI key = URI.create("http://www.lorroza.com/blog?format=page-context&page=2");
        new UriCacheFactory(pool).getOrCreateCache("text").put(key, "cached");
        CacheInvalidationResource resource = new CacheInvalidationResource(pool);

        String listing = (String) resource.getEntries().getEntity();
        // Captures the query of the invalidate link, which carries the cache key.
        Matcher link = Pattern.compile("href=\"/local-admin/cache/invalidate/\\?([^\"]*)\"").matcher(listing);
        assertTrue(link.find());
        // Read as a browser and Jersey do: the attribute's HTML first, then the query.
        String query = StringEscapeUtils.unescapeHtml4(link.group(1));
        // Decoding must give back the exact key, with both the format and page parameters, or the
        // invalidation would miss the entry and the pool would not be empty.
        resource.invalidate(URI.create(UriComponent.decodeQuery(query, true).getFirst("key")));
        assertTrue(pool.allCacheKeys().isEmpty());
    }
}
