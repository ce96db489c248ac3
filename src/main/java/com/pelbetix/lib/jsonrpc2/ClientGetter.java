package com.pelbetix.lib.jsonrpc2;

/**
 * Provides access to a JSON-RPC client.
 */
public interface ClientGetter {
    /**
     * Request ids count per Client, so build each batch from one client.
     */
    Client getClient();
}
