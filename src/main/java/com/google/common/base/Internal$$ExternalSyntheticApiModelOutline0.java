/*
 * Static one-line wrappers that build a DelegateLastClassLoader, wrap a value in OptionalInt or
 * OptionalLong, or close a stream, passing arguments through unchanged.
 */
package com.google.common.base;

import dalvik.system.DelegateLastClassLoader;

import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.BaseStream;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    /**
     * The returned loader searches its own dex path before the parent loader for most classes.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    public static OptionalInt m(int value) {
        return OptionalInt.of(value);
    }

    public static OptionalLong m(long value) {
        return OptionalLong.of(value);
    }

    public static void m() {
    }

    /**
     * Closing runs the stream's registered close handlers.
     */
    public static void m(BaseStream baseStream) {
        baseStream.close();
    }
}
