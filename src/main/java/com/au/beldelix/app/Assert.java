/*
 * Gates failure reporting on one static switch: while disabled, failed conditions and rethrown
 * exceptions are ignored, so callers must handle the fall-through path themselves.
 */
package com.au.beldelix.app;

public class Assert {
    private static boolean enabled = false;

    public static void setEnabled(boolean enabledParam) {
        enabled = enabledParam;
    }

    public static void assertTrue(boolean cond) {
        assertTrueWithMessage(cond, "");
    }

    public static void assertTrueWithMessage(boolean cond, String message) {
        if (!cond && enabled) {
            throw new AssertionError(message);
        }
    }

    /**
     * When enabled, wraps the innermost cause of ex rather than ex itself; when disabled it
     * returns normally.
     */
    public static void rethrowWithMessage(String msg, Throwable ex) {
        if (enabled) {
            ex = rootCause(ex);
            throw new RuntimeException(msg, ex);
        }
    }

    public static void rethrow(Throwable ex) {
        if (enabled) {
            ex = rootCause(ex);
            throw new RuntimeException(ex);
        }

    }

    /**
     * Follows getCause until it is null or points to itself; for example, A caused by B caused by
     * C yields C.
     */
    private static Throwable rootCause(Throwable t) {
        if (t.getCause() != null && t != t.getCause()) {
            return rootCause(t.getCause());
        }
        return t;
    }
}
