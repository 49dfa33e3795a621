/*
 * Set-type IQ that asks the server to enable message carbons; its child element is fixed text.
 */
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.IQ;

public class CarbonEnable extends IQ {
	
    public CarbonEnable() {
        super();
        setType(Type.SET);
    }
    
    @Override
    public String getChildElementXML() {
        return "<carbons xmlns=\"urn:xmpp:carbons:0\" mode=\"enable\"/>";
    }
}
