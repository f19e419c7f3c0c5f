/*
 * Adapts a ZTTrustStrategy to X509TrustManager. A server chain the strategy accepts passes at
 * once. Any other chain goes to a standard trust manager built from the strategy's trust store, or
 * is rejected when there is no store. Client chains are checked only by that standard manager and
 * pass without any check when it is absent.
 */
package org.zeroturnaround.http.standard;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.zeroturnaround.http.ZTTrustStrategy;

public class TrustStrategyWrapper implements X509TrustManager {

  private final ZTTrustStrategy trustStrategy;
  private final X509TrustManager standardTrustManager;

  public TrustStrategyWrapper(ZTTrustStrategy trustStrategy) throws GeneralSecurityException {
    this.trustStrategy = trustStrategy;

    if (trustStrategy.getTrustStore() != null) {
      TrustManagerFactory factory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // The factory uses the platform default algorithm and is loaded from the strategy's own
      // KeyStore.
      factory.init(trustStrategy.getTrustStore());

      TrustManager[] trustManagers = factory.getTrustManagers();
      if (trustManagers.length == 0) {
        throw new NoSuchAlgorithmException("no trust manager found");
      }
      // Only the first manager from the factory is used.
      this.standardTrustManager = (X509TrustManager) trustManagers[0];
    } else {
      this.standardTrustManager = null;
    }
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (standardTrustManager != null) {
      standardTrustManager.checkClientTrusted(chain, authType);
    }
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // The strategy is asked first, so a chain it accepts skips the trust-store check entirely.
    if (!trustStrategy.isTrusted(chain, authType)) {
      if (standardTrustManager == null) {
        throw new CertificateException("The server is not trusted.");
      }
      standardTrustManager.checkServerTrusted(chain, authType);
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    // Returns null when no trust store was given.
    return standardTrustManager != null ? standardTrustManager.getAcceptedIssuers() : null;
  }
}
