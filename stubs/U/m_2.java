package U;

import java.util.concurrent.Executor;

/** Stand-in for the executor that task listeners run on: it runs them on the completing thread. */
public final class m_2 implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
