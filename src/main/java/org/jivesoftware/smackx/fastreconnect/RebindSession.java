/*
 * A top-level rebind element in the p1:rebind namespace, sent as a plain Packet rather than an IQ.
 * It carries a JID and a session id as escaped text children.
 */
package org.jivesoftware.smackx.fastreconnect;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 
 * <p>
 * Sends
 *  
 * <rebind xmlns='p1:rebind'>
 * 		<jid>user@host.example</jid>
 * 		<sid>5</sid>
 * </rebind>
 * 
 *
 */
public class RebindSession extends Packet {

	public static final String NAMESPACE = "p1:rebind";

	private final String jid;
	private final String sid;

	public RebindSession(String jid, String sid) {
		this.jid = jid;
		this.sid = sid;
	}

	public String getJid() {
		return jid;
	}
	
	public String getSid()
	{
		return sid;
	}

	/**
	 * Writes only the rebind element; none of the base Packet fields are included in the output.
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<rebind xmlns=\"").append(NAMESPACE).append("\">");
		buf.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
		buf.append("<sid>").append(StringUtils.escapeForXML(sid)).append("</sid>");
		buf.append("</rebind>");
		return buf.toString();
	}

}
