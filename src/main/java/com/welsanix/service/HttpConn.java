/*
 * Sends body as a UTF-8 text/xml POST, reads the whole reply into memory and parses it as XML.
 * Failures split three ways. An IOException becomes ServiceConnectionRefusedException. Any
 * exception while building the parser or parsing becomes a ServiceException with only the status.
 * A non-2xx status or a soap:Fault element becomes a ServiceException carrying the parsed
 * document.
 */
package com.welsanix.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.welsanix.application.WelsanixApplication;

/**
 * Posts a request document to a service URL and returns the parsed answer. A fault answer throws
 * ServiceException carrying that document; no answer, or one that does not parse, throws without one.
 */
public class HttpConn {

	public static Document sendDataGetDocument(String url, String body) throws ServiceException {
		byte[] reply;
		int status;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(WelsanixApplication.TIMEOUT_MILLISECONDS);
			conn.setReadTimeout(WelsanixApplication.TIMEOUT_MILLISECONDS);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			status = conn.getResponseCode();
			// getErrorStream can return null when there is no body; the null check below then
			// leaves reply empty, and an empty reply fails to parse.
			InputStream in = status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			if (in != null) {
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) > 0;)
					buffer.write(chunk, 0, n);
				in.close();
			}
			conn.disconnect();
			reply = buffer.toByteArray();
		} catch (IOException e) {
			throw new ServiceConnectionRefusedException(e.toString());
		}

		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(reply));
		} catch (Exception e) {
			throw new ServiceException("HTTP " + status);
		}
		// The default factory is not namespace aware, so this matches the literal tag name, and a
		// fault under another prefix is not found.
		if (status / 100 != 2 || doc.getElementsByTagName("soap:Fault").getLength() > 0)
			throw new ServiceException("HTTP " + status, doc);
		return doc;
	}
}
