// Stand-in for the platform: the error of a registry look-up.
package com.lanvebex.registry.client;

public class RegistryClientException extends Exception {
    public RegistryClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
