package com.cyretra.mutils;

/** Represents an operation that accepts three arguments, returns no result and can throw an exception. 
 * @param <T0> the type of the first  argument
 * @param <T1> the type of the second argument
 * @param <T2> the tpye of the third  argument
 * @param <E>  the type of the exception to throw
 */
@FunctionalInterface
public interface ThrowingTriConsumer<T0, T1, T2, E extends Exception> {
	/** accept method
	 * @param  t0 the first argument 
	 * @param  t1 the second argument 
	 * @param  t2 the third argument 
	 * @throws E  the exception to be thrown be function
	 */
	void accept(T0 t0, T1 t1, T2 t2) throws E;
}
