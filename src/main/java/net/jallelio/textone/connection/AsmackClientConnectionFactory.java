package net.jallelio.textone.connection;

import net.jallelio.textone.asmack.AsmackConnection;

/**
 * Builds an AsmackConnection whose callbacks go through AsmackClientConnectionCallback and wraps
 * it in AsmackClientConnection.
 */
public class AsmackClientConnectionFactory implements ClientConnectionFactory {
    @Override
    public ClientConnection create(String appVersion, ClientConnection.Callback callback, String server, int port, String protocol, int keepAlive, int connectionTimeout) {
        return new AsmackClientConnection(
                new AsmackConnection(
                        appVersion,
                        new AsmackClientConnectionCallback(callback),
                        server,
                        port,
                        protocol,
                        keepAlive,
                        connectionTimeout
                )
        );
    }

    @Override
    public void destroy(ClientConnection clientConnection) {
    }
}
