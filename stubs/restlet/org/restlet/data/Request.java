/*
 * Stand-in for Restlet 1.x, which no registry serves: only the members that the Mellatix agent
 * calls or names, so that a resource of the profiled application can be built and called.
 */
package org.restlet.data;

/**
 * A call to a resource: the reference asked for and the client that asks.
 */
public class Request {
	private final Reference originalRef;
	private final ClientInfo clientInfo;
	
	/**
	 * Makes the request for the reference from the client.
	 */
	public Request(Reference originalRef, ClientInfo clientInfo) {
		this.originalRef = originalRef;
		this.clientInfo = clientInfo;
	}
	
	/**
	 * The reference as the client asked for it.
	 */
	public Reference getOriginalRef() {
		return originalRef;
	}
	
	/**
	 * The client that asks.
	 */
	public ClientInfo getClientInfo() {
		return clientInfo;
	}
}
