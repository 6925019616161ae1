/*
 * Wraps one synchronous HTTP exchange built from a URL, string parameters, headers and optional
 * files. execute picks the transport: a multipart POST through xUtils when files were added,
 * otherwise Apache HttpClient with a form-encoded or JSON body for POST, and no body for GET or
 * DELETE. Only status 200 counts as success, and the outcome is kept in failed, which hasError
 * reports. The response body is cached in responseBody and read lazily from the Apache response by
 * getResponseBody. Strings containing "${" are rewritten from the replacements map before use.
 */
package com.galnovio.wonderfie.http;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfiebasic.R;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

	public static enum HttpMethod {
		GET, POST, DELETE
	}

	private static HttpRequest instance;

	/**
	 * Only this path fills cache, timestamps, lock and locks; instances built through other
	 * constructors leave them null.
	 */
	public static HttpRequest getShared() {
		if (null == instance) {
			instance = new HttpRequest();
			instance.cache = new HashMap<String, Map<String, Object>>();
			instance.timestamps = new HashMap<String, Long>();
			instance.lock = new ReentrantLock();
			instance.locks = new HashMap<String, Lock>();
		}
		return instance;
	}

	private Lock lock;
	private Map<String, Lock> locks;
	private Map<String, Map<String, Object>> cache;
	private Map<String, Long> timestamps;

	private HttpRequest() {
		WFApp.getInstance().getString(R.string.ga_network);
	}

	public HttpRequest(URI uri) {
		WFApp.getInstance().getString(R.string.ga_network);
		// Rebuilds the URL from its raw parts, which keeps percent-encoding and drops any
		// fragment.
		this.url = uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath();
		if (!TextUtils.isEmpty(uri.getRawQuery()))
			this.url += "?" + uri.getRawQuery();
	}

	public HttpRequest(String urlString) {
		WFApp.getInstance().getString(R.string.ga_network);
		this.url = urlString;
	}

	private HttpRequestBase request;
	private HashMap<String, String> headers = new HashMap<String, String>();

	private HttpEntity body = null;

	/**
	 * Stays -1 until the first execute; execute sets it to 0 before sending, so 0 afterwards means
	 * no response was received.
	 */
	private int statusCode = -1;

	private List<Object> files = null;
	private List<String> fileFieldNames = null;

	private String responseBody = null;

	/**
	 * Used for both the connect timeout and the socket read timeout of the Apache client.
	 */
	private int timeoutMs = 10000;

	private HashMap<String, String> replacements = null;
	private HashMap<String, String> params = null;
	private String url = "";
	private HttpResponse response;

	/**
	 * In KB/s; stays -1 until a file upload completes.
	 */
	private int speedKbps = -1;
	/**
	 * 1 selects a JSON body; any other value selects form encoding.
	 */
	private int bodyFormat = 0;

	/**
	 * Replaces each key literally, so keys must include their delimiters. For example, key "${id}"
	 * with value "42" turns "a/${id}" into "a/42". Strings without "${" are returned unchanged.
	 */
	private String resolvePlaceholders(String original) {
		if (null == replacements || replacements.size() == 0)
			return original;
		if (original.indexOf("${") == -1) {
			return original;
		}
		String processed = original;
		for (String key : replacements.keySet()) {
			String value = replacements.get(key);
			processed = processed.replace(key, value);
		}
		return processed;
	}

	/**
	 * Affects only the request object from the most recent execute.
	 */
	public void abort() {
		if (request != null && !request.isAborted()) {
			Log.logDebug(getClass(), "http abort");
			request.abort();
		}
	}

	/**
	 * A repeated name overwrites the earlier value.
	 */
	public void addParam(String name, String value) {
		if (null == params) {
			params = new HashMap<String, String>();
		}
		params.put(name, value);
	}

	public boolean delete() {
		return execute(HttpMethod.DELETE);
	}

	protected boolean failed = false;

	protected boolean execute(HttpMethod method) {
		// Clears the previous body and flag so a repeated execute cannot report stale results.
		responseBody = null;
		failed = false;
		String processedURL = resolvePlaceholders(url);

		// Runs once; the loop exists so the upload catch can break straight to the return.
		do {
			Log.logDebug(getClass(), "url:" + processedURL);
			try {
				URI uri = new URI(processedURL);
				if (method == HttpMethod.POST) {
					request = new HttpPost(uri);
				} else if (method == HttpMethod.GET) {
					request = new HttpGet(uri);
				} else if (method == HttpMethod.DELETE) {
					request = new HttpDelete(uri);
				} else {
					request = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				request = null;
				failed = true;
			}
			// An unparseable URL returns false with failed set.
			if (null == request)
				return false;

			for (String key : headers.keySet()) {
				String value = headers.get(key);
				request.addHeader(key, value);
			}
			statusCode = 0;

			// A new client is built per call. Turning off expect-continue sends the body at once
			// instead of waiting for a 100 reply.
			AbstractHttpClient client = new DefaultHttpClient();
			client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT,
					timeoutMs);
			client.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, timeoutMs);
			client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, Boolean.FALSE);

			SchemeRegistry registry = client.getConnectionManager()
					.getSchemeRegistry();
			// Applies only to the Apache path below; the xUtils upload uses its own client.
			registry.register(new Scheme("https", new SniSocketFactory(), 443));

			Log.logDebug(getClass(), "request url:" + url);
			// The upload posts to url as stored, and placeholders are substituted only in
			// parameter values.
			if (method == HttpMethod.POST && null != files) {

				long total = 0;
				StringBuilder testString = null;
				if (WFApp.getInstance().isDebugMode()) {
					testString = new StringBuilder(url);
				}
				com.lidroid.xutils.http.RequestParams body = new com.lidroid.xutils.http.RequestParams();
				if (params != null) {
					for (String key : params.keySet()) {
						String value = params.get(key);
						value = resolvePlaceholders(value);
						body.addBodyParameter(key, value);
						if (null != testString) {
							testString.append("&").append(key).append("=")
									.append(value);
						}
					}
				}
				// files and fileFieldNames are parallel lists, so index i pairs a path with its
				// field name.
				if (files != null) {
					int count = files.size();
					for (int i = 0; i < count; i++) {
						String filePath = files.get(i).toString();
						File file = new File(filePath.toString());
						total += file.length();
						body.addBodyParameter(fileFieldNames.get(i), file);
					}
				}
				long startTime = System.currentTimeMillis();
				com.lidroid.xutils.HttpUtils httpUtils = new com.lidroid.xutils.HttpUtils();
				try {
					com.lidroid.xutils.http.ResponseStream r = httpUtils.sendSync(com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST,
							url, body);
					statusCode = r.getStatusCode();
					responseBody = r.readString();
					if (null != testString) {
						Log.logWarning(getClass(), "whole url:"
								+ testString.toString());
					}
					Log.logWarning(getClass(), responseBody);
					long endTime = System.currentTimeMillis();
					// For example, 2,097,152 bytes in 4000 ms is 2048 KB / 4 s, giving 512.
					float sec = (endTime - startTime) / 1000.0f;
					float speed = total / 1024f / sec;
					speedKbps = (int) speed;
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
					break;
				}
				// Any status other than 200 marks the upload as failed even when a body was read.
				failed = statusCode != 200;
			} else {
				System.currentTimeMillis();
				if (method == HttpMethod.POST) {
					HttpPost postRequest = (HttpPost) request;
					// A preset entity takes precedence over params.
					if (null != body) {
						postRequest.setEntity(body);
					} else if (null != params) {

						try {
							StringBuilder testString = null;
							if (WFApp.getInstance().isDebugMode()) {
								testString = new StringBuilder(url);
							}
							// Every JSON value is sent as a string.
							if (bodyFormat == 1) {
								JSONObject json = new JSONObject();
								for (String key : params.keySet()) {
									String value = params.get(key);
									value = resolvePlaceholders(value);
									json.put(key, value);
									if (null != testString) {
										testString.append("&").append(key)
												.append("=").append(value);
									}
								}
								StringEntity e = new StringEntity(
										json.toString(), "utf-8");
								postRequest.setEntity(e);
								Log.logDebug(getClass(), json.toString());
								request.addHeader("Content-Type",
										"application/json");
							} else {
								List<NameValuePair> values = new ArrayList<NameValuePair>();
								for (String key : params.keySet()) {
									String value = params.get(key);
									value = resolvePlaceholders(value);
									values.add(new BasicNameValuePair(key,
											value));
									if (null != testString) {
										testString.append("&").append(key)
												.append("=").append(value);
									}
								}
								Log.logDebug(getClass(), "post values:"
										+ values);
								postRequest.setEntity(new UrlEncodedFormEntity(
										values, "utf-8"));
								request.addHeader("Content-Type",
										"application/x-www-form-urlencoded");
							}
							if (null != testString)
								Log.logWarning(getClass(), "whole url:"
										+ testString.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				try {
					// The response is kept so getResponseBody can read its entity later; its body
					// is not consumed here.
					response = client.execute(request);
					statusCode = response.getStatusLine().getStatusCode();
					Log.logDebug(getClass(), "httStatus:" + statusCode);
					if (statusCode == 200) {
						Log.logDebug(getClass(), "rawResponse:"
								+ response.toString());
						failed = false;
					} else
						failed = true;
				} catch (Exception e) {
					failed = true;
					e.printStackTrace();
				}
			}
		} while (false);

		return !failed;
	}

	public boolean get() {
		return execute(HttpMethod.GET);
	}

	public int getStatusCode2() {
		return statusCode;
	}

	/**
	 * After an upload the body is already set. After the Apache path it is read once and cached,
	 * and any read error (for example, no response) yields "".
	 */
	public String getResponseBody() {
		if (responseBody != null)
			return responseBody;
		try {
			responseBody = EntityUtils.toString(response.getEntity(),
					HTTP.UTF_8);
			Log.logWarning(getClass(), responseBody);
		} catch (Exception e) {
			e.printStackTrace();
			responseBody = "";
		}
		return responseBody;
	}

	public JSONObject getJson() throws JSONException {
		return new JSONObject(getResponseBody());
	}

	public int getSpeed() {
		return speedKbps;
	}

	public boolean hasError() {
		return failed;
	}

	public boolean post() {
		return execute(HttpMethod.POST);
	}

	/**
	 * Posts and reads the body into responseBody; the getShared calls only ensure the shared
	 * instance exists.
	 */
	public void sendRequest() {
		Log.logDebug(getClass(), "sendRequest");
		responseBody = "";
		getShared();
		getShared();
		post();
		getResponseBody();
		getShared();
	}

	public void setBodyFormat(int bodyFormat) {
		this.bodyFormat = bodyFormat;
	}

	public String getSignature(List<String> filterList) {
		String uniqueIdentifier = resolvePlaceholders(url);
		if (null != params) {
			int size = params.size();
			String[] arr = new String[size];
			int i = 0;
			for (String key : params.keySet()) {
				arr[i++] = key;
			}
			Arrays.sort(arr, new Comparator<String>() {
				public int compare(String s1, String s2) {
					return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
				}
			});
			for (i = 0; i < size; i++) {
				if (filterList == null || !filterList.contains(arr[i])) {
					uniqueIdentifier = new StringBuilder(uniqueIdentifier).append("&").append(arr[i]).append("=")
							.append(resolvePlaceholders(params.get(arr[i]))).toString();
				}
			}

		}
		Log.logDebug(getClass(), "uniqueIdentifier:" + uniqueIdentifier);

		try {
			uniqueIdentifier = uniqueIdentifier.replace(new URI(url).getHost(),
					"");
			Log.logDebug(getClass(), "uniqueIdentifier:" + uniqueIdentifier);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return JsonUtils.md5Hex(uniqueIdentifier.getBytes());
	}

	/**
	 * Keeps path and field name at the same index so execute can pair them.
	 */
	public void addFile(String filePath, String name) {
		if (files == null) {
			files = new ArrayList<Object>();
		}
		files.add(filePath);
		if (fileFieldNames == null) {
			fileFieldNames = new ArrayList<String>();
		}
		fileFieldNames.add(name);
	}
}
