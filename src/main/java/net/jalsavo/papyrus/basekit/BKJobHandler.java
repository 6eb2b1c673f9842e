package net.jalsavo.papyrus.basekit;

/**
 * Takes jobs from a BKJobQueue; returns true when it handled the job.
 */
public interface BKJobHandler {
    boolean handleJob(BKJob job);
}
