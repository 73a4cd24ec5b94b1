package com.braberex.wtmc.vehicle;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Small cache for a value derived from a code and a version. Only the most recently requested
 * pair is kept; the value is recomputed whenever either changes.
 */
final class BlueprintCodeVersionCache<T> {
    private T value;
    private String fromCode;
    private long fromVersion = -1L;
    private boolean hasValue;

    T getOrCompute(String code, long version, Supplier<T> supplier) {
        // hasValue alone decides validity; the -1 version is only a reset value. A null code
        // matches a null code, and a null result is cached like any other.
        if (hasValue && Objects.equals(code, fromCode) && version == fromVersion) {
            return value;
        }
        value = supplier.get();
        fromCode = code;
        fromVersion = version;
        hasValue = true;
        return value;
    }

    void invalidate() {
        hasValue = false;
        value = null;
        fromCode = null;
        fromVersion = -1L;
    }
}
