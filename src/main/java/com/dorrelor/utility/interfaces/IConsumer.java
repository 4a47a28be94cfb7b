/*
 * Consumer interface with adapters. wrap turns a java.util.function.Consumer or another IConsumer
 * into an IConsumer and maps null to a no-op. wrapSafely also prints and swallows anything thrown,
 * and andThen chains two consumers in order.
 */
package com.dorrelor.utility.interfaces;

import java.util.Objects;
import java.util.function.Consumer;

public interface IConsumer<T> {

    void accept(T arg);

    static <T> IConsumer<T> wrap(Consumer<? super T> src){
        return (src != null)? (t) -> src.accept(t) : (t) -> { };
    }

    static <T> IConsumer<T> wrap(IConsumer<? super T> src){
        return (src != null)? (t) -> src.accept(t) : (t) -> { };
    }

    static <T> IConsumer<T> wrapSafely(IConsumer<? super T> src){
        return (src != null)? (t) -> {
            try {
                src.accept(t);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        } : (t) -> { };
    }

    default IConsumer<T> andThen(IConsumer<? super T> after){
        Objects.requireNonNull(after);

        // If accept throws, after is never called.
        return (T t) -> {
            accept(t);
            after.accept(t);
        };
    }

}
