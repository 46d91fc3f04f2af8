// Stand-in for the sibling plug-in, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.whisper.plugin.api.FetchScheduler;
import com.atlassian.whisper.plugin.api.MessageFetchService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the fetch at once and then every period on one background thread; scheduling again while
 * a job runs changes nothing.
 */
public class ExecutorFetchScheduler implements FetchScheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "fetch-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final MessageFetchService fetchService;
    private final long periodSeconds;
    private ScheduledFuture<?> job;

    public ExecutorFetchScheduler(MessageFetchService fetchService, long periodSeconds) {
        this.fetchService = fetchService;
        this.periodSeconds = periodSeconds;
    }

    @Override
    public synchronized void schedule() {
        if (job == null) {
            job = executor.scheduleAtFixedRate(fetchService::fetch, 0, periodSeconds, TimeUnit.SECONDS);
        }
    }

    @Override
    public synchronized void unschedule() {
        if (job != null) {
            job.cancel(false);
            job = null;
        }
    }

    public synchronized boolean isScheduled() {
        return job != null;
    }
}
