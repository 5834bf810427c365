package org.eclipse.ui.browser;

import org.eclipse.ui.PartInitException;

/**
 * Stand-in for the Eclipse workbench's browser support: gives the user's external browser.
 */
public interface IWorkbenchBrowserSupport {
	IWebBrowser getExternalBrowser() throws PartInitException;
}
