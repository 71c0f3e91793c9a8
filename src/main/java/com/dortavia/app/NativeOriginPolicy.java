/*
 * Returns true only when both URLs are https, their hosts match ignoring case, and neither has an
 * explicit port or user info; any parse error, including null input, gives false.
 */
package com.dortavia.app;

import java.net.URI;

final class NativeOriginPolicy
{
	static boolean sameHttpsOrigin(String serverUrl, String candidateUrl)
	{
		try {
			URI server = new URI(serverUrl);
			URI candidate = new URI(candidateUrl);
			return "https".equalsIgnoreCase(server.getScheme())
				&& "https".equalsIgnoreCase(candidate.getScheme())
				&& server.getHost() != null
				&& candidate.getHost() != null
				&& server.getHost().equalsIgnoreCase(candidate.getHost())
				&& server.getPort() == -1
				&& candidate.getPort() == -1
				&& server.getUserInfo() == null
				&& candidate.getUserInfo() == null;
		} catch (Exception error) {
			return false;
		}
	}
}
