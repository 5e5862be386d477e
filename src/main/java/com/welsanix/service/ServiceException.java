/*
 * Carries a service failure as either a DOM document or fault text, exposed through the public
 * fields doc and faultResponse.
 */
package com.welsanix.service;

import org.w3c.dom.Document;

public class ServiceException extends Exception {

	private static final long serialVersionUID = -1912256646099540996L;


	public String faultResponse;
	public Document doc;

	public ServiceException(String message,Document doc) {
		super(message);
		this.doc = doc;
	}
	/**
	 * With only a message, the message also serves as the fault response, so faultResponse is set
	 * here and doc stays null.
	 */
	public ServiceException(String message) {
		super(message);
		this.faultResponse = message;
	}
	public ServiceException(String message,String fault) {
		super(message);
		this.faultResponse = fault;
	}
}
