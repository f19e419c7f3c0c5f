/*
 * Adapts a ZTTrustStrategy to HttpClient's TrustStrategy by forwarding isTrusted calls unchanged,
 * so that HttpClientProvider can pass it to SSLSocketFactory. This class does not call the wrapped
 * strategy's getTrustStore.
 */
package org.zeroturnaround.http.apache;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;
import org.zeroturnaround.http.ZTTrustStrategy;

/** Converts ZTTrustStrategy to HttpClient's. */
public class TrustStrategyWrapper implements TrustStrategy {

  private final ZTTrustStrategy trustStrategy;

  public TrustStrategyWrapper(ZTTrustStrategy trustStrategy) {
    this.trustStrategy = trustStrategy;
  }

  /**
   * The result and any CertificateException pass straight through from the wrapped strategy.
   */
  public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    return trustStrategy.isTrusted(chain, authType);
  }
}
