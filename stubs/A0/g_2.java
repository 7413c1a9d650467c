package A0;

/** Stand-in for a continuation handed through a scoped call. */
public interface g_2 {
}
