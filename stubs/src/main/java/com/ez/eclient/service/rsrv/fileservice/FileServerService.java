package com.ez.eclient.service.rsrv.fileservice;

/**
 * Stand-in for the maker's FileServerService: the endpoints of the AD server's file service.
 */
public interface FileServerService {

	/** The endpoint that answers a file's text for <code>?q=path</code>. */
	String getFileContentEndpoint();

	/** The endpoint that answers a file's content as JSON (readable, base64 data, encoding, expanded). */
	String getFileExtraEndpoint();
}
