/*
 * Fetches a file's content from a file server through an SSO-authenticated HTTP request. Both
 * getFileContent overloads go to readFileContent. It picks a consumer by the expanded flag and
 * looks up the file service and the SSO service. It then builds the request URL from the service
 * endpoint plus the encoded path and lets the SSO service fill the consumer with the reply.
 * FileExtraContentConsumer handles the expanded endpoint's JSON reply, which carries Base64 data,
 * a charset name and an expanded flag.
 */
package com.ibm.ad.oauth2.fileservice;

import com.ez.eclient.service.rsrv.fileservice.FileServerService;
import com.ez.internal.utils.ServiceUtils;
import com.ibm.ad.oauth2.Utils;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.service.SSOService;
import com.ibm.ad.oauth2.ui.ProgressRunn;

import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileAuthUtils {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp.\n5737-B16\n© Copyright Example Corp. 2003, 2021.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.";
	private static final Logger logger = LoggerFactory.getLogger(FileAuthUtils.class);
	
	
	public static HttpResponseConsumer getFileContent(String file) throws Exception{
		return getFileContent(file, false);
	}
	
	/**
	 * When getExpandedInfo is true, the result is a FileExtraContentConsumer, so callers may cast
	 * it to read isExpanded.
	 */
	public static HttpResponseConsumer getFileContent(String filePath, boolean getExpandedInfo) throws Exception{
		return readFileContent(filePath, getExpandedInfo);
	}
	
	private static HttpResponseConsumer readFileContent(String filePath, boolean getExpandedInfo) throws Exception{
		// The consumer exists before the service lookups, so it is returned even when no request
		// is made; its getContent then yields null.
		HttpResponseConsumer cons = getExpandedInfo ? new FileExtraContentConsumer() : new HttpResponseConsumer();
		FileServerService service = ServiceUtils.getService(FileServerService.class);
		SSOService ssoServ = Utils.getSSOService();
		if(service != null && ssoServ != null){
			// The expanded flag chooses both the endpoint here and the consumer type above, so the
			// reply format and the parser stay matched.
			String lnk = getExpandedInfo ? service.getFileExtraEndpoint() : service.getFileContentEndpoint();
			logger.trace("resource server link: {}", lnk);
			String url = prepareFileURL(lnk, filePath);
			
			logger.trace("invoking: {}", url);
			ProgressRunn runn = null;
			
			try {
				ssoServ.request(new URL(url), cons);
			}catch(Exception re) {
				logger.error("error requesting content of file {}", filePath, re);
				throw re;
			}finally {
				if(runn != null) {
					ProgressMonitorDialog pmd = runn.getDialog();
					if(pmd != null) {
						IProgressMonitor monitor = pmd.getProgressMonitor();
						if(monitor != null && !monitor.isCanceled())
							monitor.setCanceled(true);
					}
				}
			}
		}else
			logger.error("cannot find reference of a service (SSOService: {}, FileService: {})!", ssoServ, service);
		
		return cons;
	}
	
	private static String prepareFileURL(String prefix, String uncPath){
		String url = null;
		try {
			url = new StringBuilder(String.valueOf(prefix)).append("?q=").append(URLEncoder.encode(uncPath, "UTF-8")).toString();
		}catch(Exception e) {
			logger.error("error preparing file url. prefix={}; uncPath={}", prefix, uncPath, e);
		}
		return url;
	}
	/**
	 * Reply is expected to be a JSON object with boolean readable and, when readable, boolean
	 * expanded, plus optional Base64 data with a charset name in encoding.
	 */
	public static class FileExtraContentConsumer extends HttpResponseConsumer{
		boolean hasExpanded = false;
		String fileServiceEncoding;
		@Override
		public void accept(String content) {
			logger.trace("got a text in FileExtraContentConsumer: {}", content.length());
			// A null body or any code other than 200 throws RuntimeException with the body as
			// message, as the base class does.
			if(content != null && httpCode == 200) {
				JsonReader reader = null;
				try {
					reader = Json.createReader(	new StringReader(content));
					JsonObject root = reader.readObject();
					// A missing readable or expanded field, or a missing encoding when data is
					// present, throws inside the try and is only logged, leaving ret as it was.
					boolean ok = root.getBoolean("readable");
					if(ok) {
						JsonString data = root.getJsonString("data");
						if(data != null) {
							byte[] bytes = Base64.getDecoder().decode(data.getString());
							fileServiceEncoding = root.getString("encoding");
							logger.info("Reading file using encoding: {}", fileServiceEncoding);
							// The decoded bytes are turned into text with the charset the service
							// reported, not the platform default.
							ret = new String(bytes, fileServiceEncoding);
						}
						hasExpanded = root.getBoolean("expanded");
					}if(!ok) {
						logger.warn("content of file {} is not readable by service");
					}
				}catch(Exception e) {
					logger.error("while parsing reply", e);
				}finally {
					if(reader != null)
						reader.close();
				}
			}else {
				throw new RuntimeException(content);
			}
		}
		/**
		 * Stays false unless a 200 reply that is readable reports expanded as true.
		 */
		public boolean isExpanded() {
			return hasExpanded;
		}
	}
}
