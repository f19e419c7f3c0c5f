/*
 * Static helpers that log, under the Remoting prefix, whether an incoming request is handled as
 * remoting or passed through, and return that decision to the caller.
 */
package org.zeroturnaround.javarebel.remoting.root.endpoint.util;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RequestInterceptorUtil {

	private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
	
	/**
	 * Both arguments must be non-null, since getClass is called on each to name its runtime type
	 * in the log line.
	 */
	public static void logInvalidRequestResponseObjectTypes(Object request, Object response) {
		log.log("Non-servlet request with: " + request.getClass() + " and " + response.getClass() + ", Ignoring it and allowing it to proceed");
	}

	public static boolean checkAndLogIsRemotingRequest(String httpMethod,
			String remoteId, String remoteStatsId, String reqUrl) 
	{
		if ("POST".equals(httpMethod) && remoteId != null || remoteStatsId != null) {
			log.log("Received remoting request: " + reqUrl);
			return true;
		}
		
		else {
			log.log("normal " + httpMethod + " request: '" + reqUrl + "'. Ignoring it and allowing it to proceed");
			return false;
		}
	}

}
