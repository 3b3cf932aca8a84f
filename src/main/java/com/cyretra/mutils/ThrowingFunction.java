package com.cyretra.mutils;

/** Represents a function that accepts single argument, returns a result and can throw an exception.
 * @param <T> the type of the first argument
 */
@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
	/** apply method
	 * @param  t the first function input parameter 
	 * @return   the output of the function
	 * @throws E the exception to be thrown be function
	 */
	R apply(T t) throws E;
}
