package n;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the event backend: it decorates an event with the device's SDK level. */
public final class d_2 implements q.g_2 {
    @Override
    public p.i_2 a(p.i_2 event) {
        Map<String, String> metadata = new HashMap<>(event.b);
        metadata.put("sdk-version", String.valueOf(Build.VERSION.SDK_INT));
        return new p.i_2(event.a, metadata);
    }
}
