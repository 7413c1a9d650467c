package Y;

import java.util.Arrays;

/** Stand-in for the default scheduler's factory: its product is its five inputs' values. */
public final class v_2 implements v0.a_2 {
    public final v0.a_2[] inputs;

    public v_2(v0.a_2 a, v0.a_2 b, v0.a_2 c, v0.a_2 d, v0.a_2 e) {
        inputs = new v0.a_2[]{a, b, c, d, e};
    }

    @Override
    public Object get() {
        return Arrays.stream(inputs).map(v0.a_2::get).toList();
    }
}
