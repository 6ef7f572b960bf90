package com.lorroza.developer.resource;

import com.lorroza.developer.templates.TemplateRepository;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class LocalFileResource {

    private static final Logger LOG = LoggerFactory.getLogger(LocalFileResource.class);

    private final TemplateRepository repository;

    @Inject
    public LocalFileResource(TemplateRepository repository) {
        this.repository = repository;
    }

    @GET
    @Path("assets/{path:.*}")
    public Response findLocalAsset(@PathParam("path") String path) {
        return handleLocalFilePathRequest("/assets/" + path);
    }

    @GET
    @Path("scripts/{path:.*}")
    public Response finalScriptAsset(@PathParam("path") String path) {
        return handleLocalFilePathRequest("/scripts/" + path);
    }

    /**
     * The prefix is re-added so the lookup uses the repository path. For example, assets/a.png is
     * looked up as /assets/a.png.
     */
    private Response handleLocalFilePathRequest(String path) {
        // An absent file gives a 404 before any file is resolved.
        if (!repository.isPresent(path)) {
            throw new NotFoundException();
        }
        File asset = repository.resolveFile(path).toFile();
        Tika tika = new Tika();
        String mimeType = null;
        // Tika sniffs the file. If detection fails, the file is still sent with a null media type
        // instead of failing the request.
        try {
            mimeType = tika.detect(asset);
        } catch (IOException e) {
            LOG.error("Error surmising content type", e);
        }
        return Response.ok(asset, mimeType).build();
    }


}
