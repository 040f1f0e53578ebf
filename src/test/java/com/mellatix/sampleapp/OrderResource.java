package com.mellatix.sampleapp;

import org.restlet.data.Request;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.Variant;

/**
 * A Restlet resource of the application.
 */
public class OrderResource extends Resource {
	
	/**
	 * Makes the resource for the request.
	 */
	public OrderResource(Request request) {
		super(request);
	}
	
	/**
	 * Gives the order named by the request's path.
	 */
	@Override
	public Representation represent(Variant variant) {
		// The path only, without the host: "order /orders/7" for the request main passes.
		return new Representation("order "+ getRequest().getOriginalRef().getPath());
	}
}
