package unnamed;

import java.util.ArrayDeque;

/**
 * Recycles objects between threads; acquire makes a new one through the factory when none is free.
 */
class ObjectPool {
    private final ArrayDeque free = new ArrayDeque();
    private final ObjectFactory factory;

    ObjectPool(ObjectFactory factory) {
        this.factory = factory;
    }

    public synchronized Object acquire() {
        Object obj = this.free.pollFirst();
        return obj != null ? obj : this.factory.create();
    }

    public synchronized void release(Object obj) {
        this.free.addFirst(obj);
    }
}
