/*
 * Client for the app's JSON server calls. Each public method fills a parameter map, signs it with
 * DataSign, sends an HTTP GET (login sends a POST) and parses the reply. Results land in
 * SharedPreferences, in StatusManager's static fields, or in the stores behind ProductManager,
 * SiteManager, PushSettingManager, MessageManager, CategoryManager and DomainManager. The base
 * address "purl" is read from preferences on every call, and updateInfo can replace it, so later
 * calls follow whatever address the server last returned. login puts a token in
 * StatusManager.temp_token for bindDevice and unbindDevice, while getSiteList, getCategory and
 * setToken need StatusManager.current_product and current_user set first.
 */
package com.talrezo.dailydata.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.talrezo.dailydata.R;
import com.talrezo.dailydata.entity.Category;
import com.talrezo.dailydata.entity.Domain;
import com.talrezo.dailydata.entity.Message;
import com.talrezo.dailydata.entity.Product;
import com.talrezo.dailydata.entity.PushSetting;
import com.talrezo.dailydata.entity.Site;
import com.talrezo.dailydata.entity.User;
import com.talrezo.dailydata.utils.DataLog;
import com.talrezo.dailydata.utils.DataMD5;
import com.talrezo.dailydata.utils.DataNetUtils;
import com.talrezo.dailydata.utils.DataSign;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context used throughout is inherited from BaseManager. Nearly every method reports failure
 * by returning false or null, and only some let an IOException or JSONException reach the caller.
 */
public class NetManager extends BaseManager {
    /**
     * Sent as the "team" value by every signed request, and also as "os" by updateInfo.
     */
    public static final String team = "android";
    public static int AUTO_CHECK = 0;

    public static int MANUAL_CHECK = 1;

    /**
     * A single WebView shared by all setToken calls. It is built when the class is first loaded,
     * so Director's application context must already exist by then.
     */
    static WebView webView = new WebView(Director.getApplicationContext());

    private boolean needUpdateProduct = true; // if need update

    /**
     * update configuration information
     */
    public boolean updateInfo(Activity activity) throws IOException {
        // Refreshes the server configuration. It starts from the stored purl and serial, falling
        // back to the values built into the app's resources. The reply can change three things:
        // StatusManager.needUpdateRes, the stored purl and the cached logo. It returns false when
        // signing fails, the reply is empty, or the JSON is malformed. Otherwise it returns true,
        // whatever statusCode says.
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        String serial = PreferenceManager.readSharedPreferences("serial",
                context.getString(R.string.conf_serial));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "updateInfo");
        params.put("version", context.getString(R.string.conf_trans_version));
        params.put("serial", serial);
        // The TelephonyManager lookup is the fallback argument, so it runs on every call even when
        // a stored device_id exists. On Android it needs the phone-state permission. The same
        // expression is repeated in most methods below.
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id", ((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("resolution", DataNetUtils.getResolution(activity));
        params.put("os", team);
        params.put("team", team);
        // The current time in milliseconds is part of the signed parameters, so two otherwise
        // identical requests get different signatures.
        params.put("t", "" + new Date().getTime());
        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        // A null signature stops the method before any network traffic.
        if (sig == null) {
            DataLog.error("updateInfo signature error");
            return false;
        }
        // The query string is taken from DataSign.getHttpRequestStr() right after
        // generateSignature, as in every signed method here. The signature is then appended as the
        // last parameter. getSymbol supplies the separator placed between purl and the query.
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("updateInfo request: " + httpRequestStr);
        jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        DataLog.debug("updateInfo response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("updateInfo error");
            return false;
        }

        // A leading U+FEFF byte order mark would make JSONObject reject the reply, so it is
        // dropped first. Every method repeats this step.
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }

        try {
            JSONObject jOb = new JSONObject(jsonData);
            if (jOb.has("statusCode")) {
                String statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }

            if (jOb.has("serial")) {
                int tempSerial = jOb.getInt("serial");
                // A stored serial of null, or the text "null", is treated as 0.
                if (serial == null || serial.equals("null")) {// default res
                    serial = "0";
                }
                // Worked example: stored "0" and a server serial of 5 give needUpdateRes true, and
                // 5 is then saved. A second call sees 5 against 5 and sets it false. A stored
                // serial that is not a number makes Integer.parseInt throw NumberFormatException,
                // which escapes the JSONException handler to the caller.
                if (tempSerial == Integer.parseInt(serial)) {
                    StatusManager.needUpdateRes = false;
                } else {// need update
                    StatusManager.needUpdateRes = true;
                }
                // The server's serial is written back even when it matches, so the next call
                // compares against the latest value.
                PreferenceManager.writeSharedPreferences("serial",""+tempSerial);
                DataLog.debug("serial is " + tempSerial);
                DataLog.debug("oldSerial is " + serial);

            }

            if (jOb.has("data")) {
                JSONObject data = jOb.getJSONObject("data");
                String tempPurl = null;
                if (data != null) {
                    // Both "purl" and "slogo" are required once "data" is present. A missing key
                    // throws JSONException and the method returns false before anything is saved.
                    tempPurl = data.getString("purl");
                    // When getHttp is false, the value is treated as a path relative to the
                    // current purl and joined onto it.
                    if (!DataNetUtils.getHttp(tempPurl)) {
                        tempPurl = purl + tempPurl;
                    }
                    DataLog.debug("purl " + tempPurl);

                    String tempSlogo = data.getString("slogo");
                    if (!DataNetUtils.getHttp(tempSlogo)) {
                        tempSlogo = purl + tempSlogo;
                    }
                    DataLog.debug("slogo " + tempSlogo);

                    // Empty values never overwrite the stored purl or logo address. Note that
                    // tempPurl may already carry the old purl as a prefix from the join above.
                    if (tempPurl.length() != 0) {
                        PreferenceManager.writeSharedPreferences("purl", tempPurl);
                    }

                    if (tempSlogo.length() != 0) {
                        PreferenceManager.writeSharedPreferences("slogo_url", tempSlogo);
                        // A failed download leaves slogo_path at its earlier value. An IOException
                        // from downloadImage propagates to the caller, even though purl and
                        // slogo_url have already been saved.
                        File imagePath = downloadImage(tempSlogo);
                        if (imagePath != null) {
                            PreferenceManager.writeSharedPreferences("slogo_path", imagePath.getPath());
                        }
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * get product list
     */
    public boolean getProductList() throws IOException {
        // Replaces the local product table with the server's list. The request always sends serial
        // "0" rather than the stored serial. It returns false on signing failure, an empty reply
        // or malformed JSON.
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "getProductList");
        params.put("version", context.getString(R.string.conf_trans_version));
        params.put("serial", "0");
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("team", team);
        params.put("t", "" + new Date().getTime());
        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("getProduct signature error");
            return false;
        }
        DataLog.debug("getProductList confUrl: " + context.getString(R.string.conf_purl));
        DataLog.debug("getProductList confUrl: " + purl );

        // Built the same way as in updateInfo, using the purl that updateInfo may have replaced.
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("getProductList request: " + httpRequestStr);
        jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        DataLog.debug("getProductList response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("getProductList server error");
            return false;
        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        ProductManager proManager = null;
        try {
            JSONObject jOb = new JSONObject(jsonData);
            if (jOb.has("statusCode")) {
                String statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }

            // The product reply's serial is only logged. It does not affect StatusManager or the
            // stored serial.
            if (jOb.has("serial")) {
                int tempSerial = jOb.getInt("serial");
                DataLog.debug("pro serial is " + tempSerial);
            }

            if (jOb.has("data")) {

                JSONArray data = jOb.getJSONArray("data");
                if (data == null) {
                    DataLog.debug("getProductList no data");
                    return false;
                } else {

                    // A new ProductManager is opened per call and emptied before the loop, so the
                    // stored products always mirror the last reply that carried "data". A reply
                    // without "data" leaves the table untouched.
                    proManager = new ProductManager();

                    proManager.open();
                    proManager.clearProduct();
                    int count = data.length();

                    for (int i = 0; i < count; i++) {
                        Product temp = new Product();
                        JSONObject son = data.getJSONObject(i);
                        if (son.has("id")) {
                            temp.setProductId(son.getString("id"));
                        }

                        if (son.has("name")) {
                            temp.setTitle(son.getString("name"));
                        }

                        if (son.has("logo")) {
                            String tempImage = son.getString("logo");
                            // Relative logo paths get the current purl prefixed, as in updateInfo.
                            if (!DataNetUtils.getHttp(tempImage)) {
                                tempImage = purl + tempImage;
                            }

                            temp.setLogoUrl(tempImage);

                        }

                        if (son.has("describe")) {
                            temp.setDescribe(son.getString("describe"));

                        }

                        if (son.has("loginFlag")) {
                            // Boolean flags are stored as "y" or "n" strings, for example
                            // loginFlag true becomes "y". A flag that is not a JSON boolean throws
                            // JSONException.
                            temp.setLoginFlag(son.getBoolean("loginFlag") == true ? "y" : "n");

                        }

                        if (son.has("loginUrl")) {
                            temp.setLoginUrl(son.getString("loginUrl"));

                        }

                        if (son.has("siteUrl")) {
                            temp.setSiteUrl(son.getString("siteUrl"));

                        }

                        if (son.has("subFlag")) {
                            temp.setSubFlag(son.getBoolean("subFlag") == true ? "y" : "n");

                        }

                        if (son.has("loginType")) {
                            temp.setLoginType(son.getString("loginType"));

                        }

                        if (son.has("statusFlag")) {
                            temp.setStatusFlag(son.getString("statusFlag"));

                        }

                        // The sort id is the entry's position in the reply, so the server's order
                        // is kept.
                        temp.setSortId(i);

                        // Every product fetched starts with subscription tag 0.
                        temp.setSubscriptionTag(0);

                        proManager.addProduct(temp);
                    }

                    proManager.close();
                }

            }
        } catch (JSONException e) {
             // A malformed entry aborts the loop. Products added before it stay in the table,
             // since nothing here removes them.
             DataLog.error("NetManager:"+e.toString());
            return false;
        } finally{
            // The finally block closes the manager on every path, including when parsing stops
            // midway.
            if(proManager!=null){
                proManager.close();
            }
        }

        return true;
    }


    /**
     * Searches domains and stores the matches in DomainManager. strType decides whether existing
     * entries are kept. It returns false when statusCode is missing or negative, when signing
     * fails, or when the reply is empty or malformed. A statusCode that is not an integer throws
     * NumberFormatException to the caller.
     */
    public boolean getDomainList(String searchDomain, String strType) throws IOException {
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "domainList");
        // The domain is URL-encoded before it is signed, so the signature covers the encoded form.
        // The timestamp is encoded too, which leaves its digits unchanged.
        params.put("domain", URLEncoder.encode(searchDomain, "utf-8"));
        params.put("version", context.getString(R.string.conf_trans_version));
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("team", team);
        params.put("t", URLEncoder.encode(new Date().getTime() + "", "utf-8"));
        params.put("type", strType);

        // For any type other than "other", compared without regard to case, the current domain
        // list is emptied before the request is sent. An empty or failed reply therefore leaves
        // the list empty. With "other", new results are appended to what is already there.
        if(!strType.equalsIgnoreCase("other")){
            DomainManager.getInstance().removeDomains();
        }
        
        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("getDomainList signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("getDomainList request: " + httpRequestStr);
        jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        DataLog.debug("getDomainList response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("getDomainList server error");
            return false;
        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        try {
            JSONObject res = new JSONObject(jsonData);
            if (res.has("statusCode")) {
                String statusCode = res.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
                // Worked example: statusCode "-1" returns false without reading "data", while "0"
                // or "1" continues.
                if (Integer.parseInt(statusCode) < 0) {
                    return false;
                }
            } else {
                return false;
            }

            if (res.has("statusMsg")) {
                String statusMsg = res.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }
            

            if (res.has("data")) {
                JSONObject jObject = res.getJSONObject("data");
                
                // "data" is an object keyed by arbitrary names. Only values that are themselves
                // JSON objects become Domain entries, and any other value is skipped silently.
                for (Iterator iterator = jObject.keys(); iterator.hasNext();) {
                    String key = (String) iterator.next();
                    if(jObject.get(key) instanceof JSONObject){
                        Domain domain = new Domain();
                        
                        JSONObject son = jObject.getJSONObject(key);
                        if (son.has("email")) {
                            domain.setEmail(son.getString("email"));

                        }
                        if (son.has("name")) {
                            domain.setName(son.getString("name"));
                        }
                        if (son.has("registered")) {
                            // The "registered" field fills the registrar property.
                            domain.setRegistrar(son.getString("registered"));

                        }

                        if (son.has("domain_status")) {
                            domain.setStatusFlag(son.getInt("domain_status"));

                        }
    
                        // Each parsed domain is appended through the DomainManager singleton, so
                        // other screens see it without a return value.
                        DomainManager.getInstance().addDomain(domain);
                    }
                    
                }
            }

        } catch (JSONException e) {
             DataLog.error("NetManager:"+e.toString());
            return false;
        }
        return true;
    }


    /**
     * Fetches detail records for one domain into DomainManager.domainDetail. The failure rules for
     * statusCode, signing and empty replies match getDomainList.
     */
    public boolean getDomain(String searchDomain) throws IOException {
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "domain");
        params.put("domain", URLEncoder.encode(searchDomain, "utf-8"));
        params.put("version", context.getString(R.string.conf_trans_version));
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("team", team);
        params.put("t", URLEncoder.encode(new Date().getTime() + "", "utf-8"));

        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("getDomain signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("getDomain request: " + httpRequestStr);
        jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        DataLog.debug("getDomain response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("getDomain server error");
            return false;
        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        try {
            JSONObject res = new JSONObject(jsonData);
            if (res.has("statusCode")) {
                String statusCode = res.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
                if (Integer.parseInt(statusCode) < 0) {
                    return false;
                }
            } else {
                return false;
            }

            if (res.has("statusMsg")) {
                String statusMsg = res.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }

            if (res.has("data")) {
                ArrayList<Domain> domainList = new ArrayList<Domain>();
                // "data" must be an array here, whereas getDomainList expects an object. Any other
                // shape throws JSONException and the method returns false.
                JSONArray jArray = res.getJSONArray("data");
                for (int i = 0, l = jArray.length(); i < l; i++) {

                    JSONObject jObject = jArray.getJSONObject(i);
                    Domain d = new Domain();
                    if (jObject.has("lvalue")) {
                        d.setDLvalue(jObject.getString("lvalue"));
                    }
                    if (jObject.has("lname")) {
                        d.setDLname(jObject.getString("lname"));
                    }
                    if (jObject.has("ltype")) {
                        d.setDLtype(jObject.getString("ltype"));
                    }

                    // The link keeps the caller's unencoded domain rather than the URL-encoded
                    // form that was sent.
                    d.setLink(searchDomain);
                    // Every detail record gets the same fixed status text.
                    d.setDstatus("\u5df2\u6ce8\u518c");
                    domainList.add(d);
                }
                // The whole detail list is replaced at once. A reply without "data" leaves the
                // previous list in place.
                DomainManager.getInstance().domainDetail = domainList;
            }
        } catch (JSONException e) {
             DataLog.error("NetManager:"+e.toString());
            return false;
        }

        return true;
    }


    /**
     * Posts the user's credentials to url and returns the token from the reply, or null. As side
     * effects it sets StatusManager.curent_status and temp_token, and it puts any server message
     * or failure text into the user's error information. It returns null at once for a null user
     * or an empty url.
     */
    public String login(String url, User user, Product currPro) throws IOException {

        if (user == null) {
            return null;
        }
        // Clearing the error text first means a message left on the user always comes from this
        // attempt.
        user.setErrorInfomation("");
        if (url == null || url.length() == 0) {
            DataLog.error("login url null");
            return null;
        }
        String token = null; 
        DataLog.debug("login request url " + url);
        DataLog.debug("username " + user.getUsername());
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("username", user.getUsername()));
        // The password field carries whatever getMd5password returns. The "t" field here is the
        // literal "login", not a timestamp, and this form is posted without a signature.
        nameValuePairs.add(new BasicNameValuePair("password", user.getMd5password()));
        nameValuePairs.add(new BasicNameValuePair("compname", user.getExtra()));
        nameValuePairs.add(new BasicNameValuePair("t", "login"));
        // The product id comes from StatusManager.current_product, not from currPro, so
        // current_product must be set before calling.
        nameValuePairs.add(new BasicNameValuePair("productId", StatusManager.current_product.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId())));
        
        String res = DataNetUtils.getJsonDataFromServerByPost(url, nameValuePairs);
        DataLog.debug("login response: " + res);
        if (res == null || res.length() == 0) {
            DataLog.error("login error");
            user.setErrorInfomation(Director.getApplicationContext().getString(R.string.login_warning_error_message));
            return null;
        }
        if (res.startsWith("\uFEFF")) {
            res = res.substring(1);
        }
        try {
            JSONObject jOb = new JSONObject(res);
            if (jOb.has("statusCode")) {
                String tempCode = jOb.getString("statusCode");
                // Codes 5060 and 5061 set STATUS_OLD_USER, and any other code sets STATUS_DEFAULT.
                // A reply without statusCode leaves curent_status as it was.
                if(tempCode.equals("5060") || tempCode.equals("5061")){
                    StatusManager.curent_status = StatusManager.STATUS_OLD_USER;
                } else {
                    StatusManager.curent_status = StatusManager.STATUS_DEFAULT;
                }
                DataLog.info("statusCode is " + tempCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
                // statusMsg is copied into the error text whenever present, even on a successful
                // login.
                user.setErrorInfomation(statusMsg);
            }

            if (jOb.has("serial")) {
                int serial = jOb.getInt("serial");
                DataLog.debug("serial is " + serial);

            }

            if (jOb.has("data")) {
                JSONObject data = jOb.getJSONObject("data");
                if (data != null) {
                    if (data.has("token")) {
                        token = data.getString("token");
                        // The token is also kept in StatusManager.temp_token, which bindDevice and
                        // unbindDevice send as "sid".
                        StatusManager.temp_token = token;
                    }
                    if (data.has("siteName")) {
                        String sitename = data.getString("siteName");
                        user.setSiteName(sitename);
                    }
                    DataLog.debug("token received: " + (token != null));
                }
            }
        } catch (JSONException e) {
            // On malformed JSON the generic login warning replaces any message. The method still
            // returns a token if one was read before the failure.
            user.setErrorInfomation(Director.getApplicationContext().getString(R.string.login_warning_error_message));
            e.printStackTrace();
        }
        return token;
    }


    public boolean getSiteList(Product currPro) throws IOException {
        // Unlike the purl calls, this request goes to the current product's site url without a
        // signature. Its values are concatenated without URL encoding.
        // StatusManager.current_product and current_user must both be set, and currPro must be
        // non-null for the product id set later.
        String httpRequestStr = StatusManager.current_product.getSiteUrl() + DataNetUtils.getSymbol(StatusManager.current_product.getSiteUrl()) + "a=getSubList&version="
                + context.getString(R.string.conf_trans_version)
                +"&serial=" + PreferenceManager.readSharedPreferences("serial", context.getString(R.string.conf_serial)) 
                +"&deviceId="+ PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId())
                +"&token="+ StatusManager.current_user.getToken();
        String jsonData = null;
        DataLog.debug("getSiteList request: " + httpRequestStr);
        jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        

        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("getSiteList server error");
            return false;
        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        DataLog.debug("getSiteList response: " + jsonData);
        SiteManager siteManager = null;
         
        try {
            JSONObject jOb = new JSONObject(jsonData);
            if (jOb.has("statusCode")) {
                String statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }

            if (jOb.has("serial")) {
                int tempSerial = jOb.getInt("serial");
                DataLog.debug("serial is " + tempSerial);
            }

            if (jOb.has("data")) {
                JSONArray data = jOb.getJSONArray("data");
                if (data == null) {
                    DataLog.debug("getSiteList no data ");
                    StatusManager.curent_status = StatusManager.STATUS_NO_SITE;
                    return false;
                }
                siteManager = new SiteManager();
                siteManager.open();
                

                // All stored sites are cleared before inserting, so the table reflects only this
                // reply.
                siteManager.clearSite();

                int count = data.length();

                for (int i = 0; i < count; i++) {
                    Site temp = new Site();

                    JSONObject son = data.getJSONObject(i);
                    if (son.has("appkey")) {
                        temp.setAppkey(son.getString("appkey"));

                    }
                    if (son.has("name")) {
                        temp.setTitle(son.getString("name"));

                    }

                    if (son.has("pushFlag")) {
                        temp.setPushFlag(son.getBoolean("pushFlag") == true ? 1 : 0);

                    }
                    // status: 2 frozen, 0 counting, 1 not counting, 3 unknown
                    if (son.has("is_freeze")) {
                        // Worked example: is_freeze 1 gives status 2 (frozen). Otherwise, is_stat
                        // 5 gives 0, and is_stat 0 gives 1. An entry with is_freeze 0 and no
                        // is_stat gives 3. Without is_freeze at all, setStatus is never called. A
                        // JSON error on any entry aborts the loop and leaves the sites added so
                        // far.
                        if (son.getLong("is_freeze") == 1) {
                            temp.setStatus(2);

                        } else {
                            if (son.has("is_stat")) {
                                if (son.getLong("is_stat") > 0) {
                                    temp.setStatus(0);

                                } else {
                                    temp.setStatus(1);

                                }

                            } else {
                                temp.setStatus(3);
                            }

                        }

                    }

                    // The "y_" fields fill the pv, uv and ip figures. Note that ip is read as a
                    // string while pv and uv are read as integers.
                    if (son.has("y_pv")) {
                        temp.setPv(son.getInt("y_pv"));

                    }
                    if (son.has("y_uv")) {
                        temp.setUv(son.getInt("y_uv"));

                    }
                    if (son.has("y_ip")) {
                        temp.setIp(son.getString("y_ip"));

                    }

                    // Each site is tagged with currPro's id, not the one in
                    // StatusManager.current_product.
                    temp.setProductId(currPro.getProductId());

                    siteManager.addSite(temp);

                }

                siteManager.close();

            }
        } catch (JSONException e) {
             DataLog.error("NetManager:"+e.toString());
            return false;
        } finally{
            // Closes the SiteManager on every path, including after a JSONException.
            if(siteManager!=null){
                siteManager.close();
            }
        }
        return true;
    }


    /**
     * Downloads the push topics and replaces the stored push settings with them. A network
     * IOException is caught here and turned into false, so the method throws nothing.
     */
    public boolean getPushList() {
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "getPushConfig");
        params.put("version", context.getString(R.string.conf_trans_version));
        // Two different ids are sent: "device_id" is the push id from
        // PreferenceManager.getAgooDeviceId(), and "deviceId" is the phone's id.
        params.put("device_id", PreferenceManager.getAgooDeviceId());
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("team", team);
        params.put("t", "" + new Date().getTime());

        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("getPushConfig signature error");
            return false;
        }
        PushSettingManager pushSettingManager = null;
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("getPushConfig request: " + httpRequestStr);
        try {
            jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        } catch (IOException e) {
            jsonData = null;
            e.printStackTrace();
        }
        DataLog.debug("getPushList response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("getPushList server error");
            return false;
        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        DataLog.debug("getPushList response: " + jsonData);
        try {
            JSONObject jOb = new JSONObject(jsonData);
            if (jOb.has("statusCode")) {
                String statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }
            if (jOb.has("config")) {
                // The list lives under "config", not "data". A reply without "config" returns true
                // and leaves the stored settings untouched.
                JSONArray data = jOb.getJSONArray("config");
                if (data == null) {
                    DataLog.debug("getPushList no data ");
                    return false;
                }
                pushSettingManager = new PushSettingManager();
                pushSettingManager.open();
                

                // The settings table is emptied before insertion, so topics no longer returned by
                // the server disappear.
                pushSettingManager.clearPushSetting();

                int count = data.length();

                for (int i = 0; i < count; i++) {
                    PushSetting temp = new PushSetting();

                    JSONObject son = data.getJSONObject(i);
                    if (son.has("id")) {
                        temp.setPushId(son.getString("id"));

                    }
                    if (son.has("name")) {
                        temp.setTitle(son.getString("name"));

                    }

                    if (son.has("desc")) {
                        // The literal text "null" in desc is stored as an empty string.
                        if ("null".equals(son.getString("desc"))) {
                            temp.setDesc("");
                        } else {
                            temp.setDesc(son.getString("desc"));
                        }
                    }
                    if (son.has("open")) {
                        // The open flag is stored as text, for example 1 becomes "1".
                        // syncPushSetting parses it back to a number.
                        temp.setOpenFlag(son.getInt("open") + "");

                    }

                    pushSettingManager.addPush(temp);

                }

                pushSettingManager.close();
            }
        } catch (JSONException e) {
             DataLog.error("NetManager:"+e.toString());
            return false;
        } finally{
            if(pushSettingManager!=null){
                pushSettingManager.close();
            }
        }


        return true;
    }


    /**
     * Fetches notices newer than lastTime and appends them to the local messages. It also advances
     * the stored "message_lasttime". A JSONException while building the request escapes to the
     * caller, while network and reply errors return false.
     */
    public boolean getNoticeList(final String lastTime) throws JSONException {
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "getNotice");
        params.put("version", context.getString(R.string.conf_trans_version));
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("team", team);
        params.put("t", "" + new Date().getTime());
        // The condition goes out as one JSON string under "cond", carrying the last time and the
        // push device id.
        JSONObject conStatus = new JSONObject();
        conStatus.put("time", lastTime);
        conStatus.put("device_id", PreferenceManager.getAgooDeviceId());
        params.put("cond", conStatus.toString());
        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("getNoticeList signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("getNoticeList request: " + httpRequestStr);
        try {
            jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        } catch (IOException e) {
            jsonData = null;
            e.printStackTrace();
        }
        DataLog.debug("getNoticeList response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("getNoticeList server error");
            return false;
        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        MessageManager messageManager = null;
        try {
            JSONObject jOb = new JSONObject(jsonData);
            if (jOb.has("statusCode")) {
                String statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }
            if (jOb.has("list")) {
                JSONArray data = jOb.getJSONArray("list");
                if (data == null) {
                    DataLog.debug("getPushList no data ");
                    return false;
                }
                // The shared MessageManager is not cleared, so each call adds to the messages
                // already stored.
                messageManager = MessageManager.getInstance();
                messageManager.open();

                int count = data.length();

                for (int i = 0; i < count; i++) {
                    Message temp = new Message();

                    JSONObject son = data.getJSONObject(i);
                    if(son.has("time")){
                        // skip messages older than the last received one
                        if(lastTime.compareTo(son.getString("time"))>0){
                            DataLog.debug(lastTime+"==" + son.getString("time"));
                            continue;
                        }else{
                            // Only the first entry in the list can update message_lasttime, and
                            // only when that entry was not skipped.
                            if(i==0 && son.has("time")){
                                PreferenceManager.writeSharedPreferences("message_lasttime", son.getString("time"));
                            }
                        }
                    }
                    if (son.has("title")) {
                        temp.setTitle(son.getString("title"));

                    }
                    if (son.has("text")) {
                        temp.setContent(son.getString("text"));

                    }
                    if (son.has("link")) {
                        temp.setLink(son.getString("link"));

                    }
                    if (son.has("time")) {
                        temp.setMsgTime(son.getString("time"));

                    }

                    // Entries without a "time" field skip the filter and are always stored.
                    messageManager.addMessage(temp);

                }

                messageManager.close();
            }
        } catch (JSONException e) {
             DataLog.error("NetManager:"+e.toString());
            return false;
        } finally{
            if(messageManager!=null){
                messageManager.close();
            }
        }
        return true;
    }

    /**
     * Uploads the locally stored on/off choice of every push topic and returns true only when the
     * server answers statusCode "1". A JSONException while building the request escapes to the
     * caller, while network and reply errors return false.
     */
    public boolean syncPushSetting() throws JSONException {
        JSONObject conStatus = new JSONObject();
        PushSettingManager pushSettingManager = new PushSettingManager();
        ArrayList<PushSetting> pushSettingList = pushSettingManager.getPushSetting();
        for (int i = 0; i < pushSettingList.size(); i++) {
            PushSetting tempPush = pushSettingList.get(i);
            int code = 0;
            try {
                // An open flag that is not a number, or is null, is sent as 0. For example, flags
                // "1" and "x" give {id1:1, id2:0}.
                code = Integer.parseInt(tempPush.getOpenFlag());
            } catch (Exception e) {
                // keep 0 when the flag is not a number
            }
            // Settings that share a push id collapse into one key, and the later one wins.
            conStatus.put(tempPush.getPushId(), code);
        }
        String orignalJsonStr = conStatus.toString();
        if (orignalJsonStr.startsWith("\uFEFF")) {
            orignalJsonStr = orignalJsonStr.substring(1);
        }
        DataLog.info(orignalJsonStr);
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "setPushConfig");
        params.put("version", context.getString(R.string.conf_trans_version));
        params.put("device_id", PreferenceManager.getAgooDeviceId());
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("team", team);
        params.put("t", "" + new Date().getTime());
        // The config JSON is part of the signed parameters, so the signature covers the exact text
        // sent.
        params.put("config", orignalJsonStr);
        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("syncPushSetting signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("syncPushSetting request: " + httpRequestStr);
        try {
            jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        } catch (IOException e) {
            jsonData = null;
            e.printStackTrace();
        }
        DataLog.debug("syncPushSetting response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("syncPushSetting server error");
            return false;
        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        DataLog.debug("syncPushSetting response: " + jsonData);
        try {
            JSONObject jOb = new JSONObject(jsonData);
            String statusCode = null;
            if (jOb.has("statusCode")) {
                statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }
            // Success requires the exact string "1". A missing statusCode counts as failure.
            if (statusCode != null && statusCode.equals("1")) {
                DataLog.info("Sync push setting sucess");
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
             DataLog.error("NetManager:"+e.toString());
            return false;
        }
    }


    /**
     * Opens the product's setToken page in the shared WebView so the site receives the current
     * user's token. A null product falls back to StatusManager.current_product, and current_user
     * must be set.
     */
    public static void setToken(Product productInfo) {
        if (productInfo == null) {

            productInfo = StatusManager.current_product;
        }

        // The token is concatenated without URL encoding or a signature.
        String url = productInfo.getSiteUrl() + DataNetUtils.getSymbol(productInfo.getSiteUrl()) + "a=setToken&token=" + StatusManager.current_user.getToken();
        DataLog.debug("setToken request: " + url);
        webView.getSettings().setJavaScriptEnabled(true);
        // loadUrl returns at once and the page loads asynchronously. Nothing from the page is read
        // back, so the caller cannot tell whether it succeeded.
        webView.loadUrl(url);
    }

    /**
     * Fetches the category list of one site from the current product's site url and replaces the
     * stored categories. The request is unsigned and built like getSiteList's, with siteId
     * appended as is. StatusManager.current_product and current_user must be set.
     */
    public boolean getCategory(String siteId) throws IOException {

        String httpRequestStr = StatusManager.current_product.getSiteUrl() + DataNetUtils.getSymbol(StatusManager.current_product.getSiteUrl()) + "a=getCategory&version="
                        + context.getString(R.string.conf_trans_version) 
                        +"&serial=" + PreferenceManager.readSharedPreferences("serial", context.getString(R.string.conf_serial)) 
                        +"&deviceId="+ PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()) + "&token="
                        + StatusManager.current_user.getToken()+ "&siteid="
                        + siteId ;

        String jsonData = null;

        DataLog.debug("getCategory request: " + httpRequestStr);

        jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);

        DataLog.debug("getCategory  response: " + jsonData);

        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("getCategory server error");
            return false;

        }

        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        DataLog.debug(jsonData);
        CategoryManager manager = null;
        try {
            JSONObject jOb = new JSONObject(jsonData);
            if (jOb.has("statusCode")) {
                String statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }

            if (jOb.has("serial")) {
                int serial = jOb.getInt("serial");
                DataLog.debug("serial is " + serial);
            }
            if(jOb.has("timeoutUrl")){
                String timeoutUrl = jOb.getString("timeoutUrl");
                // Only a non-empty timeoutUrl replaces StatusManager.current_timeout_url. An empty
                // or missing one keeps the previous value.
                if(timeoutUrl!=null&&timeoutUrl.length()!=0){
                    StatusManager.current_timeout_url = timeoutUrl;
                }
                DataLog.debug("timeoutUrl"+timeoutUrl);
            }

            if (jOb.has("data")) {
                JSONArray data = jOb.getJSONArray("data");
                if (data == null) {
                    DataLog.debug("getCategory no data");
                    return false;
                }

                manager = new CategoryManager();
                manager.open();
                

                // The stored categories are cleared before the loop, so they mirror this reply.
                manager.clearCategory();

                int count = data.length();

                for (int i = 0; i < count; i++) {

                    Category temp = new Category();
                    JSONObject son = data.getJSONObject(i);

                    if (son.has("name")) {
                        temp.setName(son.getString("name"));
                    }

                    if (son.has("url")) {
                        temp.setUrl(son.getString("url"));
                    }

                    if (son.has("fresh")) {
                        // "fresh" becomes the category's refresh interval. A non-integer value
                        // throws JSONException and aborts the loop.
                        temp.setFreshInterval(son.getInt("fresh"));
                    }

                    manager.addCategory(temp);

                }

                manager.close();

            }
        } catch (JSONException e) {
             DataLog.error("NetManager:"+e.toString());

            return false;
        } finally{
            if(manager!=null){
                // Closes the CategoryManager on every path.
                manager.close();
            }
        }
        return true;
    }


    /**
     * Sends the user's feedback text together with both device ids. The text is signed as given,
     * without URL encoding here.
     */
    public boolean feedback(String content) throws IOException {
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "feedback");
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("feedbackContent", content);
        params.put("team", team);
        params.put("tb_device_id", PreferenceManager.getAgooDeviceId());
        params.put("t", "" + new Date().getTime());
        
        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        
        DataLog.error("feedback  tb_device_id " + PreferenceManager.getAgooDeviceId());
        
        if (sig == null) {
            DataLog.error("feedback signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("feedback request: " + httpRequestStr);
        jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        DataLog.debug("feedback response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("feedback error");
            return false;
        }

        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }

        try {
            JSONObject jOb = new JSONObject(jsonData);
            if (jOb.has("statusCode")) {
                String tempCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + tempCode);
                // Any statusCode other than "1" means failure, but a reply with no statusCode at
                // all still counts as success.
                if (!tempCode.equals("1")) {
                    return false;
                }
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Asks the server whether a newer build exists. The result is published through
     * StatusManager.current_download_url and current_download_describe; the return value only says
     * whether the request and parsing worked.
     */
    public boolean checkVersion(int manual) throws IOException {
        // The download url is reset first, so a failed or empty check never leaves an earlier url
        // behind.
        StatusManager.current_download_url = null;
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "versionCheck");
        params.put("version", context.getString(R.string.conf_trans_version));
        // The caller's manual value is sent as given.
        params.put("manual", "" + manual);
        params.put("team", team);
        params.put("t", "" + new Date().getTime());
        
        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("checkVersion signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("checkVersion request: " + httpRequestStr);
        jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        DataLog.debug("checkVersion  response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("checkVersion server error");
            return false;
        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        DataLog.debug(jsonData);
        try {
            JSONObject jOb = new JSONObject(jsonData);
            if (jOb.has("statusCode")) {
                String statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }

            if (jOb.has("version")) {
                String version = jOb.getString("version");
                DataLog.debug("version is " + version);
            }
            
            if(jOb.has("downloadUrl")){
                String downloadUrl = jOb.getString("downloadUrl");
                // An empty downloadUrl is stored as null, so callers can test for null alone.
                if(downloadUrl!=null && downloadUrl.length()!=0){
                    StatusManager.current_download_url = downloadUrl;
                }else{
                    StatusManager.current_download_url = null;
                }
                
                DataLog.debug("downloadUrl "+ downloadUrl);
            }
            
            if(jOb.has("describe")){
                String describe = jOb.getString("describe");
                // Unlike the url, describe is not reset at the start. A reply without "describe"
                // keeps the text from an earlier check.
                if(describe!=null&&describe.length()!=0){
                    StatusManager.current_download_describe = describe;
                }else{
                    StatusManager.current_download_describe = null;
                }
                DataLog.debug("describe is " + describe);
            }
            
        } catch (JSONException e) {
             DataLog.error("NetManager:"+e.toString());
            return false;
        }
        return true;
    }
    
    
    /**
     * Registers this device's push id for the user on the server. It returns true only when the
     * server answers statusCode "1", and in that case it also records a "bindDevice" analytics
     * event through MobclickAgent. The user must be non-null, and network, reply and JSON errors
     * all return false.
     */
    public boolean bindDevice(User user){
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "bindDevice");
        params.put("usernick", user.getUsername());
        params.put("group", user.getProductId());
        // A null extra is replaced by a fixed company value before signing.
        params.put("company", user.getExtra() == null ? "cnzz" : user.getExtra());
        // The sid is the token saved by the last login, or the literal "token" when none exists.
        params.put("sid", StatusManager.temp_token == null?"token":StatusManager.temp_token);
        params.put("tb_device_id", PreferenceManager.getAgooDeviceId());
        params.put("os", "android");
        params.put("team", team);
        params.put("t", "" + new Date().getTime());

        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("bindDevice signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("bindDevice request: " + httpRequestStr);
        try {
            jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        DataLog.debug("bindDevice  response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("bindDevice server error");
            return false;

        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        DataLog.debug(jsonData);
        try {
            JSONObject jOb = new JSONObject(jsonData);
            String statusCode = null;
            if (jOb.has("statusCode")) {
                statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }
            
            if(statusCode!=null && statusCode.equals("1")){
                MobclickAgent.onEvent(Director.getApplicationContext(), "bindDevice");
                return true;
            }else{
                return false;
            }
            
        } catch (JSONException e) {
             DataLog.error("bindDevice:"+e.toString());
            return false;
        }
    }
    
    /**
     * Mirror of bindDevice with method "unBindDevice". It sends the same fields, follows the same
     * success rule on statusCode "1", and records an "unbindDevice" analytics event on success.
     */
    public boolean unbindDevice(User user){
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "unBindDevice");
        params.put("usernick", user.getUsername());
        params.put("group", user.getProductId());
        params.put("company", user.getExtra() == null ? "cnzz" : user.getExtra());
        params.put("sid", StatusManager.temp_token == null?"token":StatusManager.temp_token);
        params.put("tb_device_id", PreferenceManager.getAgooDeviceId());
        params.put("os", "android");
        params.put("team", team);
        params.put("t", "" + new Date().getTime());

        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("unbindDevice signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("unbindDevice request: " + httpRequestStr);
        try {
            jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        DataLog.debug("unbindDevice  response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("unbindDevice server error");
            return false;

        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        DataLog.debug(jsonData);
        try {
            JSONObject jOb = new JSONObject(jsonData);
            String statusCode = null;
            if (jOb.has("statusCode")) {
                statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }
            
            if(statusCode!=null && statusCode.equals("1")){
                MobclickAgent.onEvent(Director.getApplicationContext(), "unbindDevice");
                return true;
            }else{
                return false;
            }
            
        } catch (JSONException e) {
             DataLog.error("unbindDevice:"+e.toString());
            return false;
        }
    }
    
    /**
     * Adds a domain to the follow list on the server and returns true only on statusCode "1".
     * userInfo may be null, in which case no usernick is sent. d must be non-null, and network and
     * parse errors return false.
     */
    public boolean followDomain(Domain d,User userInfo){
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "domainFollow");
        if (userInfo != null) {
            params.put("usernick", userInfo.getUsername());
        }
        // The domain and its status and date fields are signed exactly as stored on d, without the
        // URL encoding that unfollowDomain applies.
        params.put("domain", d.getLink());
        params.put("statues", d.getDstatus());
        params.put("create_time", d.getCreated());
        params.put("expired_time", d.getExpires());
        // Following and unfollowing share the "domainFollow" method and differ only in the
        // "action" value.
        params.put("action", "add");
        params.put("version", context.getString(R.string.conf_trans_version));
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("team", team);
        params.put("t", "" + new Date().getTime());

        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("followDomain signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("followDomain request: " + httpRequestStr);
        try {
            jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        DataLog.debug("followDomain  response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("followDomain server error");
            return false;

        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        DataLog.debug(jsonData);
        try {
            JSONObject jOb = new JSONObject(jsonData);
            String statusCode = null;
            if (jOb.has("statusCode")) {
                statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }
            
            if(statusCode!=null && statusCode.equals("1")){
                return true;
            }else{
                return false;
            }
            
        } catch (JSONException e) {
             DataLog.error("followDomain:"+e.toString());
            return false;
        }
    }
    
    /**
     * Removes a domain from the follow list using action "cancel". It returns true only when the
     * server answers statusCode "1".
     */
    public boolean unfollowDomain(String domain){
        String purl = PreferenceManager.readSharedPreferences("purl",
                context.getString(R.string.conf_purl));
        // request parameters
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "domainFollow");
        try {
            // URLEncoder's UnsupportedEncodingException is an IOException, so it is caught here
            // and reported as false.
            params.put("domain", URLEncoder.encode(domain, "utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        params.put("action", "cancel");
        params.put("version", context.getString(R.string.conf_trans_version));
        params.put("deviceId", PreferenceManager.readSharedPreferences("device_id",((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId()));
        params.put("team", team);
        params.put("t", "" + new Date().getTime());

        // get sig
        String sig = DataSign.generateSignature(params, DataSign.getKey());
        if (sig == null) {
            DataLog.error("unfollowDomain signature error");
            return false;
        }
        String httpRequestStr = purl + DataNetUtils.getSymbol(purl) + DataSign.getHttpRequestStr() + "&sig=" + sig;
        String jsonData = null;
        DataLog.debug("unfollowDomain request: " + httpRequestStr);
        try {
            jsonData = DataNetUtils.getJsonDataFromServerByGet(httpRequestStr);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        DataLog.debug("unfollowDomain  response: " + jsonData);
        if (jsonData == null || jsonData.length() == 0) {
            DataLog.error("unfollowDomain server error");
            return false;

        }
        if (jsonData.startsWith("\uFEFF")) {
            jsonData = jsonData.substring(1);
        }
        DataLog.debug(jsonData);
        try {
            JSONObject jOb = new JSONObject(jsonData);
            String statusCode = null;
            if (jOb.has("statusCode")) {
                statusCode = jOb.getString("statusCode");
                DataLog.info("statusCode is " + statusCode);
            }

            if (jOb.has("statusMsg")) {
                String statusMsg = jOb.getString("statusMsg");
                DataLog.info("statusMsg is " + statusMsg);
            }
            
            if(statusCode!=null && statusCode.equals("1")){
                return true;
            }else{
                return false;
            }
            
        } catch (JSONException e) {
             DataLog.error("unfollowDomain:"+e.toString());
            return false;
        }
    }

    /**
     * Returns a cached copy of the image at imageUrl, downloading and saving it as PNG into the
     * app cache directory when no copy exists. It returns null when the download yields no bitmap
     * or the file cannot be opened. An IOException from close reaches the caller.
     */
    private File downloadImage(String imageUrl) throws IOException {

        File cacheDirectory = context.getCacheDir();
        final String cachePath = cacheDirectory.getPath();

        // cache file name: md5 of the url plus its extension
        String fileName = DataMD5.getMD5(imageUrl) + (imageUrl.lastIndexOf(".") > imageUrl.lastIndexOf("/") ? imageUrl.substring(imageUrl.lastIndexOf(".")) : "");

        // The name is the MD5 of the url, plus the url's extension when the last '.' comes after
        // the last '/'. For example, a url ending in /img/logo.png keeps ".png", while one ending
        // in /a.b/logo gets no extension.
        File imageFile = new File(cachePath, fileName);

        // An existing file is returned without checking its contents or age, so a changed image at
        // the same url is never fetched again.
        if (imageFile.exists()) {
            DataLog.debug("file.exists");
            return imageFile;
        } else {

            Bitmap bitmap = DataNetUtils.getImageDataFromServerByGet(imageUrl);

            if(bitmap==null){
                DataLog.debug("bmp == null");
                return null;
                
            }else{
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(imageFile);
                    // The image is always written in PNG format, whatever extension the file name
                    // carries. Android ignores the quality value of 100 for PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (out != null) {
                        // The stream is closed on every path after it was opened, including after
                        // the catch returns null.
                        out.close();
                    }
                }
                return imageFile;
            }
        }

    }


}
