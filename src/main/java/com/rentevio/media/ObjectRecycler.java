package com.rentevio.media;

import java.util.ArrayDeque;

/**
 * A small thread-safe pool: obtainBuffer hands out a recycled object, or newInstance() when the
 * pool is empty; recycle puts one back, up to MAX_SIZE objects.
 */
public abstract class ObjectRecycler<T> {
    private static final int MAX_SIZE = 8;

    private final ArrayDeque<T> pool = new ArrayDeque<>();

    public abstract T newInstance();

    public T obtainBuffer() {
        synchronized (pool) {
            T object = pool.poll();
            if (object != null) {
                return object;
            }
        }
        return newInstance();
    }

    public void recycle(T object) {
        if (object == null) {
            return;
        }
        synchronized (pool) {
            if (pool.size() < MAX_SIZE) {
                pool.push(object);
            }
        }
    }

    public void clear() {
        synchronized (pool) {
            pool.clear();
        }
    }
}
