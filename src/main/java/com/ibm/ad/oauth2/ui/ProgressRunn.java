/*
 * Shows a cancelable SWT progress dialog that ticks forward in time-based steps until another
 * thread calls done(), the user cancels, or the step budget runs out. run() only schedules the
 * work on the UI thread and returns at once. The dialog then forks the counting loop off the UI
 * thread, and that loop reads the shared done flag.
 */
package com.ibm.ad.oauth2.ui;

import com.ibm.ad.oauth2.internal.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this <code>ProgressRunn</code> contains the methods to run the progress monitor for x seconds.
 */
public class ProgressRunn implements Runnable {
    public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n" + "5737-B16\n" + "\u00a9 Copyright Examplesoft Corp. 2003, 2019.\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure\n" + "restricted by GSA ADP Schedule Contract with Examplesoft Corp.";

    private static final Logger L = LoggerFactory.getLogger(ProgressRunn.class);

    /**
     * Set only inside the UI-thread job, so getDialog returns null until that job has run.
     */
    ProgressMonitorDialog pmd;

    private boolean done = false;
    /**
     * Read as a number of seconds of progress budget; null falls back to 100.
     */
    Long timeout = null;


    public ProgressRunn(Long timeout) {
        super();
        this.timeout = timeout;
    }

    public ProgressMonitorDialog getDialog() {
        return pmd;
    }

    public void done() {
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public void run() {
        // Dialog creation must happen on the UI thread, so it is queued asynchronously and this
        // method does not block.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                Shell shell = Display.getCurrent().getActiveShell();
                pmd = new ProgressMonitorDialog(shell);
                try {
                    // fork=true keeps the two-second waits off the UI thread, and cancelable=true
                    // shows a Cancel button that the loop polls.
                    pmd.run(true, true, new IRunnableWithProgress() {
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            Object obj = new Object();

                            int totalWork = (timeout != null) ? timeout.intValue() : 100;
                            monitor.beginTask(Messages.getString(ProgressRunn.class, "taskName"), totalWork);
                            int work = 0;
                            int thresh = 2;
                            // advance every thresh seconds until done, cancelled or the timeout is reached
                            synchronized (obj) {
                                // With timeout 5 the work counter moves 0, 2, 4, 6, so there are
                                // three waits and the final step overshoots the total.
                                while (!done && !monitor.isCanceled() && work < totalWork) {
                                    try {
                                        // obj is local and never notified, so each wait lasts the
                                        // full two seconds and done is seen only between waits.
                                        obj.wait(thresh * 1000);
                                    } catch (InterruptedException e) {
                                        // An interrupt ends the loop, but thresh is still added
                                        // afterwards, so the traced work exceeds totalWork by 2.
                                        work = totalWork;
                                    }
                                    monitor.worked(thresh);
                                    work += thresh;
                                }
                            }
                            L.trace("after wait; {} out of {} seconds", work, totalWork);
                        }
                    });

                } catch (InvocationTargetException e) {
                    // Errors from the dialog run are logged and not rethrown.
                    L.error("error at applying resolution", e);
                } catch (InterruptedException e) {
                    L.error("error at applying resolution", e);
                }
            }
        });
    }
}
