/*
 * Serves static files from the local template repository for the assets/ and scripts/ URL
 * prefixes, and for a root-level service-worker.js that is read from the scripts folder. Each
 * route rebuilds a repository path with a leading slash and passes it to a shared method. That
 * method checks the file is present, resolves it and detects its MIME type with Tika.
 */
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
  public LocalFileResource(final TemplateRepository repository) {
    this.repository = repository;
  }

  @GET
  @Path("assets/{path:.*}")
  public Response findLocalAsset(@PathParam("path") String path) {
    // For example, GET assets/img/logo.png looks up "/assets/img/logo.png" in the repository.
    return handleLocalFilePathRequest("/assets/" + path);
  }

  @GET
  @Path("scripts/{path:.*}")
  public Response findScriptAsset(@PathParam("path") String path) {
    return handleLocalFilePathRequest("/scripts/" + path);
  }

  @GET
  @Path("service-worker.js")
  public Response findServiceWorkerScriptAsset() {
    return handleLocalFilePathRequest("/scripts/service-worker.js");
  }

  private Response handleLocalFilePathRequest(String path) {
    // A missing file produces a 404 before resolveFile is ever called.
    if (!repository.isPresent(path)) {
      throw new NotFoundException();
    }

    File asset = repository.resolveFile(path).toFile();
    Tika tika = new Tika();
    String mimeType = null;
    try {
      // Tika inspects the file's name and content. If detection throws, mimeType stays null and
      // the file is still returned, just without an explicit media type.
      mimeType = tika.detect(asset);
    } catch (IOException e) {
      LOG.error("Error surmising content type", e);
    }

    return Response.ok(asset, mimeType).build();
  }
}
