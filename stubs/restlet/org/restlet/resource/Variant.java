/*
 * Stand-in for Restlet 1.x, which no registry serves: only the members that the Mellatix agent
 * calls or names, so that a resource of the profiled application can be built and called.
 */
package org.restlet.resource;

/**
 * A form of representation that a client asks for.
 */
public class Variant {
}
