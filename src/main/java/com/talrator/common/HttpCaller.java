package com.talrator.common;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpCaller {

	private static final CloseableHttpClient client = HttpClients.createDefault();

	private HttpCaller() {}

	/**
	 * POSTs the JSON body to the url. The answer's entity is read in full, so callers may read it
	 * after the connection is given back.
	 */
	public static HttpResponse makeRequest(String url, String data) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));
		HttpResponse response = client.execute(post);
		if (response.getEntity() != null) {
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		return response;
	}
}
