/*
 * Runs the mail queue as a JobScheduler job on a background thread and reports the result on the
 * main thread. A generation counter, bumped by every start and every stop, ties each worker to its
 * own run. A worker that finishes after the job was stopped or restarted therefore cannot call
 * jobFinished for parameters that are no longer current.
 */
package de.elnovia.kostenrechner;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

public class MailJobService extends JobService {
    /**
     * Volatile because the worker's result check on the main looper reads it while starts and
     * stops change it; only the value at the worker's own start counts as current.
     */
    private volatile int generation;
    private Thread worker;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final int run = ++generation;
        worker = new Thread(new Runnable() {
            @Override public void run() {
                // MailStore.process returns whether the job should be retried, and that value is
                // passed straight to jobFinished.
                final boolean retry = MailStore.process(MailJobService.this);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        // If onStopJob or a newer onStartJob changed the generation in the
                        // meantime, the stale result is dropped and jobFinished is not called.
                        if (generation == run) jobFinished(params, retry);
                    }
                });
            }
        });
        worker.start();
        // Returning true tells the scheduler the work goes on asynchronously until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Bumping the generation stops the running worker's later jobFinished call; returning true
        // asks the scheduler to reschedule.
        generation++;
        if (worker != null) worker.interrupt();
        return true;
    }
}
