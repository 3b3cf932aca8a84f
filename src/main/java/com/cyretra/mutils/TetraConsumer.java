/*
 * Functional interface for an action taking four arguments, with andThen chaining a second action
 * after the first.
 */
package com.cyretra.mutils;

import java.util.Objects;

/** Represents an operation that accepts four input arguments and returns no result.
 * @param <T0>   the type of the first argument to the operation
 * @param <T1>   the type of the second argument to the operation
 * @param <T2>   the type of the third argument to the operation
 * @param <T3>   the type of the fourth argument to the operation
 */
@FunctionalInterface
public interface TetraConsumer<T0, T1, T2, T3> {
	/** Performs this operation on the given arguments. */
    void accept(T0 t0, T1 t1, T2 t2, T3 t3);

    /**
     * Returns a composed {@code TetraConsumer} that performs, in sequence, this
     * operation followed by the {@code after} operation. 
     * @param after  the operation to perform after this operation
     * @return       a composed {@code TetraConsumer} that performs in sequence 
     *               this operation followed by the {@code after} operation
     */
    default TetraConsumer<T0, T1, T2, T3> andThen(TetraConsumer<? super T0, ? super T1, ? super T2, ? super T3> after) {
        // Checked when composing, so a null after fails here rather than on the first call.
        Objects.requireNonNull(after);
        // The composed lambda runs this action and then after with the same four arguments; if
        // this action throws, after is not run.
        return (t0, t1, t2, t3) -> { accept(t0, t1, t2, t3); after.accept(t0, t1, t2, t3); };
    }
}
