package com.pelderix.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Inner handler implements the handler and uses a weak reference to outer object
 * to avoid memory leaks.
 * @param <T> type of outer object
 */
public abstract class InnerHandler<T> extends Handler {
    /**
     * Weak, so a pending message does not keep the outer object alive.
     */
    private WeakReference<T> referencedOuter;
    
    public InnerHandler(T outer) {
        referencedOuter = new WeakReference<T>(outer);
    }

    public InnerHandler(T outer, Looper looper) {
        super(looper);
        referencedOuter = new WeakReference<T>(outer);
    }
    
    protected T getOuter() {
        // Returns null once the outer object is collected, so handleMessage must check for it.
        return referencedOuter.get();
    }
    
    @Override
    public abstract void handleMessage(Message msg);
}
