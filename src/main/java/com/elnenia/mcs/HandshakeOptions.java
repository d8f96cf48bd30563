package com.elnenia.mcs;

/**
 * Holds configuration options specific to the handshake.
 */
public class HandshakeOptions {
	/**
	 * All four handshake fields are config options that use the Option defaults.
	 */
	@Option
	protected String requestPath;

	@Option
	protected String responsePath;

	@Option
	protected String auxiliaryPaths;

	@Option
	protected String auxiliaryIds;

}
