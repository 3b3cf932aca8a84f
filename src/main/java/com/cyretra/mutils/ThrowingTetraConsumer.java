package com.cyretra.mutils;

/** Represents an operation that accepts four arguments, returns no result and can throw an exception.
 * @param <T0> the type of the first argument to the operation
 * @param <T1> the type of the second argument to the operation
 * @param <T2> the type of the third argument to the operation
 * @param <T3> the type of the fourth argument to the operation
 * @param <E>  the type of the exception to throw
 */
@FunctionalInterface
public interface ThrowingTetraConsumer<T0, T1, T2, T3, E extends Exception> {
	/** accept method
	 * @param  t0 the first  function input parameter 
	 * @param  t1 the second function input parameter 
	 * @param  t2 the third  function input parameter 
	 * @param  t3 the fourth function input parameter 
	 * @throws E  the exception to be thrown be function
	 */
	void accept(T0 t0, T1 t1, T2 t2, T3 t3) throws E;
}
