package U;

/** Stand-in for a task's cancellation listener. */
public interface b_2 {
    void b();
}
