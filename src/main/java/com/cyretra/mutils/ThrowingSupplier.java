package com.cyretra.mutils;

/** Represents a function that accepts no arguments, returns a result and can throw an exception.
 * @param <R> the type of the function result
 * @param <E> the type of the exception to throw
 */
@FunctionalInterface
public interface ThrowingSupplier<R, E extends Exception> {
	/** the get method 
	 * @return the output of the function
	 * @throws E the exception to be thrown be function
	 */
	R get() throws E;
}
