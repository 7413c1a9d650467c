package V;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the messaging library's helpers: its preferences and an emptiness test. */
public final class b_2 {
    public static SharedPreferences h(Context context) {
        return context.getSharedPreferences("messaging_proxy", Context.MODE_PRIVATE);
    }

    public static boolean i(String text) {
        return text == null || text.isEmpty();
    }
}
