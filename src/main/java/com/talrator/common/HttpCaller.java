/*
 * makeRequest opens one connection per call, writes the UTF-8 JSON body, then copies status line
 * and body into an org.apache.http response before disconnecting.
 */
package com.talrator.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Posts through the platform's HttpURLConnection: Android's own org.apache.http classes stop
 * HttpClient 4.5's socket factories from loading there.
 */
public class HttpCaller {

	private HttpCaller() {}

	/**
	 * POSTs the JSON body to the url. The answer's status and body are read in full, so callers
	 * may read them after the connection is closed.
	 */
	public static HttpResponse makeRequest(String url, String data) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// Closing the output stream ends the request body before the response code is asked
			// for.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
			// At status 400 or above the body is on the error stream, since getInputStream would
			// throw there; a null stream leaves the response without an entity.
			InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (body != null) {
				try (InputStream in = body) {
					response.setEntity(new BufferedHttpEntity(new InputStreamEntity(in)));
				}
			}
			return response;
		} finally {
			// Runs on every path, including failures while writing or reading.
			connection.disconnect();
		}
	}
}
