/*
 * Static helpers for an OAuth2 authorization-code flow over Apache HttpClient. discoverProvider
 * reads a discovery document. launchBrowser opens a URL in the workbench's external browser.
 * getAccessToken exchanges an authorization code and refreshAccessToken trades a refresh token.
 * getProtectedResource calls an API with a bearer token and hands the reply to an
 * HttpResponseConsumer. Each request builds its own client, then releases the connection and
 * closes the client in finally. Token replies go through handleResponse, which picks the JSON or
 * URL-encoded parser by content type and returns a flat map of string keys to string values.
 */
package com.ibm.ad.oauth2.model;

import com.ibm.ad.oauth2.internal.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is oauth2 client class
 *
 */
public class OAuth2Client {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n5737-B16\n© Copyright Example Corp. 2003, 2019.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    static Logger logger = LoggerFactory.getLogger( OAuth2Client.class );

	
	// reads the provider's discovery document
	  public static Map<String, String> discoverProvider( OAuth2Data oauthData){
		  
		  // With no discovery URI set, no request is made and null is returned.
		  if(oauthData.discoveryURI != null){
			  
			  String wellKnown = oauthData.discoveryURI;
			  
			  CloseableHttpClient client = HttpClientBuilder.create().build();
			  
			  
			  //create new HttpGet
			  final HttpGet get = new HttpGet(wellKnown);
			  HttpResponse response = null;
			  
			  try{
				  // execute request
		  		response = client.execute(get);
		  		
		  		// The body is parsed as JSON whatever the status code or content type; the map's
		  		// keys are the provider's field names.
		  		return handleJsonResponse(response);
		  		
		  	}catch( Exception e ){
		  		logger.error("while discovering", e);
		  		// Any failure, including a non-JSON body, is rethrown with the localized
		  		// authentication message and the original cause.
		  		throw new RuntimeException(Messages.getString(OAuth2Client.class, "authentication.exception"), e) ;
		  	} finally{
			  // The finally block runs after the map is built, so the connection is released and
			  // the client closed before the caller gets it.
			  get.releaseConnection();
			  
			  try {
				client.close();
			} catch (IOException e) {
			}
			  
		  	}
		  	
		  }
		  
		  return null;
	  }
	
	// get token from token endpoint by exchanging the authorization code
		// state is the opaque state passed from client
	  public static Map<String, String> getAccessToken( OAuth2Data oauthData, String authorizationCode, String state) { 

		    // send post request to get access token and return the response
		    // create a new HttpPost 
		    final HttpPost post = new HttpPost(oauthData.tokenEndpoint);
		    
		    final List<BasicNameValuePair> parametersBody = new ArrayList<BasicNameValuePair>();
		    String clientId = oauthData.clientID;
		    String clientSecret =  oauthData.clientSecret;
		    String redirectURI =  oauthData.redirectURI;
		    String scope =  oauthData.scope;
		    
		    // grantType defaults to "authorization_code" in OAuth2Data; the client secret is sent
		    // in the form body alongside the client id.
		    parametersBody.add(new BasicNameValuePair("grant_type", oauthData.grantType));
		    parametersBody.add(new BasicNameValuePair("code", authorizationCode));
		    parametersBody.add(new BasicNameValuePair("client_id", clientId));
		    parametersBody.add(new BasicNameValuePair("client_secret", clientSecret));
		    parametersBody.add(new BasicNameValuePair("redirect_uri", redirectURI));
		    parametersBody.add(new BasicNameValuePair("state", state));
		    parametersBody.add(new BasicNameValuePair("scope", scope));
		    
		    CloseableHttpClient client = HttpClientBuilder.create().build();
		    HttpResponse response = null;
		    String accessToken = null;
		    Map<String,String> tokenData = null;
		    
		    try {
		    	// add request parameteres or form parameters
		       
		      final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parametersBody, Charset.forName("UTF-8"));
		      post.setEntity(entity);
		      post.addHeader("Content-Type", "application/x-www-form-urlencoded");
		      // execute request
		      response = client.execute(post);
		     
		    		  // The parsed map is returned only if it holds a non-empty access_token;
		    		  // otherwise null is returned without an exception.
		    		  tokenData = handleResponse(response);
		    	accessToken = tokenData.get("access_token");
		    	if(accessToken == null || accessToken.isEmpty()) {
		    		logger.error("invalid response", tokenData);
		    		tokenData = null;
		    	}
		      
		    } catch (Throwable e) {
		    	logger.error("Error while getting token", e);
		    	// Every Throwable, including a parse failure or an error reply's content type, is
		    	// wrapped in RuntimeException keeping its message.
		    	throw new RuntimeException(e.getMessage(),e);
		    		    	
		    }finally {
		    	post.releaseConnection();
		    	try {
					client.close();
				} catch (IOException e) {
					logger.debug("Error closing client", e);
				}
		    }
		    
		    return tokenData;
	  }
	  
	  /**
	   * Unlike getAccessToken, failures do not throw. The initially empty map is cleared and
	   * returned, so callers must check for an empty map.
	   */
	  public static Map<String, String> refreshAccessToken(OAuth2Data data, String refreshToken){
		  HttpPost post = new HttpPost(data.getTokenEndpoint());
		  String clientId = data.getClientID();
		    String clientSecret =  data.getClientSecret();
		    String scope =  data.getScope();
		    
		    Map<String,String> map = new HashMap<String,String>();
		    List<BasicNameValuePair> parametersBody = new ArrayList<>();
		    parametersBody.add(new BasicNameValuePair("grant_type", "refresh_token"));
		    parametersBody.add(new BasicNameValuePair("refresh_token", refreshToken));
		    parametersBody.add(new BasicNameValuePair("client_id", clientId));
		    parametersBody.add(new BasicNameValuePair("client_secret", clientSecret));
		    parametersBody.add(new BasicNameValuePair("scope", scope));
		    
		    CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		  
		    HttpResponse response = null;
		    try {
		    	
		    	// UrlEncodedFormEntity sets its own form content type, so no Content-Type header
		    	// is added as in getAccessToken.
		    	UrlEncodedFormEntity entity = new UrlEncodedFormEntity( parametersBody,"UTF-8");
		    	post.setEntity(entity);
		    	response = httpClient.execute(post);
		    	response.getStatusLine().getStatusCode();
		    	map = handleResponse(response);
		    	
		    			} catch (Exception e) {
		    				logger.error("while getting refresh token", e);
		    				map.clear();
		    			}finally {
		    				if(post != null)
		    					post.releaseConnection();
		    				try {
								httpClient.close();
							} catch (IOException e) {
								logger.debug("closing client exception", e);
							}
		    			}
		    
		    return map;
	  }
	  
	// get resource on server side
		// the access token is sent as bearer token in the Authorization header
		// the response body is handed to the consumer
		  
		  public static void getProtectedResource(String resourceURL, String method, String info, String accessToken,  HttpResponseConsumer consumer) throws Exception { 

		    // send request to server protected API resource and pass the response to the consumer
	    	   method = method != null ? method : "GET";
		    // A null method means GET, and method names match case-insensitively. Any other name
		    // throws a RuntimeException with no message before a client is built.
		    logger.debug("accessing resource: {}, with method: {}", resourceURL, method);
	    	   Exception ret = null;
		    // create the request based on the method type
		    HttpRequestBase httpUriRequest;
		    
		    if("POST".equalsIgnoreCase(method)) {
		    	httpUriRequest = new HttpPost(resourceURL);
		    	
		    }else if("PUT".equalsIgnoreCase(method)) {
		    	httpUriRequest = new HttpPut(resourceURL);
		    	
		    }else if("DELETE".equalsIgnoreCase(method)) {
		    	httpUriRequest = new HttpDelete(resourceURL);
		    	
		    }else if("GET".equalsIgnoreCase(method)) {
		    	httpUriRequest = new HttpGet(resourceURL);
		    	
		    }else {
		    	logger.error("method {} not implemented!!", method);
		    	throw new RuntimeException();
		    }

		    
		    // add the authorization header to the request
		    final String tokHeader = new StringBuilder("Bearer ").append(accessToken).toString(); 
		    httpUriRequest.addHeader("Authorization", tokHeader);
		    
		    // build client
		    CloseableHttpClient client = HttpClientBuilder.create().build();
		    
		    // A body is only attached for non-GET methods, as UTF-8 JSON. HttpDelete does not
		    // enclose an entity, so DELETE with info only logs a warning.
		    if(!"GET".equalsIgnoreCase(method)) {
		    	if(info != null) {
		    		
			    	if(httpUriRequest instanceof HttpEntityEnclosingRequestBase) {
			    		ByteArrayEntity entity = new ByteArrayEntity(info.getBytes("UTF-8"));
			    		entity.setContentType("application/json");
			    		((HttpEntityEnclosingRequestBase)httpUriRequest).setEntity(entity);
			    		
			    	}else
			    		logger.warn("{} request with info, but not HttpEntityEnclosingRequestBase!", method);
			    }else
			    	logger.warn("null extra-info when call {} method!", method);
		    }
		    HttpResponse response = null;
			

		    // execute request
		    int code = -1;
		    try {
				response = client.execute(httpUriRequest);
				code = response.getStatusLine().getStatusCode();
				// 401 and 403 become SecurityException and 404 becomes FileNotFoundException.
				// These are thrown inside the try, caught below and rethrown after cleanup, and
				// the consumer is never called.
				if(code == 401 || code == 403) 
					throw new SecurityException(Messages.getString(OAuth2Client.class,"unauthorized.exception"));
				else if(code == 404){
					throw new FileNotFoundException(Messages.getString(OAuth2Client.class,"fileNotFound.exception"));
				}
				String data = null;
				try {
					data = EntityUtils.toString(response.getEntity());
					// An empty body is replaced so the consumer still gets text: a 200 gets a
					// fixed marker, and other codes get the reason phrase that the base consumer
					// puts in its exception.
					if(data.isEmpty()){
						if(code == 200) data = "no contents!!";
						else data = response.getStatusLine().getReasonPhrase();
					}
					// Logs a short prefix of the body; for "abcdef" the end index is min(6, 5) =
					// 5, giving "abcde", and a one-character body logs "".
					logger.debug("got result: {}", data.isEmpty() ? data : data.substring(0, Math.min(6, data.length()-1) ));
				} catch (Exception e) {
					// A failure reading the body is kept and skips the consumer; it is thrown
					// after cleanup.
					ret = e;
				}
				if(ret == null) {
					// The code must be set before accept, because accept decides by it; a
					// consumer's exception for non-200 is caught below and rethrown.
					consumer.setHttpCode(code);
					if(data != null)
						consumer.accept(data);
				}
			} catch (Exception e) {
				logger.error("exception getting protected resource", e);
		    	ret = e;
			}finally {
				httpUriRequest.releaseConnection();
				try {
					client.close();
				} catch (IOException e) {
					logger.debug("error closing client when gett protected resource", e);
				}
			}
		    // The rethrow is deferred until after the finally block so the connection is released
		    // and the client closed on every path.
		    if(ret != null)
		    	throw ret;
		  	}
		  
		  /**
		   * Returns the value of the first header whose name matches case-insensitively, or null
		   * when the array is null or nothing matches.
		   */
		  public static String getHeader (Header headers[], String name) {
		    String header = null;
		    if (headers != null){
		      for (Header h : headers){
		        if (h.getName().equalsIgnoreCase(name)) {
		          header = h.getValue();
		          break;
		        }		          
		      }
		    }
		    return header;
		  }
  
	/**
	 * Without an entity content type, JSON is assumed. Matching uses contains, so
	 * "application/json; charset=UTF-8" still picks the JSON parser, and any other type throws.
	 */
	public static Map handleResponse(final HttpResponse response) {
		// Get content type from the response
		String contentType = "application/json"; // default content type is json
		if (response.getEntity().getContentType() != null) {
			contentType = response.getEntity().getContentType().getValue();
		}
		if (contentType.contains("application/json"))
			return handleJsonResponse(response);
		else if (contentType.contains("application/x-www-form-urlencoded"))
			return handleURLEncodedResponse(response);
		else {
			// other content types are not handled
			logger.info("{}", response);
			throw new RuntimeException(
					"Cannot handle " + contentType + " content type. Supported content types include JSON, XML and URLEncoded");
		}
	}
	  
	// handle the JSON type response from post request to token endpoint
		
		public static Map<String, String> handleJsonResponse(final HttpResponse response) {
			// Flattens the top-level JSON object: string values lose their quotes, while numbers,
			// booleans and nested values keep their JSON text, so 3600 becomes "3600". A body that
			// is not an object throws RuntimeException.
			Map<String, String> oauthLoginResponse = null;

			try {
				// add a Strict-Transport-Security header to the response if missing
				if (!response.containsHeader("Strict-Transport-Security")) {
					response.addHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
				}

				final InputStream inputStream = response.getEntity().getContent();

				final JsonReader jsonReader = Json.createReader(inputStream);
				try {
					final JsonObject jObj = jsonReader.readObject();
					oauthLoginResponse = new HashMap<>();
					for (String key : jObj.keySet()) {
						JsonValue jsonValue = jObj.get(key);
						String value = null;
						if (jsonValue.getValueType().equals(JsonValue.ValueType.STRING)) {
							value = ((JsonString) jsonValue).getString();
						} else {
							value = jsonValue.toString();
						}
						oauthLoginResponse.put(key, value);
					}
				} finally {
					// Closing the reader in finally runs even when readObject fails, before the
					// outer catch wraps the error.
					jsonReader.close();
				}
			} catch (Exception e) {
				logger.error("could not parse JSON response", e);
				throw new RuntimeException("Cannot parse JSON response: " + response, e);
			}

			logger.info("Json Response Received");
			logger.debug("{}", response);
			for (Map.Entry<String, String> entry : oauthLoginResponse.entrySet()) {
				// values may hold tokens, so only the keys are logged
				logger.debug(String.format("  %s = ***", entry.getKey()));
			}
			return oauthLoginResponse;
		}
	
	/**
	 * Returns false only when the browser part cannot start or the URL is malformed; other
	 * exceptions are not caught here.
	 */
	public static boolean launchBrowser(final String url) {
		IWebBrowser externalBrowser;
		boolean ok = true;
		
		logger.info("launching browser with " + url);
		
		try {
			externalBrowser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
			externalBrowser.openURL(new URL(url));
		} catch (PartInitException | MalformedURLException e) {
			logger.error("could not open external browser", e);
			ok = false;
		}
		return ok;
	}

	  
	  // handle URLEncoded response from post request to token endpoint
	  public static Map<String, String> handleURLEncodedResponse(HttpResponse response) {
		  
		  // The available charsets are listed only to be logged at debug level below.
		  final Map<String, Charset> map = Charset.availableCharsets();
	      Map<String,String> oauthResponse  = new HashMap<String, String>();
	      Set<Map.Entry<String, Charset>> set = map.entrySet();

			// add a Strict-Transport-Security header to the response if missing
			if (!response.containsHeader("Strict-Transport-Security")) {
				response.addHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
			}

			final HttpEntity entity = response.getEntity();
			
			logger.info("URL Encoded Response Received");
			logger.debug("{}", response);
			for (Map.Entry<String, Charset> entry : set) {
				logger.debug(String.format("  %s = %s", entry.getKey(), entry.getValue()));
			}
			try{
				String body = EntityUtils.toString(entity);
				// The body is parsed as form pairs decoded as UTF-8; a repeated name keeps its
				// last value in the map.
				List<NameValuePair> list = URLEncodedUtils.parse(body, Charset.forName("UTF-8"));
				for (NameValuePair pair : list) {
					// values may hold tokens, so only the names are logged
					logger.debug(String.format("  %s = ***", pair.getName()));
					oauthResponse.put(pair.getName(), pair.getValue());
				}
				return oauthResponse;
				
			}catch(IOException e){
				logger.error("could not parse URLencoded response", e);
				throw new RuntimeException("Could not parse URLEncoded Response");
			}
		}
}
