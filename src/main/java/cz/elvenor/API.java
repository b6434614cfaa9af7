/*
 * Wraps a line-based HTTP GET protocol for an account-backed SMS and call service. Most operations
 * build a query URL, fetch it through doGet and getRequest, and get back a STATUS_ constant mapped
 * from the reply's header line; later reply lines are returned raw for each caller to split. A
 * single shared instance from getInstance holds the credentials, the cached source-number list
 * with its default SMS and call senders, and the last UserInfo, and loginReset drops them. sms,
 * call, getInfo, getSources, getReports and addBonusCredit check isLoginSet first and return
 * STATUS_LOGIN, false or null without any network request.
 */
package cz.elvenor;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class API {
	/**
	 * Endpoint script names are appended directly to this base.
	 */
	public final String API_URL = "http://gateway.example/";
	/**
	 * Client-side result codes. doGet maps the server's two-digit reply codes onto these, so the
	 * numeric values need not match the server's codes.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_NETWORK = 1;
	public static final int STATUS_UNKNOWN = 2;
	public static final int STATUS_LOGIN = 3;
	public static final int STATUS_NUMBER = 4;
	public static final int STATUS_LONG = 5;
	public static final int STATUS_CREDIT = 6;
	public static final int STATUS_OTHERCALL = 31;
	public static final int STATUS_CONN_UNALLOW = 32;
	public static final int STATUS_CONN_UNAVAIL = 33;
	public static final int STATUS_NUMBER_FOREIGN = 21;
	public static final int STATUS_NUMBER_MAX = 22;
	public static final int STATUS_ELOGIN = 11;
	public static final int STATUS_CAPTCHA = 12;
	
	/**
	 * The lazily created shared instance that every caller of getInstance receives.
	 */
	private static API api=null;
	
	/**
	 * Replaced on every getInstance call; only addBonusCredit reads it, to reach TelephonyManager.
	 */
	private Context context;
	public String username, password;
	public boolean justRegistered = false;
	/**
	 * Null until getSources succeeds, and null again after loginReset, so the next getSource
	 * fetches the list again.
	 */
	public ArrayList<SourceNumber> sources;
	/**
	 * The first SMS-capable and first call-capable numbers in the last source list, or null when
	 * none qualified.
	 */
	private String default_source_sms;
	private String default_source_call;
	public UserInfo userInfo;
	
	public API() {
		
	}
	
	/**
	 * Not synchronized. The context is overwritten on each call, so the most recent caller's
	 * context is used.
	 */
	public static API getInstance(Context context) {
		if (api==null) api = new API();
		api.context = context;
		return api;
	}
	
	/**
	 * Strips every non-digit and prefixes 420 when 9 or fewer digits remain. "777 123 456" gives
	 * 777123456 and then 420777123456. "+420 777 123 456" is already 12 digits and is kept. An
	 * empty string becomes "420".
	 */
	private String formatNumber(String number) {
		String res = number.replaceAll("[^0-9]", "");
		if (res.length()<=9) res = "420" + res;
		return res;
	}
	
	public void loginReset() {
		userInfo=null;
		sources=null;
		username=null;
		password=null;
	}
	/**
	 * An empty password still counts as set; only the username must be non-empty.
	 */
	public boolean isLoginSet() {
		return (username!=null && password!=null) && username.length()!=0;
	}
	
	/**
	 * Requires sources to be non-null, which getSource ensures. The match is an exact msisdn
	 * string plus the right capability flag.
	 */
	private boolean isSourceValid(String source, boolean sms) {
		for(SourceNumber sn: sources) {
			if (sms && sn.canSMS && sn.msisdn.equals(source)) return true;
			if (!sms && sn.canCall && sn.msisdn.equals(source)) return true;
		}
		return false;
	}
	
	/**
	 * An explicit source is kept only if the list has it with the needed capability. Otherwise the
	 * default for that kind is used, and "" when there is none or the list could not be fetched.
	 */
	public String getSource(String source, boolean sms) {
		// This may run a getSources network request on first use.
		if (sources==null && !getSources()) return "";
		if (source.length()>0 && isSourceValid(source, sms)) return source;
		if (sms)
			return default_source_sms==null ? "" : default_source_sms;
		else
			return default_source_call==null ? "" : default_source_call;
	}
	
	/**
	 * Returns the whole response body, or null on any failure (stack trace printed). A new client
	 * is built per request, so its connection manager is shut down each time.
	 */
	String getRequest(String call_url){
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
	    HttpGet httpget = new HttpGet(call_url);

	    try {
	        HttpResponse response = httpclient.execute(httpget);
	        try {
	        	result = EntityUtils.toString(response.getEntity());
	        }catch(Exception e) {
	        	e.printStackTrace();
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    httpclient.getConnectionManager().shutdown();
	    return result;
	}
	
	/**
	 * status is the mapped code, data1 is the optional third header field, and lines holds every
	 * reply line after the header.
	 */
	private class GetResult {
		int status;
		String data1;
		ArrayList<String> lines;
	}
	
	/**
	 * Example: the body "x;00;abc\nrow1" splits the header into x, 00 and abc, giving STATUS_OK,
	 * data1 "abc" and lines [row1]. The first header field is ignored.
	 */
	public GetResult doGet(String call_url){
	    GetResult gr = new GetResult();
	    // Stays STATUS_NETWORK when there is no body or the header has fewer than two fields, and
	    // lines is then empty.
	    gr.status=STATUS_NETWORK;
	    gr.lines = new ArrayList<String>();
	    String result = getRequest(call_url);
	    if (result!=null) {
		    String[] lines = result.split("\n");
		    if (lines.length>=0) {
			    String[] parts = lines[0].split(";");
			    if (parts.length>=2) {
			    	for(int i=1;i<lines.length;i++)
			    		gr.lines.add(lines[i]);
			    	if (parts.length>2)
			    		gr.data1 = parts[2];
			    	// Set before the code mapping, so unlisted codes read as STATUS_UNKNOWN
			    	// instead of a network failure.
			    	gr.status = STATUS_UNKNOWN;
			    	if (parts[1].equals("00")) {
			    		gr.status=STATUS_OK;
			    	} else if (parts[1].equals("01")) {
			    		gr.status=STATUS_LOGIN;
			    	} else if (parts[1].equals("03")) {
			    		gr.status=STATUS_NUMBER;
			    	} else if (parts[1].equals("05")) {
			    		gr.status=STATUS_LONG;
			    	} else if (parts[1].equals("06")) {
			    		gr.status=STATUS_CREDIT;
			    	} else if (parts[1].equals("11")) {
			    		gr.status=STATUS_OTHERCALL;
			    	} else if (parts[1].equals("12")) {
			    		gr.status=STATUS_CONN_UNALLOW;
			    	} else if (parts[1].equals("13")) {
			    		gr.status=STATUS_CONN_UNAVAIL;
			    	} else if (parts[1].equals("61")) {
			    		gr.status=STATUS_CAPTCHA;
			    	} else if (parts[1].equals("62")) {
			    		gr.status=STATUS_ELOGIN;
			    	} else if (parts[1].equals("66")) {
			    		gr.status=STATUS_NUMBER_FOREIGN;
			    	} else if (parts[1].equals("67")) {
			    		gr.status=STATUS_NUMBER_MAX;
			    	}
			    }
		    }
	    }
	    return gr;
	}
	
	/**
	 * The number is normalised and the text URL-encoded; the result is the mapped reply status.
	 */
	public int sms(String sender, String number, String text, String id) {
		if (!isLoginSet()) return STATUS_LOGIN;
		String n = formatNumber(number);
		String t = URLEncoder.encode(text);
		// An empty resolved sender is still sent as an empty parameter.
		sender = getSource(sender, true);
		String call_url = API_URL + "smsgateway.pl" +
			"?partner=PARTNER_ID&" +
			"login=" + URLEncoder.encode(username) + "&" +
			"password=" + URLEncoder.encode(password) + "&" +
			"number=" + n + "&" +
			"sender=" + sender + "&" +
			"text=" + t + "&" +
			"id=" + id + "&" +
			"encoding=ascii";
		GetResult gr = doGet(call_url);
		return gr.status;
	}
	
	/**
	 * Call-capable source number to normalised destination, with the same login and sender
	 * resolution as sms.
	 */
	public int call(String caller, String number) {
		if (!isLoginSet()) return STATUS_LOGIN;
		String src = getSource(caller, false);
		String dst = formatNumber(number);
		String call_url = API_URL + "call.pl" +
			"?partner=PARTNER_ID&" +
			"login=" + URLEncoder.encode(username) + "&" +
			"password=" + URLEncoder.encode(password) + "&" +
			"src=" + src + "&" +
			"dst=" + dst;
		GetResult gr = doGet(call_url);
		return gr.status;
	}
	
	/**
	 * Returns the third header field on an OK reply, so an OK reply without one also yields null.
	 */
	public String captcha() {
		String call_url = API_URL + "captcha.pl" +
			"?action=generate";
		GetResult gr = doGet(call_url);
		if (gr.status==STATUS_OK)
			return gr.data1;
		else
			return null;
	}
	
	/**
	 * No stored login is needed; every field is URL-encoded. Replies 61 and 62 come back as
	 * STATUS_CAPTCHA and STATUS_ELOGIN.
	 */
	public int registration(String login, String password, String language, String name, String surname, String email, String captcha_id, String captcha_code) {
		String call_url = API_URL + "register.pl" +
			"?login=" + URLEncoder.encode(login) + "&" +
			"password=" + URLEncoder.encode(password) + "&" +
			"language=" + URLEncoder.encode(language) + "&" +
			"name=" + URLEncoder.encode(name) + "&" +
			"surname=" + URLEncoder.encode(surname) + "&" +
			"email=" + URLEncoder.encode(email) + "&" +
			"captchaid=" + URLEncoder.encode(captcha_id) + "&" +
			"captchacode=" + URLEncoder.encode(captcha_code);
		GetResult gr = doGet(call_url);
		return gr.status;
	}
	
	/**
	 * Opens the image directly, with no status header parsing. It returns null on any failure, and
	 * the caller owns and closes the stream.
	 */
	public InputStream getCaptchaStream(String captcha_id) {
		InputStream b = null;
		try {
			b = new URL(API_URL + "captcha.pl?action=image&id=" + captcha_id).openStream();
		} catch(Exception e) { }
		return b;
		
	}
	
	/**
	 * Adds or deletes a number. authNumber receives the reply's third header field, which is null
	 * when absent.
	 */
	public NumbersAdminResponse numbersAdmin(boolean remove, String number) {
		NumbersAdminResponse nar = new NumbersAdminResponse();
		nar.status = STATUS_NETWORK;
		String action = remove ? "deletenumber" : "addnumber";
		String call_url = API_URL + "numbers.pl" +
			"?login=" + URLEncoder.encode(username) + "&" +
			"password=" + URLEncoder.encode(password) + "&" +
			"action=" + action + "&" +
			"number=" + URLEncoder.encode(number);
		GetResult gr = doGet(call_url);
		nar.status = gr.status;
		nar.authNumber = gr.data1;
		return nar;
	}
	
	/**
	 * Returns null on a non-OK reply. Each line with at least three fields becomes a SourceNumber
	 * with only msisdn (first field) and an empty name; capability flags are not set here.
	 */
	public ArrayList<SourceNumber> numbersAdminList() {
		String call_url = API_URL + "numbers.pl" +
			"?login=" + URLEncoder.encode(username) + "&" +
			"password=" + URLEncoder.encode(password) + "&" +
			"action=" + "getnumbers";
		GetResult gr = doGet(call_url);
		if (gr.status!=STATUS_OK) return null;
		
		ArrayList<SourceNumber> list = new ArrayList<SourceNumber>();
		for(String line: gr.lines) {
			String[] parts = line.split(";");
			if (parts.length>=3) {
				SourceNumber sn = new SourceNumber();
				sn.name = "";
				sn.msisdn = parts[0];
				list.add(sn);
			}
		}
		return list;
	}
	
	/**
	 * Reuses the same UserInfo object, so a key missing from the reply keeps its earlier value.
	 * Lines are key=value pairs and unknown keys are skipped; "credit=12.5" gives 12.5f.
	 */
	public UserInfo getInfo() {
		if (userInfo==null) userInfo=new UserInfo();
		
		// The status is stored on the returned object; callers read it there.
		if (!isLoginSet()) {
			userInfo.status=STATUS_LOGIN;
			return userInfo;
		}
		
		String call_url = API_URL + "info.pl" +
			"?login=" + URLEncoder.encode(username) + "&" +
			"password=" + URLEncoder.encode(password) + "&" +
			"info=" + "INFO2";
		GetResult gr = doGet(call_url);
		userInfo.status = gr.status;
		if (userInfo.status!=STATUS_OK) return userInfo;
		
		for(String line: gr.lines) {
			String[] parts = line.split("=");
			if (parts[0].equals("allowed")) {
				userInfo.active = parts.length>1 ? parts[1].equals("1") : false;
			} else if (parts[0].equals("credit")) {
				userInfo.credit = parts.length>1 ? new Float(parts[1]).floatValue() : 0.0f;
			} else if (parts[0].equals("app_reference_bonus")) {
				userInfo.bonus_can = parts.length>1 ? parts[1].equals("1") : false;
			} else if (parts[0].equals("first_name")) {
				userInfo.firstName = parts.length>1 ? parts[1] : "";
			} else if (parts[0].equals("last_name")) {
				userInfo.lastName = parts.length>1 ? parts[1] : "";
			} else if (parts[0].equals("email")) {
				userInfo.email = parts.length>1 ? parts[1] : "";
			}
		}
		
		return userInfo;
	}
	
	/**
	 * The list and defaults are replaced only after an OK reply, and a failed call leaves the
	 * previous ones intact. Fields are msisdn;name;canCall;…;canSMS with the fourth not read, and
	 * "1" means allowed.
	 */
	public boolean getSources() {
		if (!isLoginSet()) return false;
		String call_url = API_URL + "info.pl" +
			"?login=" + URLEncoder.encode(username) + "&" +
			"password=" + URLEncoder.encode(password) + "&" +
			"info=" + "SRCNUM1";
		GetResult gr = doGet(call_url);
		if (gr.status!=STATUS_OK) return false;
		
		sources = new ArrayList<SourceNumber>();
		default_source_sms = null;
		default_source_call = null;
		for(String line: gr.lines) {
			String[] parts = line.split(";");
			if (parts.length>=5) {
				SourceNumber sn = new SourceNumber();
				sn.name = parts[1];
				sn.msisdn = parts[0];
				sn.canCall = parts[2].equals("1");
				sn.canSMS = parts[4].equals("1");
				sources.add(sn);
				// The first capable number in server order becomes the default.
				if (sn.canSMS && default_source_sms==null)
					default_source_sms = sn.msisdn;
				if (sn.canCall && default_source_call==null)
					default_source_call = sn.msisdn;
			}
		}
		return true;
	}
	
	public ArrayList<SMSReport> getReports(Date from) {
		if (!isLoginSet()) return null;
		
		String from_param = null;
		if (from!=null)
			from_param = (from.getYear()+1900) + "-" + (from.getMonth()+1) + "-" + from.getDate() + " " + 
				from.getHours() + ":" + from.getMinutes() + ":" + from.getSeconds();
		
		String call_url = API_URL + "smsreport.pl" +
			"?login=" + URLEncoder.encode(username) + "&" +
			"password=" + URLEncoder.encode(password) +
			(from_param==null ? "" : "&from=" + URLEncoder.encode(from_param));
		GetResult gr = doGet(call_url);
		if (gr.status!=STATUS_OK) return null;
		
		ArrayList<SMSReport> reports = new ArrayList<SMSReport>();
		for(String line: gr.lines) {
			String[] parts = line.split(";");
			// Only lines with five or more fields count; delivered is true when the third field is
			// "5".
			if (parts.length>=5) {
				SMSReport sr = new SMSReport();
				sr.provider_id = parts[1];
				sr.delivered = parts[2].equals("5");
				reports.add(sr);
			}
		}
		return reports;
	}
	
	/**
	 * Public price list, so no login is needed. Lines with fewer than six fields are skipped, and
	 * only rows whose first field is 2 are kept.
	 */
	public ArrayList<CountryPrices> getPrices() {
		String call_url = API_URL + "pricelist.pl" +
			"?type=prices&lang=cs";
		GetResult gr = doGet(call_url);
		if (gr.status!=STATUS_OK) return null;
		
		HashMap<String, CountryPrices> countryMap = new HashMap<String, CountryPrices>();
		ArrayList<CountryPrices> prices = new ArrayList<CountryPrices>();
		for(String line: gr.lines) {
			String[] parts = line.split(";");
			if (parts.length<6) continue;
			int prefix = Integer.valueOf(parts[0]);
			String country = parts[2];
			int ntype = Integer.valueOf(parts[4]);
			double npcm = Double.valueOf(parts[5]);
			if (prefix!=2) continue;
			// One CountryPrices per country name, listed in first-seen order; the map finds an
			// existing entry.
			CountryPrices cp;
			if (countryMap.containsKey(country)) {
				cp = countryMap.get(country);
			} else {
				cp = new CountryPrices();
				prices.add(cp);
				countryMap.put(country, cp);
				cp.country = country;
			}
			// Type 0 sets the fixed-line price and type 1 the mobile price. Other types are
			// ignored, and a later row of the same type overwrites.
			switch(ntype) {
			case 0:
				cp.fixed=npcm;
				break;
			case 1:
				cp.cell=npcm;
				break;
			}
		}
		return prices;
	}
	
	/**
	 * Lowercase hex SHA-1 of the platform-default-charset bytes, or "" if SHA-1 is unavailable.
	 */
	private String sha1(String key) {
		String result = "";
		try{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		    sha1.reset();
		    byte[] buffer = key.getBytes();
		    sha1.update(buffer);
		    byte[] digest = sha1.digest();
		    StringBuffer hexString = new StringBuffer();
		    for (int i = 0; i < digest.length; i++) {
		        // Adding 0x100 and dropping the first character forces two digits: byte 0x0a gives
		        // 266, "10a", then "0a".
		        hexString.append(Integer.toString(( digest[i] & 0xff ) + 0x100, 16).substring(1));
		    }
		    result = hexString.toString();
		    
		} catch (NoSuchAlgorithmException nsae) {
		    // ignore
		}
		return result;
	}
	
	/**
	 * Returns true only on an OK reply. The check value hashes the rotated secret, device id and
	 * username joined by colons.
	 */
	public boolean addBonusCredit() {
		if (!isLoginSet()) return false;
		
		// the shared secret is rotated by five characters before hashing
		String SECRET1 = "YOUR_SECRET";
		// substring(5) needs a secret of at least five characters.
		String SECRET2 = SECRET1.substring(5) + SECRET1.substring(0,5);
		
		// Needs the context stored by getInstance.
		TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		
		String check = sha1(SECRET2 + ":" + deviceId + ":" + username);
		
		String call_url = API_URL + "/bonuscredit.pl" +
			"?login=" + URLEncoder.encode(username) + "&" +
			"password=" + URLEncoder.encode(password) + "&" +
			"phone=" + URLEncoder.encode(deviceId) + "&" +
			"check=" + check;
		GetResult gr = doGet(call_url);
		
		return gr.status==STATUS_OK;
	}
	
	/**
	 * Talks to a separate billing host through getRequest, so the raw body or null is returned
	 * with no status parsing.
	 */
	public String generateVS(int credit) {
		String call_url = "http://www.billing.example/_generate-vs.asp" +
			"?credit-value=" + credit + "&" +
			"username=" + URLEncoder.encode(username);
		return getRequest(call_url);
	}
}
