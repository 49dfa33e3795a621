/*
 * A set-type IQ in the p1:push namespace carrying a keepalive maximum and a session duration. Both
 * are plain integers given to the constructor and written unescaped into the max and duration
 * attributes of two child elements.
 */
package org.jivesoftware.smackx.fastreconnect;

import org.jivesoftware.smack.packet.IQ;

/**
 * 
 * <p>
 * Sends
 *  
 * <push xmlns='p1:push'>
 * 		<keepalive max='180'/>
 * 		<session duration='84300'></session>
 * </push>
 * 
 *
 */
public class FastReconnect extends IQ {

	public static final String ELEMENT_NAME = "push";
	public static final String NAMESPACE = "p1:push";

	private final int keepalive;

	private final int duration;

	public FastReconnect(int keepalive, int duration) {
		// Fixing the type here means every instance is sent as a set request.
		setType(Type.SET);
		this.keepalive = keepalive;
		this.duration = duration;
	}

	public String getElementName() {
		return ELEMENT_NAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public int getKeepAlive() {
		return keepalive;
	}

	public int getDuration() {
		return duration;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(
				NAMESPACE).append("\">");
		// Integers need no XML escaping. The children get explicit end tags, so keepalive 60 and
		// duration 3600 give <keepalive max="60"></keepalive><session duration="3600"></session>.
		buf.append("<keepalive max=\"").append(keepalive).append("\"></keepalive>");
		buf.append("<session duration=\"").append(duration).append("\"></session>");
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
