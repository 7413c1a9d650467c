/*
 * A one-argument function whose behaviour depends on kind. Kind 0 maps an inclusive range to the
 * matching substring of the target string. Any other kind treats the target as an L_2 owner: it
 * passes a non-null cause on to owner.i wrapped in X_2, and closes the owner's U_2 resource if one
 * was made.
 */
package app.text;

import F0.l_2;

import g.L_2;
import g.U_2;
import g.X_2;

public final class ResultHandler extends G0.h implements l_2 {
    public final int kind;
    public final Object target;

    public ResultHandler(int kind, Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object h(Object value) {
        switch (kind) {
            case 0: {
                H0.a_2 range = (H0.c_2) value;
                G0.g_2.e(range, "it");
                String text = (String) target;
                // The range end is inclusive, so 1 is added to make subSequence's exclusive end;
                // range 2..4 on "abcdef" gives "cde".
                int end = range.c + 1;
                return text.subSequence(range.b, end).toString();
            }

            default: {
                Throwable cause = (Throwable) value;
                L_2 owner = (L_2) target;
                // A null cause skips only this step; the close check below still runs.
                if (cause != null) {
                    owner.i.t(new X_2(cause));
                }
                // Only close the resource if it was ever created
                if (owner.k.c != w0.g_2.a) {
                    ((U_2) owner.k.a()).close();
                }
                return w0.h.a;
            }
        }
    }
}
