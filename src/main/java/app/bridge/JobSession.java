package app.bridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One run of a sync job: its own thread, and the session epoch it was started for. */
public final class JobSession {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final long startId;

    public JobSession(long sessionId) {
        startId = sessionId;
    }

    /** Stops the run, interrupting it if it is in progress. */
    public void cancel() {
        executor.shutdownNow();
    }
}
