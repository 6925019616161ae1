/*
 * Builds POST requests to an application gateway whose base URL is found at runtime and then
 * cached. A shared instance from getInstance holds the gateway URL, a failure counter and the lock
 * that guards both. Most constructors take their URL from that instance's getFullUrl, which goes
 * through getGateway. getGateway calls refreshGateway when no URL is cached or after five
 * consecutive failures, and the result is saved to preferences along with the upload server list
 * and the HTTPS flag. Each request adds common parameters when it is built and a checksum on its
 * first execute, and each outcome increments or resets the shared failure count.
 */
package com.galnovio.wonderfie.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.PushRegistry;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class GatewayRequest extends HttpRequest {

	/**
	 * Loaded lazily from config the first time it is needed, then kept for the life of the
	 * process.
	 */
	private static String seq = "";
	/**
	 * Holds only gateway state (URL, failure count, lock) and is built through the private
	 * constructor; requests are separate objects that consult it.
	 */
	private static GatewayRequest instance = null;
	/**
	 * Makes sure "chk" is added only once, even when execute runs more than once on the same
	 * request.
	 */
	private boolean checksumAdded = false;
	private String operation;
	private boolean includeLoginInfo = true;
	/**
	 * Counts consecutive failures across all requests, but only the shared instance's copy is
	 * updated, always under its gatewayLock.
	 */
	private int failCount = 0;
	private Object gatewayLock = new Object();

	public GatewayRequest(String fun, String op) throws URISyntaxException {
		// getInstance() runs before the superclass constructor, so the first request may trigger
		// gateway discovery, including a network call, on the calling thread.
		super(new URI(getInstance().getFullUrl()));
		addCommonParams(fun, op);
	}

	/**
	 * Takes an explicit URL, as UploadServerSelector does; chooseSpeedNodes is not read.
	 */
	public GatewayRequest(String url, String fun, String op,
			boolean includeLoginInfo, boolean chooseSpeedNodes) throws URISyntaxException {
		super(new URI(url));
		this.includeLoginInfo = includeLoginInfo;
		addCommonParams(fun, op);
	}

	/**
	 * Starts from the gateway cached in preferences; getGateway refreshes it only when that cached
	 * value is empty.
	 */
	private GatewayRequest(String gateway) {
		super(gateway);
		gatewayUrl = WFApp.getInstance().getDataPreferences()
				.getString("gateway", "");
		getGateway();
	}

	/**
	 * Must run after includeLoginInfo is assigned, because it reads that flag to decide whether to
	 * send "logininfo".
	 */
	private void addCommonParams(String fun, String op) {
		if (TextUtils.isEmpty(op))
			;
		this.operation = op;
		addParam("Fun", fun);
		addParam("op", op);
		addParam("devCode", ScreenUtils.getDevCode());
		addParam("SdkVer", "" + WFApp.getInstance().getVersionCode());
		addParam("AreaCode", WFApp.getInstance().getCountryCode());
		if (includeLoginInfo)
			addParam("logininfo", MemberSession.getInstance().getLoginInfo());
	}

	public GatewayRequest(String fun, String op, boolean includeLoginInfo)
			throws URISyntaxException {
		super(new URI(getInstance().getFullUrl()));
		this.includeLoginInfo = includeLoginInfo;
		addCommonParams(fun, op);
	}

	/**
	 * The es flag is not read, so this behaves like the three-argument constructor.
	 */
	public GatewayRequest(String fun, String op, boolean includeLoginInfo,
			boolean es) throws URISyntaxException {
		super(new URI(getInstance().getFullUrl()));
		this.includeLoginInfo = includeLoginInfo;
		addCommonParams(fun, op);
	}

	/**
	 * Writes the keys that the private constructor and UploadServerSelector read back; commit()
	 * writes synchronously.
	 */
	private void saveGateway(String gateway, String uploadServer,
			boolean httpsOn) {
		SharedPreferences.Editor e = WFApp.getInstance().getDataPreferences().edit();
		e.putString("gateway", gateway);
		e.putString("UploadServer", uploadServer);
		e.putBoolean("httpsOn", httpsOn);
		e.commit();
	}

	private boolean refreshGateway() {
		do {
			String domain = null;
			if (ScreenUtils.isChineseLocale()) {
				domain = ConfigManager.getInstance().getString("DomainCN",
						"url");
			}
			if (TextUtils.isEmpty(domain)) {
				domain = ConfigManager.getInstance().getString("Domain", "url");
			}
			if (!TextUtils.isEmpty(domain)) {
				try {
					HttpRequest gr = new HttpRequest(domain);
					gr.addParam("devCode", ScreenUtils.getDevCode());
					gr.addParam("op", "gateway");
					gr.addParam("AreaCode", WFApp.getInstance()
							.getCountryCode());
					gr.addParam("seq", getSeq());
					gr.addParam("SdkVer", "" + WFApp.getInstance().getVersionCode());
					// Unlike execute, this checksum leaves out the push token and hashes only the
					// device code and the operation.
					String chk = JsonUtils.md5Hex(
							(ScreenUtils.getDevCode() + operation).getBytes()).substring(0, 6);
					gr.addParam("chk", chk);
					gr.post();
					if (!gr.hasError()) {
						Log.logDebug(getClass(), gr.getResponseBody());
						JSONObject json = new JSONObject(gr.getResponseBody());
						gatewayUrl = json.getString("AppServer");
						if (!TextUtils.isEmpty(gatewayUrl)) {
							boolean httpsOn = false;
							if (json.has("HTTPS"))
								httpsOn = "on".equals(json.getString("HTTPS"));
							if (httpsOn)
								gatewayUrl = "https://" + gatewayUrl + "/";
							else
								gatewayUrl = "http://" + gatewayUrl + "/";
							String uploadServer = "";
							if (json.has("UploadServer")) {
								uploadServer = json.getJSONArray("UploadServer")
										.toString();
							}
							saveGateway(gatewayUrl, uploadServer, httpsOn);
						}
						// Returns true even when AppServer is empty; gatewayUrl then stays empty,
						// so the next getGateway tries again.
						return true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the request or the parsing fails, this returns false without using the config
				// fallback below.
				return false;
			}
		} while (false);
		// Fallback gateway, upload server and HTTPS flag all come from the "Domain" config
		// section.
		gatewayUrl = ConfigManager.getInstance().getString("Domain", "gateway");
		String uploadServer = ConfigManager.getInstance().getString(
				"Domain", "uploadServer");
		boolean httpsOn = ConfigManager.getInstance().getString("Domain", "httpsOn")
				.equalsIgnoreCase("true");
		if (httpsOn)
			gatewayUrl = "https://" + gatewayUrl + "/";
		else {
			gatewayUrl = "http://" + gatewayUrl + "/";
		}
		if (!TextUtils.isEmpty(gatewayUrl)) {
			saveGateway(gatewayUrl, uploadServer, httpsOn);
		}
		return true;
	}

	private static String getSeq() {
		if (TextUtils.isEmpty(seq))
			seq = ConfigManager.getInstance().getString("Seq", "seq");
		return seq;
	}

	/**
	 * With seq "7" this yields "service.php?seq=7", which is appended to a gateway URL that ends
	 * in "/".
	 */
	public static String servicePath() {
		StringBuilder r = new StringBuilder();
		r.append("service.php?");
		r.append("seq=").append(getSeq());
		return r.toString();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public synchronized static GatewayRequest getInstance() {
		if (null == instance) {
			instance = new GatewayRequest("");
		}
		return instance;
	}

	/**
	 * Fails fast with no network. A missing push token also counts toward the shared failure
	 * total, because the checksum cannot be computed without it.
	 */
	@Override
	protected boolean execute(HttpMethod method) {
		if (!ScreenUtils.isNetworkAvailable()) {
			failed = true;
			return false;
		}
		if (!checksumAdded) {
			String pushToken = PushRegistry.getInstance().getPushToken("");
			if (TextUtils.isEmpty(pushToken)) {
				synchronized (getInstance().gatewayLock) {
					getInstance().failCount++;
				}
				failed = true;
				return false;
			}
			String checksum = JsonUtils.md5Hex(
					(ScreenUtils.getDevCode() + pushToken + operation).getBytes()).substring(0, 6);
			addParam("chk", checksum);
			checksumAdded = true;
		}

		// A failure increments the shared counter and a success resets it to zero, which drives
		// the five-failure refresh in getGateway.
		boolean result = super.execute(method);
		if (!result) {
			Log.logError(GatewayRequest.class, "request failed,add count");
			synchronized (getInstance().gatewayLock) {
				getInstance().failCount++;
			}
		} else {
			Log.logError(GatewayRequest.class, "request succes,reset count");
			synchronized (getInstance().gatewayLock) {
				getInstance().failCount = 0;
			}
		}
		return result;
	}

	public String getFullUrl() {
		return getGateway() + servicePath();
	}

	/**
	 * Uses the same formula as execute, but does not reject an empty push token.
	 */
	public String getChecksum() {
		String pushToken = PushRegistry.getInstance().getPushToken("");
		String checksum = JsonUtils.md5Hex(
				(ScreenUtils.getDevCode() + pushToken + operation).getBytes()).substring(0, 6);
		return checksum;
	}

	private String gatewayUrl;

	/**
	 * The counter is reset only if refreshGateway returns true, so a failed refresh is retried on
	 * the next call. Holding gatewayLock serializes refreshes that write gatewayUrl.
	 */
	public String getGateway() {
		synchronized (gatewayLock) {
			Log.logDebug(getClass(), "count:" + failCount);
			if (failCount >= 5) {
				if (refreshGateway()) {
					failCount = 0;
				}
			} else {
				if (TextUtils.isEmpty(gatewayUrl))
					refreshGateway();
			}
			return gatewayUrl;
		}
	}

	/**
	 * 可以调用该方法清空缓存的网关地址
	 */
	public void clearGateway() {
		// The next getGateway sees an empty URL and refreshes it.
		synchronized (gatewayLock) {
			gatewayUrl = "";
		}
	}
}
