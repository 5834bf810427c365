package com.ez.eclient.service.rsrv.fileservice;

/**
 * Stand-in provider of FileServerService: its endpoints lie below the URL of the setting
 * (system property) <code>ad.fileservice.url</code>, e.g. <code>http://localhost:8090</code>.
 */
public class SettingFileServerService implements FileServerService {

	@Override
	public String getFileContentEndpoint() {
		return System.getProperty("ad.fileservice.url") + "/content";
	}

	@Override
	public String getFileExtraEndpoint() {
		return System.getProperty("ad.fileservice.url") + "/extra";
	}
}
