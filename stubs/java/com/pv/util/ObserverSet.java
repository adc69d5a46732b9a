// Stand-in for the outside DLNA SDK's ObserverSet: a set of observers reached through one proxy object.
package com.pv.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps observers of one interface type. {@link #proxy()} returns an object of that type whose
 * calls are passed on to every observer registered at the time of the call.
 *
 * @param <T> the observer interface
 */
public class ObserverSet<T> {

    private final Class<T> mType;
    private final List<T> mObservers = new ArrayList<T>();
    private T mProxy;

    public ObserverSet(Class<T> type) {
        mType = type;
    }

    /** Adds an observer; an observer already present is not added twice. */
    public void add(T observer) {
        synchronized (mObservers) {
            if (observer != null && !mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    /** Removes an observer. */
    public void remove(T observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /** @return an object of the observer type that calls every registered observer */
    public synchronized T proxy() {
        if (mProxy == null) {
            Object p = Proxy.newProxyInstance(mType.getClassLoader(), new Class<?>[] { mType },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args)
                                throws Throwable {
                            if (method.getDeclaringClass() == Object.class) {
                                return method.invoke(ObserverSet.this, args);
                            }
                            List<T> copy;
                            synchronized (mObservers) {
                                copy = new ArrayList<T>(mObservers);
                            }
                            for (T observer : copy) {
                                try {
                                    method.invoke(observer, args);
                                } catch (InvocationTargetException e) {
                                    Log.e("ObserverSet", "Observer failed: " + method.getName(),
                                            e.getCause());
                                }
                            }
                            return null;
                        }
                    });
            mProxy = mType.cast(p);
        }
        return mProxy;
    }
}
