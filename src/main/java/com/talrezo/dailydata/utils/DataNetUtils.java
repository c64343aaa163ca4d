/*
 * Static helpers for network work: finding which link is up, choosing a URL query separator,
 * reading screen size and MAC address, and converting bitmaps to and from bytes. The HTTP helpers
 * make blocking GET and form POST requests and return the body as a string only on status 200,
 * otherwise null. Helpers that build their own DefaultHttpClient shut it down before returning, so
 * no cookies outlive the call. getJsonDataFromServerCookByPost also copies the response cookies
 * into the static list_cookies and strCookies for later readers. The requests block, so callers
 * must run them off the main thread.
 */
package com.talrezo.dailydata.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class DataNetUtils {

    /**
     * Return codes of getNetworkState; NONE is also the result when no ConnectivityManager is
     * available.
     */
    public static final int NONE = 0;

    public static final int WIFI = 1;

    public static final int MOBILE = 2;

    /**
     * Milliseconds: 20 * 1000 = 20000, a 20-second cap that every request helper applies to
     * connecting and to each socket read.
     */
    public static final int CONN_TIMEOUT = 20 * 1000; //请求超时时间
    public static final int READ_TIMEOUT = 20 * 1000; //数据传输时间

    /**
     * Written only by getJsonDataFromServerCookByPost, each call replacing both; null until that
     * method first reaches its cookie step.
     */
    public static List<Cookie> list_cookies;
    public static String strCookies;

    /**
     * Mobile is checked before Wi-Fi, so with both up the result is MOBILE (2); CONNECTING counts
     * as up, so a link still being set up is reported too.
     */
    public static int getNetworkState(Context context) {
        int netstate = NONE;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {

            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mobileNetworkInfo != null) {
                NetworkInfo.State mobileState = mobileNetworkInfo.getState();

                if (mobileState == NetworkInfo.State.CONNECTED ||
                        mobileState == NetworkInfo.State.CONNECTING) {

                    return MOBILE;
                }
            }
            if (wifiNetworkInfo != null) {
                NetworkInfo.State wifiState = wifiNetworkInfo.getState();
                if (wifiState == NetworkInfo.State.CONNECTED ||
                        wifiState == NetworkInfo.State.CONNECTING) {
                    netstate = WIFI;
                }
            }
        }
        return netstate;
    }

    /**
     * 根据url判断采用?/&来扩展参数
     *
     * @param url
     * @return
     */
    public static String getSymbol(String url) {
        int indexOfparam = url.indexOf('?');
        if (indexOfparam == -1) {
            return "?";
        } else {
            return "&";
        }
    }

    /**
     * 根据url判断是否http请求
     *
     * @param url
     * @return
     */
    public static boolean getHttp(String url) {
        return url.startsWith("http://");
    }

    /**
     * 获取分辨率
     *
     * @param context
     * @return
     */
    public static String getResolution(Activity context) {

        DisplayMetrics dm = new DisplayMetrics();

        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Formatted as width*height in pixels, for example "1080*1920".
        return new StringBuilder(String.valueOf(dm.widthPixels)).append("*").append(dm.heightPixels).toString();

    }

    /**
     * 获取给定的URL的json串
     *
     * @param siteURL
     * @return
     * @throws java.io.IOException
     */
    public static String getJsonDataFromServerByGet(String siteURL) throws IOException {
        String str_rt = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet request = new HttpGet(siteURL);
        /* 请求超时*/
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONN_TIMEOUT);
        /* 读取超时*/
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), READ_TIMEOUT);
        try {
            // An IOException such as a timeout propagates to the caller after finally has shut the
            // client down; only ClientProtocolException is logged and turned into a null result.
            HttpResponse response = httpclient.execute(request);
            // Only exactly 200 yields a body; any other status, other 2xx codes included, is
            // logged and leaves the result null.
            if (response.getStatusLine().getStatusCode() == 200) {
                str_rt = EntityUtils.toString(response.getEntity());
            } else {
                DataLog.debug("http error" + response.getStatusLine().getStatusCode());
            }

        } catch (ClientProtocolException e) {
            DataLog.debug(e.toString());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }


        return str_rt;

    }

    /**
     * The cookie gets only a name and value, with no domain or path set here, and goes into the
     * given client's cookie store.
     */
    public static void setCookie(DefaultHttpClient httpClient, String cookiename, String cookievalue) {
        // 新建一个Cookie
        BasicClientCookie cookie = new BasicClientCookie(cookiename, cookievalue);

        CookieStore cs = httpClient.getCookieStore();
        cs.addCookie(cookie);

    }

    //读取httpclient中的cookie并拼成字符串
    public static String readCookieString(DefaultHttpClient httpClient) {
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        StringBuffer tmpCookieStr = new StringBuffer();
        if (!cookies.isEmpty()) {
            for (int i = 0; i < cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                tmpCookieStr.append(cookie.getName()).append("=")
                        .append(cookie.getValue()).append("; ");
	          tmpCookieStr.append("Domain=");
	          tmpCookieStr.append(cookie.getDomain());
	          tmpCookieStr.append(";");
	          tmpCookieStr.append("Path=");
	          tmpCookieStr.append(cookie.getPath());
	          tmpCookieStr.append(";");

            }
        }

        return tmpCookieStr.toString() ;
    }


    /**
     * Uses the caller's client and never shuts it down, so the caller owns it and its cookie store
     * carries cookies across calls; the timeouts are written into that client's params and stay
     * set afterwards.
     */
    public static String getJsonDataFromServerByPost(DefaultHttpClient httpClient, String siteURL, List<NameValuePair> postParams) throws IOException {
        String str_rt = null;
        HttpPost requestPost = new HttpPost(siteURL);
        /* 请求超时*/
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONN_TIMEOUT);
        /* 读取超时*/
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), READ_TIMEOUT);

        try {
            // UrlEncodedFormEntity sends spaces as '+', unlike the two other POST helpers, which
            // send them as %20.
            requestPost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

            HttpResponse response = httpClient.execute(requestPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                str_rt = EntityUtils.toString(response.getEntity());
            } else {
                DataLog.error("http error" + response.getStatusLine().getStatusCode());
            }

        } catch (ClientProtocolException e) {
            DataLog.error(e.toString());
        }


        return str_rt;

    }

    /**
     *  http请求
     *
     * @param siteURL http://www.talrezo.com
     * @param postParams
     * @return
     * @throws IOException
     */
    public static String getJsonDataFromServerByPost(String siteURL, List<NameValuePair> postParams) throws IOException {
        String str_rt = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        /* 请求超时*/
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONN_TIMEOUT);
        /* 读取超时*/
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), READ_TIMEOUT);
	    HttpPost requestPost = new HttpPost(siteURL);
        try {
            // URLEncodedUtils.format writes spaces as '+', which is then rewritten to %20, so a="x
            // y" is sent as "a=x%20y"; a literal '+' in a value was already escaped as %2B and is
            // untouched.
            String postMessage = URLEncodedUtils.format(postParams, "UTF-8").replace("+","%20") ;
            DataLog.debug("-----"+postMessage);
            StringEntity entity = new StringEntity(postMessage,"UTF-8");
	        // StringEntity carries a plain-text content type by default, so the form type is set
	        // explicitly for the server to parse the body as form fields.
	        entity.setContentType("application/x-www-form-urlencoded");
	        requestPost.setEntity( entity);

            HttpResponse response = httpclient.execute(requestPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                str_rt = EntityUtils.toString(response.getEntity());
            } else {
                DataLog.error("http error" + response.getStatusLine().getStatusCode());
            }

            httpclient.getCookieStore().getCookies();


        } catch (ClientProtocolException e) {
            DataLog.error(e.toString());
        } finally {
            // The client is local and shut down here, so this overload keeps no session between
            // calls.
            httpclient.getConnectionManager().shutdown();
        }


        return str_rt;

    }

    /**
     * 获取给定的URL图片的Bitmap
     *
     * @param siteURL
     * @return Bitmap
     * @throws java.io.IOException
     */
    public static Bitmap getImageDataFromServerByGet(String siteURL) throws IOException {

        Bitmap img = null;
        HttpURLConnection httpconn = null;
        try {
            URL url = new URL(siteURL);
            // 获取连接
            httpconn = (HttpURLConnection) url.openConnection();
            // 使用GET方法获取
            httpconn.setConnectTimeout(CONN_TIMEOUT);
            httpconn.setReadTimeout(READ_TIMEOUT);
            // An error status (4xx or 5xx) makes getInputStream throw an IOException that reaches
            // the caller; a body that is not an image decodes to null.
            InputStream is = httpconn.getInputStream();
            img = BitmapFactory.decodeStream(is);
        } catch (ClientProtocolException e) {
            DataLog.debug(e.toString());
        } finally {
            if (httpconn != null) {
                // Disconnect runs on every path, so the connection is released even when reading
                // or decoding fails.
                httpconn.disconnect();
            }
        }
        return img;
    }

	 /**
	  * Sends the same request as the POST overload above, with spaces as %20, then publishes the
	  * client's cookies to list_cookies and strCookies before shutting the client down. The cookie
	  * step runs whatever the status was, while an exception thrown before it leaves both statics
	  * at their previous values.
	  */
	 public static String getJsonDataFromServerCookByPost(String siteURL, List<NameValuePair> postParams) throws IOException
	    {
	        String str_rt = null;
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        /* 请求超时*/
	        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONN_TIMEOUT);
	        /* 读取超时*/
	        HttpConnectionParams.setSoTimeout(httpclient.getParams(), READ_TIMEOUT);
		    HttpPost requestPost = new HttpPost(siteURL);
	        try {
	        	String postMessage = URLEncodedUtils.format(postParams, "UTF-8").replace("+","%20") ;
	        	DataLog.debug("-----"+postMessage);
	        	StringEntity entity=new StringEntity(postMessage,"UTF-8");
	        	entity.setContentType("application/x-www-form-urlencoded");
	        	requestPost.setEntity( entity);

	            HttpResponse response = httpclient.execute(requestPost);
	            if(response.getStatusLine().getStatusCode() == 200){
	                str_rt = EntityUtils.toString(response.getEntity());
	            }
	            else{
	                DataLog.error("http error" + response.getStatusLine().getStatusCode());
	            }

	            List<Cookie> cookies = httpclient.getCookieStore().getCookies();
                list_cookies = cookies;


                StringBuffer sb = new StringBuffer();

                for(int i = 0; i<cookies.size();i++){

                    Cookie cookie = cookies.get(i);
                    String name =cookie.getName();
                    String value =cookie.getValue();

                    // Cookies with a null name or value are left out of strCookies but are still
                    // logged and still in list_cookies; two cookies sid=1 and lang=en give
                    // "sid=1;lang=en;".
                    if(name!=null && value!=null){

                        sb.append(name+"=");
                        sb.append(value+";");
                    }

                    DataLog.debug("cookie"+name+" => "+value);
                }

                DataLog.debug("cookies.size() "+cookies.size());
                strCookies = sb.toString();
                DataLog.debug(strCookies);
	        }

	        catch (ClientProtocolException e) {
	            DataLog.error(e.toString());
	        } finally {
	            httpclient.getConnectionManager().shutdown();
	        }


	        return str_rt;

	    }






    /**
     * 获取本地mac地址
     */

    public static String getLocalMacAddress(Context ctx) {
        // Reads the Wi-Fi service from the given context and returns whatever address WifiInfo
        // reports for the current connection.
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    public static Bitmap getBitmapFromIO(byte[] bytes) {
        // Null gives null; bytes that are not a decodable image also give null from
        // decodeByteArray.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] getIOFromBitmap(Bitmap favicon) {
        if (favicon == null) {
            DataLog.info("favicon is null");
            return null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect; the result is the full PNG
            // encoding.
            favicon.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        }
    }
}
