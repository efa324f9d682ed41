/*
 * Receives each page message with the name of its handler.
 */
package com.drarovex.webkit;

public interface WebkitMessageHandlerDelegate {
    void handleMessage(final String name, final String body);
}
