package app.util;

/** A continuation that answers with its fixed code once the task it continues is complete. */
public final class ResponseCode implements U.a_2 {
    public final int code;

    public ResponseCode(int code) {
        this.code = code;
    }

    @Override
    public Object c(U.o_2 task) {
        return code;
    }
}
