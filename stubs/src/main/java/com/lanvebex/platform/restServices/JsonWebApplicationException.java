// Stand-in for the platform: the error of a REST service.
package com.lanvebex.platform.restServices;

public class JsonWebApplicationException extends Exception {
}
