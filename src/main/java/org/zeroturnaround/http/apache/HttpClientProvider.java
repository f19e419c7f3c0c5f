/*
 * Runs one HTTP request with Apache HttpClient, building a fresh scheme registry,
 * single-connection manager and client on each call. The optional proxy comes from the
 * ProxyProvider given at construction. The verifyHostnames and trustStrategy fields are set
 * through setters and read on every executeRequest, so they must be set before the request they
 * should affect. After the scheme setup, the request timeout and proxy are applied, and the call
 * is then dispatched by method name to GET, DELETE or POST. The connection manager is shut down
 * once the response has been read.
 */
package org.zeroturnaround.http.apache;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;

public class HttpClientProvider implements HttpProvider, HttpConstants {

  /**
   * true by default. Together with trustStrategy, it decides whether the stock HTTPS socket
   * factory is replaced.
   */
  private boolean verifyHostnames = true;
  private TrustStrategy trustStrategy = null;
  private final ProxyProvider proxyProvider;

  public HttpClientProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }

  public Response executeRequest(String requestMethod, Request request) throws IOException, GeneralSecurityException {
    // The URL is resolved through Request.urlFor, so for POST it has no query string.
    URL url = request.urlFor(requestMethod);

    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
    if ("https".equals(url.getProtocol())) {
      String provider = "SunJSSE";
      // A custom factory is needed when hostname checks are off or a trust strategy is set. For
      // example, verifyHostnames=false with no strategy gives a factory with
      // ALLOW_ALL_HOSTNAME_VERIFIER on the SunJSSE provider.
      if (needsCustomSocketFactory()) {
        X509HostnameVerifier hostnameVerifier =
            verifyHostnames
            ? SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
                : SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        registry.register(
            new Scheme("https", 443,
                new SSLSocketFactory(trustStrategy, hostnameVerifier, provider))
        );
      }
      else {
        registry.register(
            new Scheme("https", 443,
                SSLSocketFactory.getSocketFactory(provider))
        );
      }
    }
    SingleClientConnManager connectionManager = new SingleClientConnManager(registry);
    DefaultHttpClient httpClient = new Java14DefaultHttpClient(connectionManager);
    
    // The same millisecond value bounds both connection setup and each socket read.
    if (request.getTimeout() != null) {
      HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), request.getTimeout());
      HttpConnectionParams.setSoTimeout(httpClient.getParams(), request.getTimeout());
    }
    
    if (proxyProvider != null) {
    	ProxySettings proxy = proxyProvider.getProxyFor(url);
    	if (proxy != null) {
    		// This is HttpClient's default-proxy route parameter, which sends every request from
    		// this client through the given host and port.
    		httpClient.getParams().setParameter("http.route.default-proxy", new HttpHost(proxy.proxyHost, proxy.proxyPort));
    		if (proxy.proxyUser != null) {
    			// Credentials are scoped to the proxy host and port only, so they are offered for
    			// proxy authentication and not to the target server.
    			httpClient.getCredentialsProvider().setCredentials(
    					new AuthScope(proxy.proxyHost, proxy.proxyPort),
    					new UsernamePasswordCredentials(proxy.proxyUser, new String(proxy.proxyPassword)));
    		}
    	}
    }

    if ("GET".equals(requestMethod)) {
      HttpGet method = new HttpGet(url.toExternalForm());
      return executeHttpMethod(httpClient, method);
    }
    else if ("DELETE".equals(requestMethod)) {
      HttpDelete method = new HttpDelete(url.toExternalForm());
      return executeHttpMethod(httpClient, method);
    }
    else if ("POST".equals(requestMethod)) {
      HttpPost method = new HttpPost(url.toExternalForm());
      method.setHeader("Content-Type", "application/x-www-form-urlencoded");
      // The body uses the same encoding as a GET query string, so "a b" is sent as "a+b".
      method.setEntity(new StringEntity(request.urlEncodedParams()));
      return executeHttpMethod(httpClient, method);
    }
    else {
      throw new UnsupportedOperationException("HTTP Method " + requestMethod + " not implemented.");
    }
  }

  private Response executeHttpMethod(HttpClient client, HttpUriRequest method) throws ClientProtocolException, IOException {
    try {
      HttpResponse resp = client.execute(method);
      // The body is read fully before the finally block runs. UTF-8 applies only when the response
      // entity declares no charset of its own.
      String responseBody = EntityUtils.toString(resp.getEntity(), "UTF-8");
      return new Response(resp.getStatusLine().getStatusCode(), responseBody);
    }
    finally {
      // Runs on success and on failure, which means a client built here serves exactly one
      // request.
      client.getConnectionManager().shutdown();
    }
  }

  public void setVerifyHostnames(boolean value) {
    this.verifyHostnames = value;
  }

  public void setTrustStrategy(ZTTrustStrategy trustStrategy) {
    // Wraps the strategy for HttpClient's SSLSocketFactory. Any later request then uses a custom
    // socket factory.
    this.trustStrategy = new TrustStrategyWrapper(trustStrategy);
  }

  private boolean needsCustomSocketFactory() {
    return !verifyHostnames || trustStrategy != null;
  }

}
