/*
 * Runs a ProgressRunn with a timeout of 60 on the SWT display thread and calls done from a
 * separate thread after one second. The test checks that the dialog was visible at 500 ms and had
 * closed well within ten seconds, long before its timeout.
 */
package com.ibm.ad.oauth2.ui;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class ProgressRunnTest {

	@Test
	void doneClosesTheDialogBeforeItsTimeout() throws Exception {
		Display display = Display.getDefault();
		ProgressRunn runn = new ProgressRunn(60L);
		boolean[] opened = { false };
		display.timerExec(500, () -> opened[0] = runn.getDialog().getShell().isVisible());
		display.timerExec(1000, () -> new Thread(runn::done).start());
		long start = System.currentTimeMillis();
		runn.run();
		// The timers fire only while the display dispatches, so events are pumped until the dialog
		// exists and its shell is gone.
		while (runn.getDialog() == null || runn.getDialog().getShell() != null) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertTrue(opened[0]);
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertNull(runn.getDialog().getShell());
		display.dispose();
	}
}
