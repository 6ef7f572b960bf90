/*
 * Registers with HK2 the objects and classes that Jersey resources and the lifecycle listener can
 * have injected. The four instances built in DevelopmentServer are bound as they are, so each
 * injection point receives that same object. Every other binding is a class that HK2 constructs
 * and injects itself. LessService, ReloadSynchronizer and ReloadFileWatcher are singletons. The
 * remaining classes have no scope given, so HK2's default per-lookup scope applies and each
 * injection gets a new instance.
 */
package com.lorroza.developer;

import com.lorroza.developer.auth.SiteLoginHelper;
import com.lorroza.developer.autoreload.ReloadFileWatcher;
import com.lorroza.developer.autoreload.ReloadSynchronizer;
import com.lorroza.developer.cache.UriCachePool;
import com.lorroza.developer.client.CachingHttpClient;
import com.lorroza.developer.client.HttpClient;
import com.lorroza.developer.configuration.DevelopmentServerConfiguration;
import com.lorroza.developer.configuration.UserConfiguration;
import com.lorroza.developer.configuration.UserConfigurationPersister;
import com.lorroza.developer.data.HttpSiteData;
import com.lorroza.developer.data.SiteData;
import com.lorroza.developer.lessc.LessService;
import com.lorroza.developer.lessc.LocalAndRemoteLessLoader;
import com.lorroza.developer.lessc.LocalLessLoader;
import com.lorroza.developer.lessc.RemoteLessLoader;
import com.lorroza.developer.resource.helpers.RemoteResourceHelper;
import com.lorroza.developer.server.TemplateRenderHandler;
import com.lorroza.developer.templates.TagProcessor;
import com.lorroza.developer.templates.TemplateProcessor;
import com.lorroza.developer.templates.TemplateRepository;

import javax.inject.Singleton;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

/**
 * Registers instances to be injectable INTO jersey resources/classes.
 *
 */
public class DevelopmentServerBinder extends AbstractBinder {

    /**
     * These are supplied ready-made by the caller; the binder only hands them on to HK2.
     */
    private final DevelopmentServerConfiguration configuration;
    private final UserConfiguration userConfiguration;
    private final CachingHttpClient httpClient;
    private final UriCachePool cachePool;

    public DevelopmentServerBinder(DevelopmentServerConfiguration config,
                                   UserConfiguration userConfig,
                                   CachingHttpClient httpClient,
                                   UriCachePool cachePool) {

        configuration = config;
        userConfiguration = userConfig;
        this.httpClient = httpClient;
        this.cachePool = cachePool;
    }

    @Override
    protected void configure() {
        // Register objects built via factory methods
        // The one client serves both types, so its cookies and caches are shared by every part.
        bind(httpClient).to(HttpClient.class).to(CachingHttpClient.class);
        // This is the same pool the cache-invalidation filter clears, so injected users see that
        // clearing.
        bind(cachePool).to(UriCachePool.class);

        // Register objects that are POJO beans
        bind(userConfiguration).to(UserConfiguration.class);
        bind(configuration).to(DevelopmentServerConfiguration.class);

        // Singleton bindings (to ensure one and only one beans)
        bind(LessService.class).to(LessService.class).in(Singleton.class);
        bind(ReloadSynchronizer.class).to(ReloadSynchronizer.class).in(Singleton.class);
        bind(ReloadFileWatcher.class).to(ReloadFileWatcher.class).in(Singleton.class);

        // Code asking for the SiteData contract gets an HttpSiteData, which is the only place to
        // change the site data source.
        bind(HttpSiteData.class).to(SiteData.class);
        bind(RemoteResourceHelper.class).to(RemoteResourceHelper.class);

        // Each loader is bound only under its own class, so a class that injects one must name the
        // concrete type.
        bind(LocalAndRemoteLessLoader.class).to(LocalAndRemoteLessLoader.class);
        bind(LocalLessLoader.class).to(LocalLessLoader.class);
        bind(RemoteLessLoader.class).to(RemoteLessLoader.class);

        bind(SiteLoginHelper.class).to(SiteLoginHelper.class);

        // These template classes are per-lookup, so each one that injects another receives its own
        // fresh copy.
        bind(TemplateRepository.class).to(TemplateRepository.class);
        bind(TagProcessor.class).to(TagProcessor.class);
        bind(TemplateProcessor.class).to(TemplateProcessor.class);
        bind(TemplateRenderHandler.class).to(TemplateRenderHandler.class);

        bind(UserConfigurationPersister.class).to(UserConfigurationPersister.class);
    }
}
