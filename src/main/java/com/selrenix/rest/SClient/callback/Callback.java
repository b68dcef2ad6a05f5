/*
 * One call to onResult hands back a result and an exception together.
 */
package com.selrenix.rest.SClient.callback;

public interface Callback<T, E> {

    void onResult(T result, E exception);
}
