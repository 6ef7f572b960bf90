/*
 * Carries the authentication token kept between runs, which the user configuration provider reads
 * and the persister writes as JSON.
 */
package com.lorroza.developer.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.inject.Singleton;

@Singleton
public class UserConfiguration {

	@JsonProperty
	private String authToken;

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
}
