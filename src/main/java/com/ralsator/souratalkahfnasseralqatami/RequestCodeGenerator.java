package com.ralsator.souratalkahfnasseralqatami;

import java.util.concurrent.atomic.AtomicInteger;

//*****************************************************************************
//
// Hands out a new request code on every call, so that PendingIntents that
// differ only in their extras stay apart.
//
//*****************************************************************************

public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    /**
     * The atomic increment gives concurrent callers different codes; the first code is 1, and
     * codes wrap past Integer.MAX_VALUE.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
