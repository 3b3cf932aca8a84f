package com.cyretra.mutils;

/** Represents a function that accepts two arguments, returns a result and can throw an exception.
 * @param <T0> the type of the first argument
 * @param <T1> the type of the second argument
 */
@FunctionalInterface
public interface ThrowingBiFunction<T0, T1, R, E extends Exception> {
	/** apply method
	 * @param  t0 the first  function input parameter 
	 * @param  t1 the second function input parameter 
	 * @return    the output of the function
	 * @throws E  the exception to be thrown be function
	 */
	R apply(T0 t0, T1 t1) throws E;
}
