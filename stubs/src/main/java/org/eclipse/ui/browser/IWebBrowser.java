package org.eclipse.ui.browser;

import java.net.URL;

import org.eclipse.ui.PartInitException;

/**
 * Stand-in for the Eclipse workbench's web browser: opens a URL.
 */
public interface IWebBrowser {
	void openURL(URL url) throws PartInitException;
}
