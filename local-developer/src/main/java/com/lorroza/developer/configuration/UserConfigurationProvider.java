/*
 * Loads the user configuration from the JSON global settings file in the user's home directory.
 * When the file is missing or cannot be read or parsed, it falls back to an empty
 * UserConfiguration whose token is null.
 */
package com.lorroza.developer.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Provider;

public class UserConfigurationProvider implements Provider<UserConfiguration> {

	private final DevelopmentServerConfiguration configuration;

	public UserConfigurationProvider(DevelopmentServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public UserConfiguration get() {
		String home = System.getProperty("user.home");
		Path path = Paths.get(home, configuration.getFilesystemConfiguration().getGlobalSettingsFile());

		try (FileInputStream inputStream = new FileInputStream(path.toFile())) {
			ObjectMapper mapper = new ObjectMapper();
    	return mapper.readValue(inputStream, UserConfiguration.class);
		} catch (FileNotFoundException e) {
			// Do Nothing!
    } catch (IOException e) {
    	// Do Nothing!
    }

    // Reached only after a failed read, so callers always get a usable object.
    return new UserConfiguration();
	}
}
