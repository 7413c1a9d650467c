package A;

import java.util.concurrent.CountDownLatch;

/** Stand-in for the await latch: any outcome of the task counts it down. */
public final class k_2 implements U.e_2, U.d_2, U.b_2 {
    public final CountDownLatch b = new CountDownLatch(1);

    @Override
    public void a(Object result) {
        b.countDown();
    }

    @Override
    public void c(Exception failure) {
        b.countDown();
    }

    @Override
    public void b() {
        b.countDown();
    }
}
