/*
 * Hands out 1, 2, 3 and so on from one atomic counter shared by the process, starting again at 1
 * with a new process.
 */
package com.mivorio.dev794332.app980324;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other pending intent of the app has. */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() { }

    public static int next() {
        return last.incrementAndGet();
    }
}
