package com.cyretra.mutils;

/** Represents an operation that accepts a single input argument,
 * returns no result and can throw an exception.
 * @param <T> the type of the first argument
 * @param <E> the type of the exception to throw
 */
@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> {
  /** consume method
   * @param  t      the function input parameter 
   * @throws E the exception to be thrown be function
   */
  void accept(T t) throws E;
}
