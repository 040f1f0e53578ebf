/*
 * Stand-in for Restlet 1.x, which no registry serves: only the members that the Mellatix agent
 * calls or names, so that a resource of the profiled application can be built and called.
 */
package org.restlet.data;

/**
 * The client of a request.
 */
public class ClientInfo {
	private final String strAddress;
	
	/**
	 * Makes the client info for the address.
	 */
	public ClientInfo(String strAddress) {
		this.strAddress = strAddress;
	}
	
	/**
	 * The client's address.
	 */
	public String getAddress() {
		return strAddress;
	}
}
