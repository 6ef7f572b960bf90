/*
 * Writes the user configuration as JSON to the global settings file in the user's home directory,
 * the same path UserConfigurationProvider reads. store() logs an I/O failure and returns false
 * instead of throwing.
 */
package com.lorroza.developer.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserConfigurationPersister {

	private static final Logger LOG = LoggerFactory.getLogger(UserConfigurationPersister.class);

	private final DevelopmentServerConfiguration configuration;
	private final UserConfiguration userConfiguration;

	@Inject
	public UserConfigurationPersister(final DevelopmentServerConfiguration configuration, final UserConfiguration userConfiguration) {
		this.configuration = configuration;
		this.userConfiguration = userConfiguration;
	}

	public boolean store() {
		String home = System.getProperty("user.home");
		Path path = Paths.get(home, configuration.getFilesystemConfiguration().getGlobalSettingsFile());

		// FileOutputStream truncates an existing file, so after a successful store the file holds
		// only the latest configuration. A missing parent directory makes the open fail with an
		// IOException, which is caught below.
		try (FileOutputStream outputStream = new FileOutputStream(path.toFile())) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(outputStream, userConfiguration);
			return true;
		} catch (IOException e) {
			LOG.warn("Failed to persist user configuration", e);
			return false;
		}
	}
}
