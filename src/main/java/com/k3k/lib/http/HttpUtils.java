/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns the response body as a
 * list of lines decoded as UTF-8. Query strings and form bodies come from getUrl, which turns a
 * Map into URL-encoded key=value pairs. The GET variants append those pairs to the address after
 * "?" or "&". Some calls change JVM-wide defaults, which then apply to connections created later:
 * setFollowRedirects, and in URLStringGet the default SSL socket factory and hostname verifier.
 * DelegatingTrustManager and getHv pass every certificate and hostname decision on to the
 * platform's own trust manager and verifier, and checkDomain builds on URLGet.
 */
package com.k3k.lib.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtils {
	/**
	 * Separator between key=value pairs; it also joins extra parameters onto an address that
	 * already contains a "?".
	 */
	private static final String URL_PARAM_CONNECT_FLAG = "&";
	/**
	 * Buffer size in chars for the response readers: 1024 * 1024 = 1,048,576.
	 */
	private static final int SIZE = 1024 * 1024;
	/**
	 * Captured once when the class is initialised, so it still refers to the platform verifier
	 * after URLStringGet installs the getHv wrapper as the new default.
	 */
	private static final HostnameVerifier PLATFORM_HV = HttpsURLConnection
			.getDefaultHostnameVerifier();

	/**
	 * map 集合 get方式请求
	 * 
	 * @param strUrl 请求地址
	 * @param map    请求参数
	 * @return 返回的每一行
	 * @throws IOException
	 */
	public static List<String> URLGet(String strUrl, Map map) throws IOException {
		List list = new ArrayList();
		String newUrl = strUrl.indexOf("?") == -1 ? strUrl + "?" + getUrl(map) : strUrl
				+ URL_PARAM_CONNECT_FLAG + getUrl(map);
		URL url = new URL(newUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Connect timeout in milliseconds; 180000 is 3 minutes.
		conn.setConnectTimeout(180000);
		conn.setUseCaches(false);
		// Static setter: it turns on redirect following for every HttpURLConnection created
		// afterwards in the JVM, not only for this one.
		HttpURLConnection.setFollowRedirects(true);
		// getInputStream sends the request, and an HTTP error status reaches the caller here as an
		// IOException.
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
				"utf-8"), SIZE);

		String line;
		while ((line = reader.readLine()) != null) {
			list.add(line);
		}
		return list;
	}

	/**
	 * 拼接地址后 get方式请求，使用平台默认的证书和主机名校验
	 * 
	 * @param strUrl 请求地址
	 * @param encode 直接拼接在地址后的字符串
	 * @return 返回的每一行
	 * @throws Exception
	 */
	public static List URLStringGet(String strUrl, String encode) throws Exception {
		List list = new ArrayList();
		// encode is joined as it is, with no separator or escaping, so the caller must supply any
		// "?" and encoding.
		String newUrl = strUrl + encode;
		// Replaces the process-wide default SSL socket factory before the connection is opened.
		// HttpsURLConnection instances created later anywhere in the JVM also get it.
		trustAllHttpsCertificates();
		// Also process-wide; getHv returns a wrapper over the verifier captured in PLATFORM_HV.
		HttpsURLConnection.setDefaultHostnameVerifier(HttpUtils.getHv());
		URL url = new URL(newUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(180000);
		conn.setUseCaches(false);
		HttpURLConnection.setFollowRedirects(true);
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
				"utf-8"), SIZE);

		String line;
		while ((line = reader.readLine()) != null) {
			list.add(line);
		}
		return list;
	}

	/**
	 * map 集合 get方式请求
	 * 
	 * @param strUrl 请求地址
	 * @param map    请求参数
	 * @param encode 未使用
	 * @return 返回的每一行
	 * @throws IOException
	 */
	public static List URLGetByEncode(String strUrl, Map map, String encode) throws IOException {
		List list = new ArrayList();
		// Builds the address the same way as URLGet; encode plays no part in the request.
		String newUrl = strUrl.indexOf("?") == -1 ? strUrl + "?" + getUrl(map) : strUrl
				+ URL_PARAM_CONNECT_FLAG + getUrl(map);
		URL url = new URL(newUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// No connect timeout is set here, so the connection's default applies.
		conn.setUseCaches(false);
		HttpURLConnection.setFollowRedirects(true);
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
				"utf-8"), SIZE);

		String line;
		while ((line = reader.readLine()) != null) {
			list.add(line);
		}
		reader.close();
		return list;
	}

	/**
	 * 发送带cookie请求get请求
	 * 
	 * @param strUrl 请求地址
	 * @param map    请求参数
	 * @param cookie Cookie 请求头的值
	 * @return 返回的每一行
	 * @throws IOException
	 */
	public static List URLGet(String strUrl, Map map, String cookie) throws IOException {
		List list = new ArrayList();
		String newUrl = strUrl.indexOf("?") == -1 ? strUrl + "?" + getUrl(map) : strUrl
				+ URL_PARAM_CONNECT_FLAG + getUrl(map);
		URL url = new URL(newUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setUseCaches(false);
		HttpURLConnection.setFollowRedirects(true);
		// Sent as the raw value of the Cookie request header.
		conn.setRequestProperty("Cookie", cookie);
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
				"utf-8"), SIZE);

		String line;
		while ((line = reader.readLine()) != null) {
			list.add(line);
		}
		reader.close();
		return list;
	}

	/**
	 * map集合 post方式请求
	 * 
	 * @param strUrl 请求地址
	 * @param map    请求参数
	 * @return 返回的每一行，出错时为已读到的部分
	 * @throws IOException
	 */
	public static List<String> URLPost(String strUrl, Map map) throws IOException {
		List<String> list = new ArrayList<String>();
		try {
			// Form body built from the map; getUrl percent-encodes the values but writes the keys
			// as given.
			String content = getUrl(map);

			URL url = new URL(strUrl);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setInstanceFollowRedirects(true);
			httpUrlConnection.setAllowUserInteraction(false);
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setConnectTimeout(5000);
			httpUrlConnection.setRequestProperty("Accept", "*/*");
			httpUrlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=utf-8");

			// The writer has no explicit charset, so it encodes characters with the platform
			// default. Closing it finishes the request body before the response is read.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpUrlConnection
					.getOutputStream()));
			writer.write(content);
			writer.flush();
			writer.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection
					.getInputStream(), "utf-8"), SIZE);
			String line;
			while ((line = reader.readLine()) != null) {
				list.add(line);
			}

		} catch (Exception e) {
			// Any failure, including an HTTP error status, is printed and swallowed. The caller
			// gets whatever lines were read before the failure, often an empty list.
			System.out.println("Exception http post error:" + e.toString() + " url:"
					+ strUrl);
		}
		return list;
	}

	/**
	 * 带Header头的请求
	 * 
	 * @param strUrl  请求地址
	 * @param headSet 请求头
	 * @return 返回的每一行，出错时为已读到的部分
	 * @throws IOException
	 */
	public static List<String> URLPostHeader(String strUrl, Map<String, String> headSet)
			throws IOException {
		List<String> list = new ArrayList<String>();
		try {
			URL url = new URL(strUrl);
			HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setInstanceFollowRedirects(true);
			httpUrlConnection.setAllowUserInteraction(false);
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setConnectTimeout(5000);
			httpUrlConnection.setRequestProperty("Accept", "*/*");
			httpUrlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=utf-8");

			// These are set after the defaults above, so a headSet entry for Accept or
			// Content-Type replaces them. A null headSet throws inside the try and yields an empty
			// list.
			for (String key : headSet.keySet()) {
				httpUrlConnection.setRequestProperty(key, headSet.get(key));
			}
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpUrlConnection
					.getOutputStream()));
			// An empty body is written; the request still goes out as a POST with the headers
			// above.
			writer.write("");
			writer.flush();
			writer.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection
					.getInputStream(), "utf-8"), SIZE);
			String line;
			while ((line = reader.readLine()) != null) {
				list.add(line);
			}

		} catch (Exception e) {
			System.out.println("Exception http post error:" + e.getMessage() + " url:"
					+ strUrl);
		}
		return list;
	}

	/**
	 * map集合 带Header头的get方式请求
	 * 
	 * @param strUrl  请求地址
	 * @param map     请求参数
	 * @param headSet 请求头
	 * @return 返回的每一行
	 * @throws IOException
	 */
	public static List<String> URLGetHeader(String strUrl, Map map, Map<String, String> headSet)
			throws IOException {
		List<String> list = new ArrayList<String>();
		// Joins parameters with "?" or "&" in the same way as URLGet.
		String newUrl = strUrl.indexOf("?") == -1 ? strUrl + "?" + getUrl(map) : strUrl
				+ URL_PARAM_CONNECT_FLAG + getUrl(map);

		URL url = new URL(newUrl);
		HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
		httpUrlConnection.setRequestMethod("GET");

		for (String key : headSet.keySet()) {
			httpUrlConnection.setRequestProperty(key, headSet.get(key));
		}
		httpUrlConnection.setInstanceFollowRedirects(true);
		httpUrlConnection.setRequestProperty("Accept", "*/*");
		httpUrlConnection.setConnectTimeout(180000);
		httpUrlConnection.setUseCaches(false);
		HttpURLConnection.setFollowRedirects(true);
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection
				.getInputStream(), "utf-8"), SIZE);

		String line;
		while ((line = reader.readLine()) != null) {
			list.add(line);
		}
		return list;
	}

	/**
	 * get 获取请求参数 http url格式
	 * 
	 * @param arg 请求参数
	 * @return key=value 以 & 连接的字符串
	 */

	public static String getUrl(Map arg) {
		// A null or empty map gives "", which leaves callers with a bare "?" or "&" at the end of
		// the address.
		if (arg == null || arg.keySet().size() == 0) {
			return "";
		}
		StringBuffer url = new StringBuffer();
		for (Object key : arg.keySet()) {
			// Keys are converted with String.valueOf and are not URL-encoded; only values are
			// encoded.
			String keyValue = String.valueOf(key);
			// The lookup uses the String form of the key. A key of another type, for example
			// Integer 1 looked up as "1", is normally not found and is left out of the result.
			if (arg.containsKey(keyValue)) {
				Object value = arg.get(keyValue);
				String valueValue = "";
				// A null value becomes "" and yields "key=".
				if (value != null) {
					valueValue = value.toString();
				}
				try {
					// URLEncoder applies form encoding, so {q="a b&c"} gives "q=a+b%26c".
					valueValue = URLEncoder.encode(valueValue, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url.append(keyValue).append("=").append(valueValue).append(URL_PARAM_CONNECT_FLAG);
			}
		}

		String tmp = url.toString();
		// Removes the single trailing "&" added by the loop. If every key was skipped, tmp is
		// empty and returned as is.
		if (tmp.endsWith(URL_PARAM_CONNECT_FLAG)) {
			return tmp.substring(0, tmp.length() - 1);
		} else {
			return tmp;
		}

	}

	/**
	 * 创建随机域名的字符串
	 * 
	 * @return 长度为 0 到 7 的随机字符串
	 */
	public static String createDomain() {
		String domain = "";
		// Candidate letters; each position in this array has an equal chance of being picked for
		// each character.
		char[] allDomains = "abcdefjhijklmnopqlstuvwsyz".toCharArray();
		Random rand = new Random();
		// nextInt(8) yields 0 to 7, so the result may be the empty string.
		int length = rand.nextInt(8);
		while (domain.length() < length) {
			domain += allDomains[rand.nextInt(allDomains.length)];
		}
		return domain;
	}

	/**
	 * 检查域名是否可注册
	 * 
	 * @param domain 要检查的域名
	 * @return true 域名可以注册 false 域名不可以注册
	 */
	public static boolean checkDomain(String domain) {
		// The address already contains "?", so URLGet joins its empty parameter string with "&"
		// and requests this address with "&" on the end.
		String checkUrl = "http://pandavip.www.net.cn/check/check_ac1.cgi?domain=" + domain;
		try {
			// Only the first response line is examined.
			List list = HttpUtils.URLGet(checkUrl, null);
			if (list != null && list.size() > 0) {
				String data = list.get(0).toString();
				// The character class matches a space or a "|", so a line such as "a|b 210" splits
				// into "a", "b" and "210".
				String[] datas = data.split("[ | ]");
				// 第三个字段为状态码
				if (datas != null && datas.length > 2) {
					// A non-numeric third field is caught below and answers false.
					if (Integer.valueOf(datas[2]).intValue() == 210) {
						return true;
					}
				}
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Posts content exactly as given as a form body and returns the response lines. Unlike the Map
	 * version, errors propagate as IOException, and the connect timeout is 50000 ms.
	 */
	public static List<String> URLPost(String url, String content) throws IOException {
		// 取得HttpURLConnection对象
		URL strUrl = new URL(url);
		HttpURLConnection httpUrlConnection = (HttpURLConnection) strUrl.openConnection();
		httpUrlConnection.setDoInput(true);
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setInstanceFollowRedirects(true);
		httpUrlConnection.setAllowUserInteraction(false);
		httpUrlConnection.setUseCaches(false);
		// 设置3个请求属性
		httpUrlConnection.setRequestMethod("POST");
		httpUrlConnection.setConnectTimeout(50000);
		httpUrlConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8");
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpUrlConnection
				.getOutputStream()));
		writer.write(content);
		writer.flush();
		writer.close();
		// 取得请求返回数据
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection
				.getInputStream(), "utf-8"), SIZE);
		List<String> list = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			list.add(line);
		}
		return list;
	}

	/**
	 * Sends jsonParam encoded as GBK with a matching Content-length header, and reads the response
	 * as UTF-8. It returns the response lines only for status 200; any other status gives an empty
	 * list.
	 */
	public static List<String> URLStringPost(String strUrl, String jsonParam) throws IOException {
		BufferedReader reader = null;

		URL httpUrl = new URL(strUrl); // 创建URL

		HttpURLConnection httpUrlConnection = (HttpURLConnection) httpUrl.openConnection();
		httpUrlConnection.setDoInput(true);
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setInstanceFollowRedirects(true);
		httpUrlConnection.setAllowUserInteraction(false);
		httpUrlConnection.setUseCaches(false);
		// 设置请求属性
		httpUrlConnection.setRequestMethod("POST");
		httpUrlConnection.setConnectTimeout(50000);

		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setDoInput(true);
		httpUrlConnection.setUseCaches(false);

		// The bytes are taken first so that Content-length counts bytes, not chars: a string of
		// two Chinese characters is 4 GBK bytes.
		byte[] body = jsonParam.getBytes("GBK");
		httpUrlConnection.setRequestProperty("Content-length", "" + body.length);
		httpUrlConnection.setRequestProperty("Content-Type", "application/json;charset=GBK");

		OutputStream out = httpUrlConnection.getOutputStream();
		out.write(body);
		out.close();

		// Reading the status sends the request and waits for the response; a status such as 404 or
		// 500 here does not throw.
		int resCode = httpUrlConnection.getResponseCode();
		String line;
		List<String> list = new ArrayList<String>();
		if (HttpURLConnection.HTTP_OK == resCode) {
			reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(),
					"utf-8"));

			while ((line = reader.readLine()) != null) {

				list.add(line);

			}
			reader.close();
			return list;
		}
		return list;
	}

	/**
	 * Posts params unchanged as the form body to strUrl and returns the response lines, so params
	 * must already be encoded.
	 */
	public static List<String> URLStringPostContent(String strUrl, String params)
			throws IOException {
		String newUrl = strUrl.indexOf("?") == -1 ? strUrl + "?" + params : strUrl
				+ URL_PARAM_CONNECT_FLAG + params;
		newUrl = strUrl;
		URL httpUrl = new URL(newUrl); // 创建URL

		HttpURLConnection httpUrlConnection = (HttpURLConnection) httpUrl.openConnection();
		httpUrlConnection.setDoInput(true);
		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setInstanceFollowRedirects(true);
		httpUrlConnection.setAllowUserInteraction(false);
		httpUrlConnection.setUseCaches(false);
		// 设置3个请求属性
		httpUrlConnection.setRequestMethod("POST");
		httpUrlConnection.setConnectTimeout(50000);
		httpUrlConnection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8");

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpUrlConnection
				.getOutputStream()));
		writer.write(params);
		writer.flush();
		writer.close();

		// 取得请求返回数据
		BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConnection
				.getInputStream(), "utf-8"), SIZE);
		List<String> list = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			list.add(line);
		}
		return list;
	}

	/**
	 * Each call returns a new verifier object, and each one delegates to the same PLATFORM_HV.
	 */
	public static HostnameVerifier getHv() {
		return new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return PLATFORM_HV.verify(hostname, session);
			}
		};
	}

	/**
	 * Builds a fresh TrustManagerFactory on every call and returns the first X509TrustManager it
	 * finds. Passing a null KeyStore to init makes the factory use the JDK's default trust store.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager t : tmf.getTrustManagers()) {
				if (t instanceof X509TrustManager) {
					return (X509TrustManager) t;
				}
			}
		} catch (GeneralSecurityException e) {
			// Wraps algorithm and key-store errors so that callers only see CertificateException.
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}

	/**
	 * Installs a context whose only trust manager is DelegatingTrustManager, which defers every
	 * certificate decision to the platform trust manager.
	 */
	public static void trustAllHttpsCertificates() throws Exception {
		TrustManager[] trustManagers = new TrustManager[1];
		trustManagers[0] = new DelegatingTrustManager();
		SSLContext sc = SSLContext.getInstance("SSL");
		// Null key managers and a null random source let the installed providers supply their
		// defaults.
		sc.init(null, trustManagers, null);
		// JVM-wide: this affects HttpsURLConnection objects created after the call, not ones
		// already open.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * Each X509TrustManager check is forwarded to a platform trust manager obtained anew on every
	 * call, so results match the JDK default trust store.
	 */
	static class DelegatingTrustManager implements TrustManager, X509TrustManager {
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				// If no platform trust manager is available, it reports no accepted issuers
				// instead of throwing.
				return new java.security.cert.X509Certificate[0];
			}
		}

		public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType)
				throws CertificateException {
			// Any rejection reaches the caller as a CertificateException from the platform
			// manager.
			platformTrustManager().checkClientTrusted(certs, authType);
		}

		public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType)
				throws CertificateException {
			platformTrustManager().checkServerTrusted(certs, authType);
		}

		/**
		 * Boolean form of checkServerTrusted: a null or empty chain, or any exception, gives
		 * false.
		 */
		public boolean isServerTrusted(java.security.cert.X509Certificate[] certs) {
			try {
				if (certs == null || certs.length == 0) {
					return false;
				}
				// authType is taken from the first certificate's key algorithm, for example "RSA"
				// for an RSA key.
				checkServerTrusted(certs, certs[0].getPublicKey().getAlgorithm());
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Client-side counterpart with the same rules, going through checkClientTrusted.
		 */
		public boolean isClientTrusted(java.security.cert.X509Certificate[] certs) {
			try {
				if (certs == null || certs.length == 0) {
					return false;
				}
				checkClientTrusted(certs, certs[0].getPublicKey().getAlgorithm());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
}
