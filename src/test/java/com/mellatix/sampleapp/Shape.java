package com.mellatix.sampleapp;

/**
 * An abstract class of the application: its abstract method has no body to instrument.
 */
public abstract class Shape {
	
	/**
	 * The area of the shape.
	 */
	public abstract int area();
	
	/**
	 * The shape in words.
	 */
	public String describe() {
		// area() runs the subclass's body, so a Rectangle gives "area 6".
		return "area " + area();
	}
	
	/**
	 * A shape of area 6.
	 */
	public static class Rectangle extends Shape {
		
		/**
		 * Two by three.
		 */
		@Override
		public int area() {
			return 6;
		}
	}
}
