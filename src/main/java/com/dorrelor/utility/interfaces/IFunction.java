/*
 * Function interface with null-tolerant adapters. wrap and wrapSafely map a null source to a
 * function returning null, and wrapSafely also returns null when the source throws. andThen and
 * compose chain functions as java.util.function.Function does.
 */
package com.dorrelor.utility.interfaces;

import java.util.Objects;
import java.util.function.Function;

public interface IFunction<T, R> {

    R apply(T arg);

    static <T, R> IFunction<T, R> wrap(Function<? super T, ? extends R> src){
        return (src != null)? (t) -> src.apply(t) : (t) -> null;
    }

    static <T, R> IFunction<T, R> wrap(IFunction<? super T, ? extends R> src){
        return (src != null)? (t) -> src.apply(t) : (t) -> null;
    }

    static <T, R> IFunction<T, R> wrapSafely(IFunction<? super T, ? extends R> src){
        return (src != null)? (t) -> {
            R res = null;

            try {
                res = src.apply(t);
            } catch (Throwable th) {
                th.printStackTrace();
            }

            return res;
        } : (t) -> null;
    }

    static <T> IFunction<T, T> identity() {
        return t -> t;
    }

    default <V> IFunction<T, V> andThen(IFunction<? super R, ? extends V> after) {
        Objects.requireNonNull(after);
        // Example: if f adds 1 and g doubles, f.andThen(g) applied to 3 gives 8, while
        // f.compose(g) applied to 3 gives 7.
        return (T t) -> after.apply(apply(t));
    }

    default <V> IFunction<V, R> compose(IFunction<? super V, ? extends T> before) {
        Objects.requireNonNull(before);
        return (V v) -> apply(before.apply(v));
    }

}
