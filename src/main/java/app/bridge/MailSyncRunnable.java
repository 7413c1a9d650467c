package app.bridge;

import android.app.job.JobParameters;

import com.talvelor.app.MailSyncJobService;

/** Runs one sync on a JobSession's thread and reports the job finished, unless it was stopped. */
public final class MailSyncRunnable implements Runnable {
    public final MailSyncJobService service;
    public final long sessionId;
    public final JobSession session;
    public final int jobId;
    public final JobParameters parameters;

    public MailSyncRunnable(MailSyncJobService service, long sessionId, JobSession session, int jobId,
            JobParameters parameters) {
        this.service = service;
        this.sessionId = sessionId;
        this.session = session;
        this.jobId = jobId;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        boolean done = service.runSync(sessionId);
        // The same lock as onStopJob: a stopped or replaced session is no longer in runningJobs and
        // gets no jobFinished.
        synchronized (session) {
            if (service.runningJobs.remove(jobId, session)) {
                service.jobFinished(parameters, !done && service.isSessionCurrent(sessionId));
            }
        }
        session.executor.shutdown();
    }
}
