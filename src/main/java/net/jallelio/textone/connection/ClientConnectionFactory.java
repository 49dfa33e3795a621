/*
 * Creates ClientConnection objects from an app version, an event callback and server settings, and
 * takes them back through destroy.
 */
package net.jallelio.textone.connection;

public interface ClientConnectionFactory {
    /**
     * Create a ClientConnection
     */
    ClientConnection create(
            String appVersion,
            ClientConnection.Callback callback,
            String server,
            int port,
            String serviceName,
            int keepAlive,
            int sessionTimeout);

    void destroy(ClientConnection clientConnection);
}
