package net.jallelio.textone.android;

/**
 * What TextOneService reports to a registered client: messages, raw packets and log lines.
 */
interface ITextOneServiceListener {

    void incomingMessage(String from, String body);

    void outgoingMessage(String to, String body);

    void incomingPacket(String xml);

    void outgoingPacket(String xml);

    void info(String message);

    void warn(String message);

    void error(String message);
}
