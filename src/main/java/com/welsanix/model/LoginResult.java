/*
 * Holds the outcome of a login: a success flag, session id, user message, last access time, terms
 * text, uuid and an optional offer URL. The full constructor fills in everything except the offer
 * URL. The no-argument constructor sets the message, terms and uuid to empty strings but leaves
 * the flag, session, time and offer URL null.
 */
package com.welsanix.model;

import java.util.Date;

public class LoginResult
{
	private String _uuid;
	private String _offerURL = null;
	private String _sessionGuid;
	private String _userMessage;
	private String _tnc;
	/**
	 * Boxed, so it stays null after the no-argument constructor; unboxing isLogInSuccessful() into
	 * a boolean then throws NullPointerException.
	 */
	private Boolean _isLoginSuccessful;
	private Date _lastAccessTime;

	public LoginResult(boolean isLoginSuccessful, String sessionGuid, String userMessage, Date lastAccessTime, String tnc, String uuid)
	{
		_isLoginSuccessful = isLoginSuccessful;
		_sessionGuid = sessionGuid;
		_userMessage = userMessage;
		// Routed through the setter; it stores the same Date reference.
		setLastAccessTime(lastAccessTime);
		_tnc = tnc;
		_uuid = uuid;
	}

	public LoginResult()
	{
		_userMessage = "";
		_tnc = "";
		_uuid = "";
	}

	/**
	 * Can return null unless a success value was supplied.
	 */
	public Boolean isLogInSuccessful()
	{
		return _isLoginSuccessful;
	}

	public void setLogInSuccessful(Boolean isLoginSuccessful)
	{
		_isLoginSuccessful = isLoginSuccessful;
	}

	public String getSessionGuid()
	{
		return _sessionGuid;
	}

	public void setSessionGuid(String sessionGuid)
	{
		_sessionGuid = sessionGuid;
	}

	public String getUserMessage()
	{
		return _userMessage;
	}

	public void setUserMessage(String userMessage)
	{
		_userMessage = userMessage;
	}

	public void setLastAccessTime(Date lastAccessTime)
	{
		_lastAccessTime = lastAccessTime;
	}

	public Date getLastAccessTime()
	{
		return _lastAccessTime;
	}


	public void setTnC(String val)
	{
		_tnc = val;
	}

	public String getTnC()
	{
		return _tnc;
	}

	public void setUuid(String uuid)
	{
		_uuid = uuid;
	}

	public String getUuid()
	{
		return _uuid;
	}

	public void setOfferURL(String offerURL)
	{
		_offerURL = offerURL;
	}

	public String getOfferURL()
	{
		return _offerURL;
	}

}
