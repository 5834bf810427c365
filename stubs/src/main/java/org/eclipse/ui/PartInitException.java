package org.eclipse.ui;

/**
 * Stand-in for the Eclipse workbench's PartInitException: a part, such as the browser, could not be opened.
 */
public class PartInitException extends Exception {
	/**
	 * Eclipse's PartInitException extends WorkbenchException and takes a message; this one extends
	 * Exception and has only the default constructor.
	 */
	private static final long serialVersionUID = 1L;
}
