/*
 * Decides whether to accept a server certificate chain and can also supply a trust store.
 * HttpClientProvider.setTrustStrategy adapts it for HttpClient. TRUST_ALL accepts every chain and
 * supplies no store.
 */
package org.zeroturnaround.http;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface ZTTrustStrategy {

  ZTTrustStrategy TRUST_ALL = new ZTTrustStrategy() {
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      return true;
    }

    public KeyStore getTrustStore() {
      return null;
    }
  };

  boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;

  KeyStore getTrustStore();
}
