package com.braberex.wtmc.core;

import java.util.Objects;

/**
 * One issue produced by pack/blueprint loading: a code, a severity, the
 * target it refers to and a message.
 */
public final class ValidationIssue {

    public enum Severity {
        /** Saving disabled. */
        SAVE_BLOCK,
        /** Spawning disabled. */
        SPAWN_BLOCK,
        /** Warning (loading continues). */
        WARN
    }

    private final String code;
    private final Severity severity;
    private final String target;     // e.g. pack id, blueprintId, "nodeKey"
    private final String message;

    public ValidationIssue(String code, Severity severity, String target, String message) {
        // Code and severity are required; a null for either throws NullPointerException here.
        this.code = Objects.requireNonNull(code, "code");
        this.severity = Objects.requireNonNull(severity, "severity");
        // A null target or message becomes an empty string, so equals, hashCode and toString never
        // see null.
        this.target = target == null ? "" : target;
        this.message = message == null ? "" : message;
    }

    public String code() { return code; }
    public Severity severity() { return severity; }
    public String target() { return target; }
    public String message() { return message; }

    /** W101 unknown key (warn). */
    public static ValidationIssue unknownKey(String target, String keyName) {
        return new ValidationIssue("W101", Severity.WARN, target,
                "unknown key '" + keyName + "' ignored");
    }

    /** Create an E010 issue (spawn block). */
    public static ValidationIssue e010(String target, String message) {
        return new ValidationIssue("E010", Severity.SPAWN_BLOCK, target, message);
    }

    @Override public String toString() {
        // For example, unknownKey("pack_a", "foo") prints "W101 [pack_a] unknown key 'foo'
        // ignored".
        return code + " [" + target + "] " + message;
    }

    /**
     * Value equality over all four fields, so a Set collapses two identical issues into one.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValidationIssue that)) return false;
        return code.equals(that.code) && severity == that.severity
                && target.equals(that.target) && message.equals(that.message);
    }

    @Override public int hashCode() {
        return java.util.Objects.hash(code, severity, target, message);
    }
}
