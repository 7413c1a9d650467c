package app.mail.net;

import java.util.concurrent.Executor;

/** Runs a retry step on the thread that completes the task. */
public final class RetryPolicy implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
