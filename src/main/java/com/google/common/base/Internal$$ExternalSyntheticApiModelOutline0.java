package com.google.common.base;

import dalvik.system.DelegateLastClassLoader;

import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.BaseStream;

/**
 * Static wrappers so callers can reach these platform types through one class; every overload
 * shares the name m and differs only by parameters.
 */
public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    /**
     * The returned loader searches its own path before the parent loader.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ OptionalInt m(int i) {
        return OptionalInt.of(i);
    }

    public static /* synthetic */ OptionalLong m(long j) {
        return OptionalLong.of(j);
    }

    public static /* synthetic */ void m() {
    }

    /**
     * Closing runs the stream's registered close handlers.
     */
    public static /* synthetic */ void m(BaseStream baseStream) {
        baseStream.close();
    }
}
