/*
 * Sends a segment's source text to up to three machine translation services and appends each
 * result to the segment as an alt-trans element with source and target children. loadDefaults
 * reads the settings from the mtranslatorconfig group of the preferences file into static fields
 * shared by every call; remember keeps them fixed until forget. translate calls the enabled
 * services in a fixed order, gtranslate2, then yandexTranslate, then bingTranslate. Each helper
 * returns text or null, and translate throws on a null or empty result. bingTranslate also caches
 * an OAuth access token in static state and renews it through getToken once it is older than
 * LAPSE.
 */
package com.velnelin.mt;

import com.velnelin.tmserver.TMUtils;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Element;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class MTranslator {

	/**
	 * 600000 milliseconds, that is ten minutes; tokenIsOld compares this against the time the
	 * token was fetched.
	 */
	private static final long LAPSE = 600000;
	private static String gtSrcLang;
	private static String gtTgtLang;
	private static String bingSrcLang;
	private static String bingTgtLang;
	private static String gtKey;
	private static String bingClient;

	private static boolean gtEnabled;
	private static boolean bingEnabled;
	private static String bingSecret;
	/**
	 * Stays empty until getToken first stores a token; together with tokenTime it forms the cached
	 * token that bingTranslate reuses.
	 */
	private static String bingToken = ""; //$NON-NLS-1$
	private static long tokenTime;
	private static boolean yandexEnabled;
	private static String yandexSrcLang;
	private static String yandexTgtLang;
	/**
	 * While true, loadDefaults returns at once, so settings captured by remember stay in use even
	 * if the preferences change, until forget clears the flag.
	 */
	private static boolean remembering;

	/**
	 * Each of the three enabled entries must be present, or the equals call throws a
	 * NullPointerException, and only the exact value yes enables a service. Languages and keys are
	 * read only for enabled services, so a disabled service keeps whatever an earlier load put in
	 * its fields.
	 */
	private static void loadDefaults() throws IOException, SAXException {

		if(remembering) {
			return;
		}
		Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
		Hashtable<String, String> defaultValues = prefs.get("mtranslatorconfig"); //$NON-NLS-1$

		gtEnabled = defaultValues.get("gtEnabled").equals("yes"); //$NON-NLS-1$ //$NON-NLS-2$
		if (gtEnabled) {
			gtSrcLang = defaultValues.get("gtSrcLang"); //$NON-NLS-1$
			gtTgtLang = defaultValues.get("gtTgtLang"); //$NON-NLS-1$
			gtKey = defaultValues.get("gtKey"); //$NON-NLS-1$
		}
		bingEnabled = defaultValues.get("bingEnabled").equals("yes"); //$NON-NLS-1$ //$NON-NLS-2$
		if (bingEnabled) {
			bingSrcLang = defaultValues.get("bingSrcLang"); //$NON-NLS-1$
			bingTgtLang = defaultValues.get("bingTgtLang"); //$NON-NLS-1$
			bingClient = defaultValues.get("bingClientId"); //$NON-NLS-1$
			bingSecret = defaultValues.get("bingClientSecret"); //$NON-NLS-1$
		}
		yandexEnabled = defaultValues.get("yandexEnabled").equals("yes"); //$NON-NLS-1$ //$NON-NLS-2$
		if (yandexEnabled) {
			yandexSrcLang = defaultValues.get("yandexSrcLang"); //$NON-NLS-1$
			yandexTgtLang = defaultValues.get("yandexTgtLang"); //$NON-NLS-1$
		}
	}

	public static boolean translate(Element seg) throws IOException, SAXException {

		loadDefaults();

		// The source text comes from the segment's source child, flattened by TMUtils.pureText and
		// then unescaped; target starts empty for the first service.
		String source = unclean(TMUtils.pureText(seg.getChild("source"))); //$NON-NLS-1$
		String target = ""; //$NON-NLS-1$
		Element e;
		Element s;
		Element t;
		boolean translated = false;

		if (gtEnabled) {
			// An empty key is rejected before any request is sent.
			if (gtKey.equals("")) { //$NON-NLS-1$
				throw new IOException(Messages.getString("MTranslator.12")); //$NON-NLS-1$
			}
			// Any exception from gtranslate2 is dropped without a trace; target then stays empty,
			// and the check below turns that into an IOException.
			try {
				target = gtranslate2(source, gtSrcLang, gtTgtLang, gtKey);
			} catch (Exception ex) {
				// failure is reported below as an empty translation
			}
			// Each service's alt-trans is added before the next service runs, so if a later
			// service throws, the elements from earlier services stay in seg.
			if (target == null || target.equals("")) { //$NON-NLS-1$
				throw new IOException(Messages.getString("MTranslator.14")); //$NON-NLS-1$
			}
			e = new Element("alt-trans"); //$NON-NLS-1$
			e.setAttribute("origin", "GTranslate V2"); //$NON-NLS-1$ //$NON-NLS-2$
			e.setAttribute("tool", "GTranslate V2"); //$NON-NLS-1$ //$NON-NLS-2$
			e.setAttribute("xml:space", "default"); //$NON-NLS-1$ //$NON-NLS-2$
			s = new Element("source"); //$NON-NLS-1$
			s.setAttribute("xml:lang", gtSrcLang); //$NON-NLS-1$
			// source was already unescaped once above, so here it is unescaped a second time; for
			// example, &amp;lt; becomes &lt; on the first pass and < on the second.
			s.setText(unclean(source));
			t = new Element("target"); //$NON-NLS-1$
			t.setAttribute("xml:lang", gtTgtLang); //$NON-NLS-1$
			t.setText(unclean(target));

			// The newline text nodes only lay out the XML: one goes before the source and before
			// the target inside e, and one before each alt-trans inside seg.
			e.addContent("\n"); //$NON-NLS-1$
			e.addContent(s);
			e.addContent("\n"); //$NON-NLS-1$
			e.addContent(t);
			seg.addContent("\n"); //$NON-NLS-1$
			seg.addContent(e);
			translated = true;
		}

		if (yandexEnabled) {
			try {
				// Unlike the first service, exceptions here are printed before the result check.
				target = yandexTranslate(source, yandexSrcLang, yandexTgtLang);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (target == null || target.equals("")) { //$NON-NLS-1$
				throw new IOException(Messages.getString("MTranslator.2")); //$NON-NLS-1$
			}

			e = new Element("alt-trans"); //$NON-NLS-1$
			e.setAttribute("origin", "Yandex.Translate"); //$NON-NLS-1$ //$NON-NLS-2$
			e.setAttribute("tool", "Yandex.Translate"); //$NON-NLS-1$ //$NON-NLS-2$
			e.setAttribute("xml:space", "default"); //$NON-NLS-1$ //$NON-NLS-2$
			s = new Element("source"); //$NON-NLS-1$
			s.setAttribute("xml:lang", yandexSrcLang); //$NON-NLS-1$
			s.setText(unclean(source));
			t = new Element("target"); //$NON-NLS-1$
			t.setAttribute("xml:lang", yandexTgtLang); //$NON-NLS-1$
			t.setText(unclean(target));

			e.addContent("\n"); //$NON-NLS-1$
			e.addContent(s);
			e.addContent("\n"); //$NON-NLS-1$
			e.addContent(t);
			seg.addContent("\n"); //$NON-NLS-1$
			seg.addContent(e);
			translated = true;
		}

		// Same steps as the services above, with the extra token handling inside bingTranslate.
		if (bingEnabled) {
			try {
				target = bingTranslate(source, bingSrcLang, bingTgtLang, bingClient, bingSecret);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (target == null || target.equals("")) { //$NON-NLS-1$
				throw new IOException(Messages.getString("MTranslator.0")); //$NON-NLS-1$
			}
			e = new Element("alt-trans"); //$NON-NLS-1$
			e.setAttribute("origin", "Bing Translator"); //$NON-NLS-1$ //$NON-NLS-2$
			e.setAttribute("tool", "Bing Translator"); //$NON-NLS-1$ //$NON-NLS-2$
			e.setAttribute("xml:space", "default"); //$NON-NLS-1$ //$NON-NLS-2$
			s = new Element("source"); //$NON-NLS-1$
			s.setAttribute("xml:lang", bingSrcLang); //$NON-NLS-1$
			s.setText(unclean(source));
			t = new Element("target"); //$NON-NLS-1$
			t.setAttribute("xml:lang", bingTgtLang); //$NON-NLS-1$
			t.setText(unclean(target));

			e.addContent("\n"); //$NON-NLS-1$
			e.addContent(s);
			e.addContent("\n"); //$NON-NLS-1$
			e.addContent(t);
			seg.addContent("\n"); //$NON-NLS-1$
			seg.addContent(e);

			translated = true;
		}
		// Returns false, with seg untouched, only when no service is enabled; since every failure
		// throws, true means every enabled service added an alt-trans.
		return translated;
	}

	/**
	 * The lang parameter joins the two codes with a hyphen, for example en and es give en-es, and
	 * the text is URL-encoded as UTF-8. Any HTTP status other than 200, or a missing entity,
	 * returns null.
	 */
	private static String yandexTranslate(String source, String srcLang, String tgtLang)
			throws JSONException, ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet("http://translate.yandex.net/api/v1/tr.json/translate?lang=" //$NON-NLS-1$
				+ srcLang + "-" + tgtLang + "&text=" + URLEncoder.encode(source,"UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$

		HttpResponse response = httpclient.execute(httpget);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					InputStream instream = entity.getContent();
					// Lines are joined without separators, so any line breaks in the response are
					// lost; the same holds in the other two services.
					BufferedReader reader = new BufferedReader(new InputStreamReader(instream,"UTF-8")); //$NON-NLS-1$
					StringBuffer buffer = new StringBuffer();
					String line = ""; //$NON-NLS-1$
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}
					instream.close();
					String res = buffer.toString();
					JSONObject json = new JSONObject(res);
					// The JSON code field is checked separately from the HTTP status. Code 200
					// returns the first element of text. Codes 413, 422 and 501 throw localized
					// IOExceptions, which the catch below turns into null, and any other code also
					// ends in null.
					String code = json.getString("code"); //$NON-NLS-1$
					if (code.equals("200")) { //$NON-NLS-1$
						JSONArray array = json.getJSONArray("text"); //$NON-NLS-1$
						return array.getString(0);
					} else if (code.equals("413")) { //$NON-NLS-1$
						throw new IOException(Messages.getString("MTranslator.10")); //$NON-NLS-1$
					} else if (code.equals("422")) { //$NON-NLS-1$
						throw new IOException(Messages.getString("MTranslator.13")); //$NON-NLS-1$
					} else if (code.equals("501")) { //$NON-NLS-1$
						throw new IOException(Messages.getString("MTranslator.16")); //$NON-NLS-1$
					}
				} catch (IOException ex) {
					return null;
				} catch (RuntimeException ex) {
					// On a runtime failure, such as malformed JSON, the request is aborted to
					// release the connection before the exception is rethrown.
					httpget.abort();
					throw ex;
				}
			}
		}
		return null;
	}

	private static String bingTranslate(String source, String srcLang, String tgtLang, String client, String secret)
			throws ClientProtocolException, IOException {
		// A token is fetched when none is cached or the cached one is older than LAPSE. Any
		// failure while fetching it becomes an IOException with a localized message.
		if (bingToken.equals("") || tokenIsOld()) { //$NON-NLS-1$
			try {
				getToken(client, secret);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(Messages.getString("MTranslator.18")); //$NON-NLS-1$
			}
		}
		// Only the trimmed text is URL-encoded; the two language codes are appended as they are.
		String surl = "https://api.microsofttranslator.com/v2/Http.svc/Translate?text=" //$NON-NLS-1$
				+ URLEncoder.encode(source.trim(), "UTF-8") + "&from=" + srcLang + "&to=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ tgtLang;

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(surl);
		Header header = new BasicHeader("Authorization", "Bearer " + bingToken); //$NON-NLS-1$ //$NON-NLS-2$
		httpget.addHeader(header);
		HttpResponse response = httpclient.execute(httpget);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(instream,"UTF-8")); //$NON-NLS-1$
					StringBuffer buffer = new StringBuffer();
					String line = ""; //$NON-NLS-1$
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}
					instream.close();
					String res = buffer.toString();
					// The body is taken to be a single XML element, and the text between the first
					// > and the last < is returned; for example, <string>Hola</string> gives Hola.
					// A body with no < makes substring throw, which is caught below, aborted and
					// rethrown.
					return res.substring(res.indexOf(">") + 1, res.lastIndexOf("<")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (IOException ex) {
					return null;
				} catch (RuntimeException ex) {
					httpget.abort();
					throw ex;
				}
			}
		}
		return null;
	}

	/**
	 * Posts grant_type, client_id, client_secret and scope as a URL-encoded form to the OAuth
	 * endpoint, then joins the response lines and extracts the token with parseToken.
	 */
	private static void getToken(String clientId, String secret) throws ClientProtocolException, IOException {
		String scope = "http://api.microsofttranslator.com"; //$NON-NLS-1$
		String grantType = "client_credentials"; //$NON-NLS-1$
		String url = "https://datamarket.accesscontrol.windows.net/v2/OAuth2-13"; //$NON-NLS-1$

		String sResult = null;
		HttpClient client = null;
		client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("grant_type", grantType)); //$NON-NLS-1$
		nameValuePairs.add(new BasicNameValuePair("client_id", clientId)); //$NON-NLS-1$
		nameValuePairs.add(new BasicNameValuePair("client_secret", secret)); //$NON-NLS-1$
		nameValuePairs.add(new BasicNameValuePair("scope", scope)); //$NON-NLS-1$
		UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nameValuePairs);

		sResult = fromInputStreamToString(uefe.getContent(), "UTF-8"); //$NON-NLS-1$
		sResult = ""; //$NON-NLS-1$
		post.setEntity(uefe);
		HttpResponse response = client.execute(post);

		if (response != null) {
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = ""; //$NON-NLS-1$
			while ((line = rd.readLine()) != null) {
				sResult = sResult + line;
			}
		}
		// If no token is found, bingToken becomes empty while tokenTime still advances, so the
		// next bingTranslate call fetches again.
		bingToken = parseToken(sResult);
		tokenTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * The marker access_token":" is 15 characters long, so start + 15 is the first character of
	 * the value. For example, in {"access_token":"abc"} start is 2, the value begins at 17 and the
	 * closing quote is at 20, which gives abc. The result is empty unless the marker is found past
	 * index 0 and a closing quote follows.
	 */
	private static String parseToken(String token) {
		String accessToken = ""; //$NON-NLS-1$
		int start = token.indexOf("access_token\":\""); //$NON-NLS-1$
		int end = token.indexOf("\"", start + 15); //$NON-NLS-1$
		if (start > 0 && end > 0) {
			accessToken = token.substring(start + 15, end);
		}
		return accessToken;
	}

	/**
	 * tokenTime starts at 0, so this reports true until the first fetch; after that it is true
	 * once more than LAPSE milliseconds have passed.
	 */
	private static boolean tokenIsOld() {
		long now = Calendar.getInstance().getTimeInMillis();
		if (tokenTime + LAPSE < now) {
			return true;
		}
		return false;
	}

	/**
	 * The key, the trimmed and URL-encoded text, and both language codes are sent as query
	 * parameters. The reply must contain data.translations[0].translatedText, and a non-200 status
	 * returns null.
	 */
	private static String gtranslate2(String source, String srcLang, String tgtLang, String key)
			throws JSONException, ClientProtocolException, IOException {
		HttpClient httpclient = new DefaultHttpClient();

		HttpGet httpget = new HttpGet(
				"https://www.googleapis.com/language/translate/v2?key=" + key //$NON-NLS-1$
						+ "&q=" + URLEncoder.encode(source.trim(),"UTF-8") + "&source=" + srcLang //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ "&target=" + tgtLang); //$NON-NLS-1$

		HttpResponse response = httpclient.execute(httpget);
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(instream,"UTF-8")); //$NON-NLS-1$
					StringBuffer buffer = new StringBuffer();
					String line = ""; //$NON-NLS-1$
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}
					instream.close();
					String res = buffer.toString();
					JSONObject json = new JSONObject(res);
					JSONObject data = json.getJSONObject("data"); //$NON-NLS-1$
					JSONArray array = data.getJSONArray("translations"); //$NON-NLS-1$
					return array.getJSONObject(0).getString("translatedText"); //$NON-NLS-1$
				} catch (IOException ex) {
					return null;
				} catch (RuntimeException ex) {
					httpget.abort();
					throw ex;
				}
			}
		}
		return null;
	}

	/**
	 * Reverses XML escaping. &amp; is handled last so that &amp;lt; becomes &lt; and not <.
	 */
	private static String unclean(String string) {
		// None of these patterns holds a regular-expression metacharacter, so replaceAll acts as a
		// literal replacement here.
		String result = string.replaceAll("&gt;", ">"); //$NON-NLS-1$ //$NON-NLS-2$
		result = result.replaceAll("&lt;", "<"); //$NON-NLS-1$ //$NON-NLS-2$
		result = result.replaceAll("&quot;", "\""); //$NON-NLS-1$ //$NON-NLS-2$
		return result.replaceAll("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Reads the whole stream, adds a newline after each line, including the last, and closes the
	 * reader.
	 */
	private static String fromInputStreamToString(final InputStream stream, final String encoding) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, encoding));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append(line + "\n"); //$NON-NLS-1$
		}
		br.close();
		return sb.toString();
	}

	/**
	 * Loads first, while remembering is still false, because loadDefaults returns early once the
	 * flag is set; only then are the settings frozen.
	 */
	public static void remember() throws IOException, SAXException {
		loadDefaults();
		remembering = true;
	}

	/**
	 * Clearing the flag makes the next translate call reread the preferences.
	 */
	public static void forget() {
		remembering = false;
	}

}
