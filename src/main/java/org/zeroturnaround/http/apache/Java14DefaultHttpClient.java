/*
 * A DefaultHttpClient subclass whose only change is the user token handler it creates, a
 * Java14UserTokenHandler. HttpClientProvider builds one per request around its single-connection
 * manager.
 */
package org.zeroturnaround.http.apache;

import org.apache.http.client.UserTokenHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * DefaultHttpClient that uses Java14UserTokenHandler as its user token handler.
 */
public final class Java14DefaultHttpClient extends DefaultHttpClient {

  public Java14DefaultHttpClient() {}

  public Java14DefaultHttpClient(ClientConnectionManager conman) {
    super(conman);
  }

  @Override
  protected UserTokenHandler createUserTokenHandler() {
    return new Java14UserTokenHandler();
  }
}
