/*
 * Builds Asmack-backed connections. The application's callback is wrapped in an
 * AsmackClientConnectionCallback and given, with the server settings, to a new AsmackConnection,
 * which is then wrapped in an AsmackClientConnection. Events flow up through one adapter and calls
 * flow down through the other.
 */
package net.jallelio.textone.connection;

import net.jallelio.textone.asmack.AsmackConnection;

public class AsmackClientConnectionFactory implements ClientConnectionFactory {
    @Override
    public ClientConnection create(String appVersion, ClientConnection.Callback callback, String server, int port, String serviceName, int keepAlive, int sessionTimeout) {
        return new AsmackClientConnection(
                new AsmackConnection(
                        appVersion,
                        new AsmackClientConnectionCallback(callback),
                        server,
                        port,
                        serviceName,
                        keepAlive,
                        sessionTimeout
                )
        );
    }

    @Override
    public void destroy(ClientConnection clientConnection) {
    }
}
