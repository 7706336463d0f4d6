/*
 * Adapts an RxJava Observer to the two-method listener: values and errors are forwarded, while
 * subscription and completion are ignored. The Disposable is not kept, so a request cannot be
 * cancelled through this class.
 */
package com.belnono.tws.durk.network;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class MyObserver<T> implements Observer<T> {
    private final ObserverOnNextListener<T> listener;

    public MyObserver(ObserverOnNextListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        listener.onNext(t);
    }

    @Override
    public void onError(Throwable e) {
        listener.onError(e);
    }

    @Override
    public void onComplete() {
    }
}
