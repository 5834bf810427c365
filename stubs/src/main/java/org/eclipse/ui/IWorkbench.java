package org.eclipse.ui;

import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Stand-in for the Eclipse workbench: only its browser support.
 */
public interface IWorkbench {
	IWorkbenchBrowserSupport getBrowserSupport();
}
