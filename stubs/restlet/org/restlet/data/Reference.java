/*
 * Stand-in for Restlet 1.x, which no registry serves: only the members that the Mellatix agent
 * calls or names, so that a resource of the profiled application can be built and called.
 */
package org.restlet.data;

import java.net.URI;

/**
 * A URI reference.
 */
public class Reference {
	private final URI uri;
	
	/**
	 * Makes the reference for the URI text.
	 */
	public Reference(String strUri) {
		this.uri = URI.create(strUri);
	}
	
	/**
	 * The path of the reference.
	 */
	public String getPath() {
		// URI decodes escapes; Restlet's path stays encoded.
		return uri.getPath();
	}
}
