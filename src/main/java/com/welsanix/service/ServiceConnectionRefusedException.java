/*
 * Marks a refused service connection as a distinct ServiceException, passing each constructor's
 * message, DOM document or fault text straight to the matching parent constructor.
 */
package com.welsanix.service;

import org.w3c.dom.Document;

public class ServiceConnectionRefusedException extends ServiceException {

	private static final long serialVersionUID = -3689623475734005619L;

	public ServiceConnectionRefusedException(String message,Document doc) {
		super(message, doc);
	}
	public ServiceConnectionRefusedException(String message) {
		super(message);
	}
	public ServiceConnectionRefusedException(String message,String fault) {
		super(message, fault);
	}
}
