/*
 * Hands out integer ids starting at 1. Recycled ids are reused first, oldest first, before a new
 * one is made. Locking on the pool guards both the pool and the counter.
 */
package garsazo;

import java.util.LinkedList;
import java.util.Queue;

public class IdAllocator {
    private Queue<Integer> idPool = new LinkedList<Integer>();
    private Integer max = 0;

    public Integer allocId() {
        synchronized (this.idPool) {
            // With an empty pool the counter grows, so the first fresh id is 1, then 2, and so on.
            if (this.idPool.isEmpty()) {
                ++this.max;
                return this.max;
            } else {
                return this.idPool.poll();
            }
        }
    }

    public void recycleId(final Integer id) {
        synchronized (this.idPool) {
            this.idPool.add(id);
        }
    }
}
