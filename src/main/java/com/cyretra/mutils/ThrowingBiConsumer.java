package com.cyretra.mutils;

/** Represents an operation that accepts two input arguments, returns no result and can throw an exception.
 * @param <T0> the type of the first argument
 * @param <T1> the type of the second argument
 * @param <E>  the type of the exception to throw
 */
@FunctionalInterface
public interface ThrowingBiConsumer<T0, T1, E extends Exception> {
	/** accept method
	 * @param  t0 the first  function input parameter 
	 * @param  t1 the second function input parameter 
	 * @throws E  the exception to be thrown be function
	 */
	void accept(T0 t0, T1 t1) throws E;
}
