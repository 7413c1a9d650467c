package U;

/** Stand-in for a task's failure listener. */
public interface d_2 {
    void c(Exception failure);
}
