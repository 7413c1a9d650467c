package U;

/** Stand-in for a task continuation: turns a completed task into the next task's result. */
public interface a_2 {
    Object c(o_2 task) throws Exception;
}
