/*
 * Predicate interface with helpers. wrap and wrapSafely map a null source to a predicate that is
 * always false, and wrapSafely also answers false when the test throws. and, or, negate and not
 * combine predicates, with and and or evaluating lazily.
 */
package com.dorrelor.utility.interfaces;

import java.util.Objects;
import java.util.function.Predicate;

public interface IPredicate<T> {

    boolean test(T t);

    static <T> IPredicate<T> isEqual(Object targetRef) {
        // A null target matches only null; otherwise the target's equals decides, so a null input
        // yields whatever targetRef.equals(null) returns.
        return (null == targetRef)? (t) -> t == null : (t) -> targetRef.equals(t);
    }

    static <T> IPredicate<T> wrap(Predicate<? super T> src){
        return (src != null)? (t) -> src.test(t) : (t) -> false;
    }

    static <T> IPredicate<T> wrap(IPredicate<? super T> src){
        return (src != null)? (t) -> src.test(t) : (t) -> false;
    }

    static <T> IPredicate<T> wrapSafely(IPredicate<? super T> src){
        return (src != null)? (t) -> {
            boolean res = false;

            try {
                res = src.test(t);
            } catch (Throwable th) {
                th.printStackTrace();
            }

            return res;
        } : (t) -> false;
    }

    default IPredicate<T> and(IPredicate<? super T> other) {
        Objects.requireNonNull(other);
        // other is tested only when this test is true; or tests other only when this test is
        // false.
        return (t) -> test(t) && other.test(t);
    }

    default IPredicate<T> negate() {
        return (t) -> !test(t);
    }

    default IPredicate<T> or(IPredicate<? super T> other) {
        Objects.requireNonNull(other);
        return (t) -> test(t) || other.test(t);
    }

    static <T> IPredicate<T> not(IPredicate<? super T> target) {
        Objects.requireNonNull(target);
        // The cast is needed because negate returns an IPredicate of the wider type ? super T.
        return (IPredicate<T>)target.negate();
    }

}
