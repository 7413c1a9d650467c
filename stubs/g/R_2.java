package g;

/** Stand-in for the owner's failure sink. */
public interface R_2 {
    void t(X_2 failure);
}
