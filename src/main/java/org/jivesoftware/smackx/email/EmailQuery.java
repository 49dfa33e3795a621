/*
 * An IQ in the people namespace with optional email, error and op attributes plus a list of email
 * children. EmailQueryProvider fills it by setting the attributes and calling addEmail for each
 * email element. getChildElementXML serializes it back, leaving out null attributes and
 * self-closing the element when the list is empty.
 */
package org.jivesoftware.smackx.email;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmailQuery extends IQ {

	public static final String ELEMENT_NAME = "query";
	public static final String NAMESPACE = "p1:text-one:people";
	
	private String email = null;
	private String errorAttr = null;
	private String option=null;
	/**
	 * Starts empty rather than null, so serialization needs no null check. getEmails hands out
	 * this same list, so changes made through it show up in the XML.
	 */
	private List<String> emails = new ArrayList<String>();
	
	public EmailQuery() {
		super();
	}
	
	
	public String getOption()
	{
		return option;
	}
	
	public void setOption(String theOption)
	{
		option = theOption;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	public String getElementName() {
		return ELEMENT_NAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}
	
	public void setErrorAttr(String error) {
		this.errorAttr = error;
	}
	public String getErrorAttr() {
		return errorAttr;
	}
	
	public void addEmail(String mail) {
		this.emails.add(mail);
	}
	
	public List<String> getEmails() {
		return this.emails;
	}
	
	@Override
	public String getChildElementXML() {
		// Example: email "a@b" with op "get" and no list entries gives <query
		// xmlns="p1:text-one:people" email="a@b" op="get"/>. Adding "c@d" instead closes the start
		// tag and writes <email>c@d</email></query>. Attributes always come in the order email,
		// error, op.
		StringBuilder buf = new StringBuilder();
		buf.append(String.format("<%s xmlns=\"%s\"", ELEMENT_NAME, NAMESPACE));
		if (email!=null)
		{
			buf.append(String.format(" email=\"%s\"", StringUtils.escapeForXML(email)));
		}
		if (errorAttr!=null)
		{
			buf.append(String.format(" error=\"%s\"", StringUtils.escapeForXML(errorAttr)));
		}
		if (option!=null)
		{
			buf.append(String.format(" op=\"%s\"", StringUtils.escapeForXML(option)));
		}
		if (emails.size() == 0) {
			buf.append("/>");
		} else {
			buf.append(">");
			for(String mail:emails) {
				buf.append(String.format("<email>%s</email>", StringUtils.escapeForXML(mail)));
			}
			buf.append(String.format("</%s>", ELEMENT_NAME));
		}
		return buf.toString();
	}

}
