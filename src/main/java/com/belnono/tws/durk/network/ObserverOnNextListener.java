/*
 * Callback pair that MyObserver forwards to: one call per value and one per failure.
 */
package com.belnono.tws.durk.network;

public interface ObserverOnNextListener<T> {
    void onNext(T t);

    void onError(Throwable e);
}
