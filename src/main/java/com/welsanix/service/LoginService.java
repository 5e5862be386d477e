/*
 * Builds SOAP request bodies for login, logout and account-info calls, sends them through HttpConn
 * and turns the XML replies into ServiceResponse objects. The login form is read once per instance
 * and pre-split around the username and password slots. The logout and account-info templates are
 * read once per class. A successful login stores the session GUID on WelsanixApplication, and the
 * later logout and account-info requests read it from there, so login must run first. Credential
 * persistence goes through the application's SimpleDataStore under the keys "username", "password"
 * and "persist".
 */
package com.welsanix.service;

import android.content.Context;
import android.util.Log;

import com.welsanix.R;
import com.welsanix.application.WelsanixApplication;
import com.welsanix.db.SimpleDataStore;
import com.welsanix.model.LoginResult;
import com.welsanix.model.UserAccountInfo;
import com.welsanix.util.EscapeChars;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginService extends BaseServiceWrapper
{

	// Parts of the login form, split at the replacement character after the dev token
	// has been inserted in place of its first occurrence.
	private String[] strings;
	/**
	 * Loaded once when the class initialises, so every instance shares the same logout template;
	 * the account-info template below is loaded the same way.
	 */
	private static String LOGOUT = readStringRes(R.raw.logout_form);
	private static String GET_USER_ACCOUNT_INFO = readStringRes(R.raw.get_user_account_info_request);

	/**
	 * Constructor initializes fields
	 * @param context the android context
	 */
	public LoginService(Context context)
	{
		super(context);

		//Reading the raw login form resource
		StringBuilder stringBuilder = new StringBuilder();
		// Lines are appended without separators, so line breaks in the raw form are dropped from
		// the request body.
		InputStream is = this._context.getResources().openRawResource(R.raw.login_form);
		BufferedReader input = new BufferedReader(new InputStreamReader(is));
		String line;
		try
		{
			// If a read fails, the loop stops and the form keeps whatever was read so far; the
			// error is not reported.
			while (( line = input.readLine()) != null)
			{
				stringBuilder.append(line);
			}
		} catch (IOException ignored)
		{
		}
		try
		{
			input.close();
		} catch (IOException ignored)
		{
		}

		//The first replacement character is replaced by the dev token; the
		// remaining ones split the form into the parts around username and password.
		int index = stringBuilder.indexOf("" + this._context.getString(R.string.replacement_character));
		// The form must contain the marker, because an indexOf result of -1 would make replace
		// throw. For example, with marker # the text "A#B#C#D" becomes "A<token>B#C#D".
		stringBuilder.replace(index, index+1, this._context.getString(R.string.dev_token));

		// String.split treats its argument as a regular expression. Continuing the example, the
		// split gives ["A<token>B", "C", "D"], which are the three parts makeSoapLoginCall reads.
		strings = stringBuilder.toString().split(this._context.getString(R.string.replacement_character));
	}

	/**
	 * @param username username
	 * @param password password
	 * @return response
	 */
	public ServiceResponse<LoginResult> login(String username, String password)
	{
		// Passing "false" means any stored username and password are deleted before the call.
		return this.login(username, password, "false");
	}

	/**
	 * @param username username
	 * @param password password
	 * @param persist  persist
	 * @return response
	 */
	public ServiceResponse<LoginResult> login(String username, String password, String persist)
	{
		// Storing or deleting credentials happens before the network call, whatever the login
		// outcome is.
		persistCredentials(username, password, persist);

		return this.makeSoapLoginCall(username, password);
	}

	/**
	 * Makes the SOAP login call and parses its response
	 *
	 * @param username username
	 * @param password password
	 * @return response
	 */
	private ServiceResponse<LoginResult> makeSoapLoginCall(String username, String password)
	{
		ServiceResponse<LoginResult> response = new ServiceResponse<>();
		LoginResult result = new LoginResult();

		// The request is rebuilt as part 0, the escaped username, part 1, the escaped password,
		// then part 2 with the version filled in. Escaping keeps characters such as & or < from
		// breaking the XML.
		StringBuilder loginString = new StringBuilder(strings[0]);

		loginString.append(EscapeChars.forXML(username));
		loginString.append(strings[1]);
		loginString.append(EscapeChars.forXML(password));

        // put app version no in request.
        String ver = WelsanixApplication.getInstance().getAppVer();
        String formTail = strings[2];
        if( ver != null )
        {
            // Remove any underscore character present in app ver.
            ver = ver.replace( "_", "" );

            // The version is only inserted if the tail contains this exact empty element;
            // otherwise the tail is sent unchanged.
            formTail = formTail.replace( "<AppVersion></AppVersion>",
                                       "<AppVersion>" + ver + "</AppVersion>" );
        }
        loginString.append( formTail );

		try
		{
			// With no network, response.response stays null and only the fault is set.
			if (WelsanixApplication.getInstance().isNetworkAvailable())
			{
				Document document = HttpConn.sendDataGetDocument(WelsanixApplication.loginUrl, loginString.toString());
				NodeList list = document.getElementsByTagName(this._context.getString(R.string.loginResponseSuccessElement));
				// If the success element is missing, item(0) is null and the resulting exception
				// reaches the generic catch below.
				String loginResponseSuccess = list.item(0).getFirstChild().getNodeValue();
				// Any text other than "true" (ignoring case) counts as a failed login.
				boolean loggedIn = Boolean.valueOf(loginResponseSuccess);
				result.setLogInSuccessful(loggedIn);
				// The app-wide logged-in flag is set at this point, before the rest of the reply
				// is read.
				WelsanixApplication.getInstance().setLoggedIn(loggedIn);

				String sessionGuid = getEleStr(document.getDocumentElement(), this._context.getString(R.string.WelsanixSessionGuid));
				result.setSessionGuid(sessionGuid);
				// The logout and account-info requests read this static field to fill in their
				// session GUID.
				WelsanixApplication._sessionGuid = result.getSessionGuid();

				//Extract optional data from result.
				String loginResponseUserMessage = getEleStr(document.getDocumentElement(), this._context.getString(R.string.loginResponseUserMessage));
				if (loginResponseUserMessage != null)
				{
					result.setUserMessage(loginResponseUserMessage);
				}

				String offerResponseMessage = getEleStr(document.getDocumentElement(), this._context.getString(R.string.offerResponseMessage));
				if (offerResponseMessage != null)
				{
					result.setOfferURL(offerResponseMessage);
				}

				// This value is also recorded on the application as its last login time.
				result.setLastAccessTime(getEleDate(document.getDocumentElement(), "LastAccessTime"));
				WelsanixApplication.getInstance().setLastLoginTime(result.getLastAccessTime());
				
				String tncResponseMessage = getEleStr(document.getDocumentElement(), "TnC");
				if( tncResponseMessage != null )
				{
					result.setTnC( tncResponseMessage );
				}

				String uuid = getEleStr(document.getDocumentElement(), "uuid");
	            if( uuid != null )
	            {
	                result.setUuid( uuid );
	            }

				// A TnC reply without a uuid is still returned; the only effect is a warning in
				// the log.
				if( tncResponseMessage != null && uuid == null)
                {
                    Log.w("LoginService", "Received Tnc without uuid");
                }
			
				response.response = result;
				response.fault = null;
			}

			else
			{
				result.setLogInSuccessful(null);
				response.fault = this._context.getString(R.string.invalidNetwork);
			}
		}

		catch (ServiceException e)
		{
			Log.e("login", e.getClass().getCanonicalName());
			result.setLogInSuccessful(null);
			if (e.doc != null)
			{
				// Server error replies supply their ApiErrorType text as the fault. In this branch
				// response.response is left null.
				response.fault = getEleStr(e.doc.getDocumentElement(), "ApiErrorType");
			}
			else
			{
				response.fault = this._context.getString(R.string.invalidNetwork);
			}
		}
		catch (Exception e)
		{
			Log.e("login", e.getClass().getCanonicalName());
			result.setLogInSuccessful(null);
			// Unlike the other failure paths, the result is returned here with a null success flag
			// and no fault.
			response.response = result;
		}
		return response;
	}

	/**
	 * Log out
	 */
	public void logout()
	{
		// The request is built on the caller's thread, so it uses the session GUID current at the
		// time of the call.
		final String s = buildLogoutRequest();
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The call runs on a new thread and its reply is ignored. Only
					// ServiceException is caught, and it is only logged.
					HttpConn.sendDataGetDocument(WelsanixApplication.loginUrl, s);
				}
				catch (ServiceException e)
				{
					Log.v("LoginService", "LOGOUT catch:" + e.toString());
				}
			}
		});
		t.start();
	}

	/**
	 * @return result
	 */
	public String buildLogoutRequest()
	{
		String[] sa = {WelsanixApplication._sessionGuid, this.getDateTime(),
				"cba0e88e-2593-4856-8ddc-8c0b3cded81a"};

		// The session GUID, the current date-time and a fixed identifier are passed to makeString
		// with a backtick as the marker character.
		return makeString(LOGOUT, '`', sa);
	}

	/**
	 * @return response
	 */
	public ServiceResponse<UserAccountInfo> getUserAccountInformation()
	{
		String s = buildGetUserAccountInfoRequest();
		Document doc;
		// Stays null if the call throws ServiceException, so callers must handle a null response.
		ServiceResponse<UserAccountInfo> response = null;

		try
		{
			doc = HttpConn.sendDataGetDocument(WelsanixApplication.loginUrl, s);
			response = processGetuserAccountInfoResponse(doc);
		} catch (ServiceException e)
		{
			Log.e("WelsanixApplication", "Error calling GetUserAccountInfo", e);
		}

		return response;
	}

	/**
	 * @return result
	 */
	public String buildGetUserAccountInfoRequest()
	{
		String[] sa = new String[4];
		sa[0] = WelsanixApplication._sessionGuid;
		sa[1] = this.getDateTime();
		sa[2] = "cba0e88e-2593-4856-8ddc-8c0b3cded81a";
		// The first three slots match the logout request; the fourth slot is left null.
		return makeString(GET_USER_ACCOUNT_INFO, '`', sa);
	}

	/**
	 * @param doc xml document
	 * @return response
	 */
	public ServiceResponse<UserAccountInfo> processGetuserAccountInfoResponse(Document doc)
	{
		UserAccountInfo userAccountInfo = null;
		NodeList nl = doc.getDocumentElement().getElementsByTagName("GetUserAccountInfoResult");
		// The reply is parsed only when exactly one result element is present; otherwise
		// response.response is null.
		if (nl != null && nl.getLength() == 1)
		{
			// The application's shared UserAccountInfo object is updated in place, so the new
			// values are visible to any other code holding it.
			userAccountInfo = WelsanixApplication.getInstance().getUserAccountInfo();
			Element ele = (Element) nl.item(0);
			userAccountInfo.userId = getEleInt(ele, "UserId");
			userAccountInfo.userName = getEleStr(ele, "UserName");
			userAccountInfo.emailAddress = getEleStr(ele, "EmailAddress");
			userAccountInfo.serviceLevelType = getEleStr(ele, "ServiceLevelType");

			String userServiceLevelMessage = getEleStr(ele, "UserServiceLevelMessage");
			userAccountInfo.setUserServiceLevelMessage(userServiceLevelMessage);

            userAccountInfo.enableArmDisarm               = getEleBool( ele, "IsArmDisarmInMobileEnabled" );
            userAccountInfo.enableAlerts                  = getEleBool( ele, "IsTurningAlertOnOffInMobileEnabled" );
			userAccountInfo.enableChangeSensitivity       = getEleBool( ele, "IsChangeSensitivityInMobileEnabled" );
			userAccountInfo.enableCaptureVideo            = getEleBool( ele, "IsVideoRecordingInMobileEnabled" );
			userAccountInfo.enablePanzoom                 = getEleBool( ele, "IsApplyZoomSettingsInMobileEnabled" );
			userAccountInfo.enableChangeLighting          = getEleBool( ele, "IsChangeLightingInMobileEnabled" );
			userAccountInfo.enableVga                     = getEleBool( ele, "IsVGASupportedInMobile" );
			userAccountInfo.enableQvga                    = getEleBool( ele, "IsQVGASupportedInMobile" );
			userAccountInfo.enableUxga                    = getEleBool( ele, "IsUXGASupportedInMobile" );
			userAccountInfo.enableChangeEmailText         = getEleBool( ele, "IsChangeEmailTextInMobileEnabled" );
		}

		// The fault is null in both cases, so an empty reply can only be told apart from a good
		// one by the null response.
		ServiceResponse<UserAccountInfo> response = new ServiceResponse<>();
		response.response = userAccountInfo;
		response.fault = null;
		return response;
	}

	/**
	 * Store the username and password in the database, or remove them if not persisting
	 *
	 * @param username username
	 * @param password password
	 * @param persist  persist
	 */
	private void persistCredentials(String username, String password, String persist)
	{
		WelsanixApplication application = WelsanixApplication.getInstance();
		SimpleDataStore dataStore = application.getDataStore();

		// The match ignores case, so "TRUE" also persists the credentials.
		if ("true".equalsIgnoreCase(persist))
		{
			dataStore.insertOrUpdateStateVariable("username", username);
			dataStore.insertOrUpdateStateVariable("password", password);
			dataStore.insertOrUpdateStateVariable("persist", "true");
		}
		else
		{
			// Only the username and password entries are removed; any stored "persist" value is
			// left as it is.
			if (dataStore != null)
			{
				dataStore.deleteStateVariable("username");
				dataStore.deleteStateVariable("password");
			}
		}
	}

	/**
	 * @return username
	 */
	public String getPersistedUsername()
	{
		WelsanixApplication application = WelsanixApplication.getInstance();
		SimpleDataStore dataStore = application.getDataStore();
		// Whatever value was last stored under this key is returned; the password and persistence
		// getters below work the same way.
		return dataStore.getStateVariableValue("username");
	}

	/**
	 * @return password
	 */
	public String getPersistedPassword()
	{
		WelsanixApplication application = WelsanixApplication.getInstance();
		SimpleDataStore dataStore = application.getDataStore();
		return dataStore.getStateVariableValue("password");
	}

	/**
	 * @return persistence
	 */
	public String getPersistedPersistence()
	{
		WelsanixApplication application = WelsanixApplication.getInstance();
		SimpleDataStore dataStore = application.getDataStore();
		return dataStore.getStateVariableValue("persist");
	}

	/**
	 * @param persist persistence
	 */
	public void setPersistedPersistence(String persist)
	{
		WelsanixApplication application = WelsanixApplication.getInstance();
		SimpleDataStore dataStore = application.getDataStore();
		// Any value other than "true" (ignoring case) is stored as "false". For example, "yes" is
		// stored as "false".
		if ("true".equalsIgnoreCase(persist))
		{
			dataStore.insertOrUpdateStateVariable("persist", "true");
		}
		else
		{
			dataStore.insertOrUpdateStateVariable("persist", "false");
		}
	}
}
