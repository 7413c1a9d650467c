package g0;

/** Stand-in for the protobuf field property: its tag. */
public interface e {
    int a();
}
