package U;

/** Stand-in for the task executors holder. */
public final class i_2 {
    public static final m_2 b = new m_2();
}
