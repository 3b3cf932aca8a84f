package com.cyretra.mutils;

/** Represents an operation that accepts no arguments, returns no result and can throw an exception.
 * @param <E> the type of the exception to throw
 */
@FunctionalInterface
public interface ThrowingRunnable<E extends Exception> {
	/** run method
	 * @throws E the exception to be thrown be function
	 */
	void run() throws E;
}
