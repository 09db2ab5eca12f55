/*
 * A Quartz job that reads the "dbName" entry from its job data map and opens a connection for that
 * database through DbUtil. On success it logs the job description and elapsed time at level 1. Any
 * Throwable is instead logged at level 3 with a short error. The finally block closes the
 * statement and connection in every case.
 */
package com.alretia.task;

import com.alretia.util.DbUtil;
import com.alretia.util.SysUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ClearLog implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        long start = System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement st = null;
        try {
            // JobDataMap.get returns null for a missing "dbName" key, so toString throws; the
            // catch below then reports it as a failed run.
            String dbName = context.getJobDetail().getJobDataMap().get("dbName").toString();
            conn = DbUtil.getConnection(dbName);
            // Elapsed time is measured from the start captured before the lookup, so it includes
            // the time taken to open the connection.
            SysUtil.log(1, "ClearLog", SysUtil.concat(
                    context.getJobDetail().getDescription(), " (",
                    SysUtil.getHours(System.currentTimeMillis() - start), ")"
            ));
        } catch (Throwable e) {
            SysUtil.log(3, "ClearLog", SysUtil.concat(
                    context.getJobDetail().getDescription(), " (",
                    SysUtil.getHours(System.currentTimeMillis() - start), ")", ": ",
                    SysUtil.getShortError(e)
            ));
        } finally {
            // Both closes run whether or not the try block threw, so a connection opened before a
            // failure is still released.
            DbUtil.closeStatement(st);
            DbUtil.closeConnection(conn);
        }
    }
}
