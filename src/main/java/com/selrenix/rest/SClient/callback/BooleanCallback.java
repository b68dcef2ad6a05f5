/*
 * Fixes Callback's types to a Boolean result and an Exception.
 */
package com.selrenix.rest.SClient.callback;

public interface BooleanCallback extends Callback<Boolean, Exception> {
}
