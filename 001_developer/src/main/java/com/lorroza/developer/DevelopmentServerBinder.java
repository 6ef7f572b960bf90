package com.lorroza.developer;

import com.lorroza.developer.auth.SiteLoginHelper;
import com.lorroza.developer.client.CachingHttpClient;
import com.lorroza.developer.client.HttpClient;
import com.lorroza.developer.data.HttpSiteData;
import com.lorroza.developer.data.SiteData;
import com.lorroza.developer.lessc.LessService;
import com.lorroza.developer.lessc.RemoteJailedFilesystemLessLoader;
import com.lorroza.developer.resource.helper.RemoteResourceHelper;
import com.lorroza.developer.server.TemplateRenderHandler;
import com.lorroza.developer.templates.TagProcessor;
import com.lorroza.developer.templates.TemplateProcessor;
import com.lorroza.developer.templates.TemplateRepository;

import javax.inject.Singleton;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

/**
 * HK2 bindings for the application's services and its one configuration instance.
 */
public class DevelopmentServerBinder extends AbstractBinder {

    private final DevelopmentServerConfiguration configuration;

    public DevelopmentServerBinder(DevelopmentServerConfiguration config) {
        this.configuration = config;
    }

    @Override
    protected void configure() {
        // Only these three are singletons. The rest get the default scope, so each injection gets
        // a new instance.
        bind(LessService.class).to(LessService.class).in(Singleton.class);
        bind(HttpClient.class).to(HttpClient.class).in(Singleton.class);
        bind(CachingHttpClient.class).to(CachingHttpClient.class).in(Singleton.class);
        // Code asking for SiteData receives an HttpSiteData.
        bind(HttpSiteData.class).to(SiteData.class);
        bind(TemplateRepository.class).to(TemplateRepository.class);
        bind(TagProcessor.class).to(TagProcessor.class);
        bind(TemplateProcessor.class).to(TemplateProcessor.class);
        bind(TemplateRenderHandler.class).to(TemplateRenderHandler.class);
        bind(RemoteResourceHelper.class).to(RemoteResourceHelper.class);
        bind(RemoteJailedFilesystemLessLoader.class).to(RemoteJailedFilesystemLessLoader.class);
        bind(SiteLoginHelper.class).to(SiteLoginHelper.class);

        // Binds the instance already built from YAML and arguments, so injections see those values
        // rather than a fresh, empty configuration.
        bind(configuration).to(DevelopmentServerConfiguration.class);
    }
}
