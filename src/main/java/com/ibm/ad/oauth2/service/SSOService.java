/*
 * Declares the operations a single-sign-on provider wrapper offers: login and logout,
 * authentication state, status listeners, client invalidation, and HTTP requests whose responses
 * go to a consumer.
 */
package com.ibm.ad.oauth2.service;

import com.ibm.ad.oauth2.AuthenticationStatusListener;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;

import java.net.URL;

/**
 * this<code>SSOService</code>. This interface represents a wrapper for
 * individual provider clients.
 */
public interface SSOService {


  String getUser() throws Exception;

  boolean isAuthEnabled();

  void logout();

  void login();

  boolean isAuthenticated();

  void addListener(AuthenticationStatusListener listener);

  void invalidateClient(boolean proactively);

  void request(URL url,HttpResponseConsumer consumer) throws Exception;

  /**
   * Credentialed overload that also takes an HTTPErrorHandler for failed status codes and
   * exceptions.
   */
  void request(URL url,String userName,String password,HttpResponseConsumer consumer, HTTPErrorHandler handler) throws Exception;

}
