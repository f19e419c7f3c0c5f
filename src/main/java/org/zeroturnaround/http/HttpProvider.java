package org.zeroturnaround.http;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface HttpProvider {

  /**
   * Executes a HTTP request of the given HTTP method type and with the request data.
   * @param requestMethod HTTP method type (in caps)
   * @param request Request data
   * @return Response
   */
  Response executeRequest(String requestMethod, Request request) throws IOException, GeneralSecurityException;

  /**
   * Tells the provider to treat failing hostname verification as an security exception when executing the request.
   *
   * @param verifyHostnames  true if security exceptions must be thrown when certificate is valid but the remote site is different than
   * the certificate.
   */
  void setVerifyHostnames(boolean verifyHostnames);

  /**
   * Replaces the strategy that decides whether a server certificate chain is accepted on HTTPS
   * requests.
   */
  void setTrustStrategy(ZTTrustStrategy trustStrategy) throws GeneralSecurityException;

}
