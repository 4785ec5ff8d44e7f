/*
 * Makes a new AKServerAgent on every call.
 */
package com.evrovio.akula.http;

/**
 * Creates the agent that AK hands out for requests to the Akula server.
 */
public class AKAgentFactory {

	public AKServerAgent createAKServerAgent() {
		return new AKServerAgent();
	}
}
