/*
 * Callback receiving a value through onResult, or an argument-less onError.
 */
package com.zenvitec.interfaces;

public interface OnResult<T> {
    void onResult(T value);

    void onError();
}
