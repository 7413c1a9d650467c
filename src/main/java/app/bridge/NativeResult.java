/*
 * Holds one request outcome (code, message and detail) as an immutable value with equality over
 * all three fields.
 */
package app.bridge;

import java.util.Arrays;

public final class NativeResult {
    public final int code;
    public final String message;
    public final String detail;

    public NativeResult(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    @Override
    public boolean equals(Object other) {
        // Requires an exact class match, not a subclass.
        if (other == null || other.getClass() != NativeResult.class) {
            return false;
        }
        NativeResult that = (NativeResult) other;
        // Arrays.equals compares elements with equals and treats two nulls as equal, so null
        // messages compare equal.
        return Arrays.equals(
            new Object[]{code, message, detail},
            new Object[]{that.code, that.message, that.detail}
        );
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{code, message, detail}) * 31 + NativeResult.class.hashCode();
    }

    @Override
    public String toString() {
        return NativeResult.class.getSimpleName()
            + "[a=" + code
            + ", b=" + message
            + ", c=" + detail
            + "]";
    }
}
