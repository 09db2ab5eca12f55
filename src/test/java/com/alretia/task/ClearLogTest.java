/*
 * Runs two ClearLog jobs at once through the default Quartz scheduler, one with a dbName and one
 * without, and checks what each logs.
 */
package com.alretia.task;

import static org.junit.Assert.*;

import com.alretia.TestServer;

import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/** ClearLog run by a Quartz scheduler. */
public class ClearLogTest {

    @Test
    public void logsItsDescriptionOrTheErrorWithoutThrowing() throws Exception {
        TestServer.start();
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.scheduleJob(JobBuilder.newJob(ClearLog.class).withDescription("Clear test log")
                .usingJobData("dbName", "testApp.main").build(), TriggerBuilder.newTrigger().startNow().build());
        scheduler.scheduleJob(JobBuilder.newJob(ClearLog.class).withDescription("Clear without db").build(),
                TriggerBuilder.newTrigger().startNow().build());
        scheduler.start();
        // Waits up to ten seconds, 100 polls of 100 ms, for both jobs' lines.
        for (int i = 0; i < 100 && !(TestServer.logged("Clear test log (0:00:") && TestServer.logged("Clear without db (")); i++) {
            Thread.sleep(100);
        }
        // true waits for running jobs to finish before the asserts.
        scheduler.shutdown(true);
        assertTrue(TestServer.logged("Clear test log (0:00:"));
        assertTrue(TestServer.logged("): NullPointerException"));
        // Quartz logs that line when a job's execute throws, so its absence shows the error was
        // caught and logged.
        assertFalse(TestServer.logged("threw an unhandled Exception"));
    }
}
