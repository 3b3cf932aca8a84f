package com.cyretra.mutils;

/** Represents a function that accepts three arguments, returns a result and can throw an exception.
 * @param <T0> the type of the first  argument
 * @param <T1> the type of the second argument
 * @param <T2> the type of the third  argument
 */
@FunctionalInterface
public interface ThrowingTriFunction<T0, T1, T2, R, E extends Exception> {
	/** apply method
	 * @param  t0 the first function input parameter 
	 * @param  t1 the second function input parameter 
	 * @param  t2 the third function input parameter 
	 * @return    the output of the function
	 * @throws E  the exception to be thrown be function
	 */
	R apply(T0 t0, T1 t1, T2 t2) throws E;
}
