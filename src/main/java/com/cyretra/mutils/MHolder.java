/*
 * Wraps one public, mutable value so a called method can store a result that the caller reads
 * back.
 */
package com.cyretra.mutils;

/** easy passing of a value to a method and receiving the value back 
 * 
 */
public class MHolder<T> {
	/** the value 
	 */
	public T value;

	/** constructor
	*/
	public MHolder() {
	}

	/** constructor
	 * @param value, the value to set
	*/
	public MHolder(T value) {
		this.value = value;
	}
}
