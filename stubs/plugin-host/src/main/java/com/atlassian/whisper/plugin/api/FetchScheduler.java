// Stand-in for the sibling plug-in's API, which is not to be had here: see the README.
package com.atlassian.whisper.plugin.api;

/**
 * Runs the fetch periodically, from schedule until unschedule.
 */
public interface FetchScheduler {

    void schedule();

    void unschedule();
}
