package com.evrovio.akula;

/**
 * The Akula library version.
 */
class Version {

	/**
	 * A compile-time constant, so code using it gets the value inlined.
	 */
	public static final String VERSION = "1.0.0";
	
}
