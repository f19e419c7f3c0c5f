package org.zeroturnaround.http;

/**
 * Marker of the HTTP providers.
 */
public interface HttpConstants {
}
