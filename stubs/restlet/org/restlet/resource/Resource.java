/*
 * Stand-in for Restlet 1.x, which no registry serves: only the members that the Mellatix agent
 * calls or names, so that a resource of the profiled application can be built and called.
 */
package org.restlet.resource;

import org.restlet.data.Request;

/**
 * A resource answering one request.
 */
public class Resource {
	private final Request request;
	
	/**
	 * Makes the resource for the request.
	 */
	public Resource(Request request) {
		this.request = request;
	}
	
	/**
	 * The request this resource answers.
	 */
	public Request getRequest() {
		return request;
	}
	
	/**
	 * The representation of the resource for the variant; none by default.
	 */
	public Representation represent(Variant variant) {
		return null;
	}
}
