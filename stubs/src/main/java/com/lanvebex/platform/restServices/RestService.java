// Stand-in for the platform: signs in the user of the request's HTTP Basic Authorization header (the password is not checked).
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import matrix.db.Context;

public class RestService {
    /** The context of the request's user, or null when the request has no HTTP Basic credentials. */
    public Context getAuthenticatedContext(HttpServletRequest request, boolean unused) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        String user = credentials.split(":", 2)[0];
        return new Context(user, request.getHeader("tenant"), request.getHeader("SecurityContext"), request.getLocale(),
                request.getServerName());
    }
}
