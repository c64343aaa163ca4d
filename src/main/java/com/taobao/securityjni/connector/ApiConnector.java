/*
 * Sends one HTTP GET or form-encoded POST and turns every outcome into a ConnectorResponse instead
 * of throwing. Callers set the target through the constructors or setters, then call connector().
 * That call resolves the URL, falling back to the helper's getApiUrl, and builds the request
 * through getRequest and generatePostBody. It then runs the request on a fresh client and reads
 * the body. The method, URL and post map are instance state kept across calls, so set them before
 * connector(); a helper, when present, also turns the body text into the result through syncPaser.
 */
package com.taobao.securityjni.connector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ApiConnector {
    public static final String POST = "POST";
    public static final String GET = "GET";
    public static final String UNKNOWNHOST = "UNKNOWNHOST";
    
    /**
     * Connect and read timeouts in milliseconds, applied to each new client built in connector().
     */
    private final int ConnectTimeout = 5000;
    private final int SocketTimeout = 5000;
    /**
     * Defaults to GET; getRequest also treats any value other than GET or POST as GET.
     */
    private String METHOD = GET;

    /**
     * Never null: it is created here and setPostBody only clears and refills it, so the null
     * checks in getRequest always pass.
     */
    private HashMap<String, String> postParams = new HashMap<String, String>();
    private String url;
    
    private ConnectorHelper help;

    
    public ApiConnector() {
        
    }
    
    public ApiConnector(String url) {
        this.url = url;
    }

    public ApiConnector(String url, ConnectorHelper help) {
        this.url = url;
        this.help = help;
    }
    
    public void setHelper(ConnectorHelper help) {
        this.help = help;
    }
    
    public void setMethod(String method) {
        METHOD = method;
    }
    
    /**
     * Copies the given entries over the current ones; later changes to the caller's map are not
     * seen, while the map returned by getPostBody is the live internal one.
     */
    public void setPostBody(HashMap<String, String> params) {
        postParams.clear();
        postParams.putAll(params);
    }
    
    public HashMap<String, String> getPostBody() {
        return postParams;
    }

    private HttpRequestBase getRequest() throws UnsupportedEncodingException{
        HttpRequestBase result = null;
        if (METHOD.equals(GET)) {
            result = new HttpGet(url);
        } else if (METHOD.equals(POST)) {
            result = new HttpPost(url);

            if (postParams != null) {
                List<NameValuePair> postBody = generatePostBody(postParams);
                // Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8, e.g.
                // the single entry b="x y" becomes b=x+y.
                HttpEntity entity = new UrlEncodedFormEntity(postBody, "UTF-8");
                ((HttpPost) result).setEntity(entity);
            }

        } else {
            result = new HttpGet(url);
        }
        
        return result;

    }

    /**
     * Turns each map entry into a name/value pair in the map's iteration order; an empty map gives
     * an empty list and only a null map gives null.
     */
    private List<NameValuePair> generatePostBody(
            HashMap<String, String> postParams) {
        List<NameValuePair> Post = null;
        if (postParams != null) {
            Object[] Params = postParams.entrySet().toArray();
            if (Params != null) {
                Post = new ArrayList<NameValuePair>();

                for (int i = 0; i < Params.length; i++) {
                    Post.add(new BasicNameValuePair(
                            ((Map.Entry<String, String>) (Params[i])).getKey(),
                            ((Map.Entry<String, String>) (Params[i])).getValue()));
                }
            }
        }
        return Post;
    }
    
    /**
     * Only fills in a missing URL, so an explicit URL always wins, and once the helper's URL is
     * stored it is reused on later calls.
     */
    private void generateUrlFromHelper() {
        if(url == null && help != null)
            url = help.getApiUrl();
    }
    
    /**
     * Always returns a ConnectorResponse: errCode 0 means data holds the body or the helper's
     * parsed result, and negative codes sort the failure, e.g. a 404 reply gives -3 with
     * subErrCode 404.
     */
    public Object connector() {

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, ConnectTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, SocketTimeout);

        // A new client is built for each call, and the finally block shuts down its connection
        // manager, so no connection is kept between calls.
        HttpClient client = new DefaultHttpClient(httpParams);
        generateUrlFromHelper();
        ConnectorResponse res = new ConnectorResponse();
        
        HttpUriRequest request;
        try {
            request = getRequest();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            res.errCode = -2;
            res.errDes = "Post Entity UnsupportedEncodingException";
            return res;
        }
        
        try {
            HttpResponse response = client.execute(request);
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    // Uses the charset named in the response's Content-Type and falls back to
                    // UTF-8 when it is absent or empty.
                    String charset = EntityUtils.getContentCharSet(entity);
                    String encoding = "utf-8";
                    if (charset != null 
                            && !"".equals(charset)) {
                        encoding = charset;
                    }
                    
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(entity.getContent(), encoding), 1024);

                    StringBuffer sb = new StringBuffer();
                    char[] buffer = new char[1024];
                    int realNum = 0;
                    while ((realNum = reader.read(buffer, 0, 1024)) != -1) {
                            sb.append(buffer, 0, realNum);
                    }
                    
                    // Because of the trim, a body of only whitespace is reported as empty (-1) and
                    // is not passed on.
                    String jsonStr = sb.toString().trim();
                    if (jsonStr.length() > 0) {
                        Object o = null;
                        if(help != null)
                            o = help.syncPaser(jsonStr);
                        else
                            o = jsonStr;
                        res.errCode = 0;
                        res.data = o;
                    }
                    else {
                        res.errCode = -1;
                        res.errDes = "Response Get String Data Empty";
                    }
                }
                else {
                    res.errCode = -1;
                    res.errDes = "Response Entity Empty";
                }

            } else {
                res.errCode = -3;
                res.subErrCode = response.getStatusLine().getStatusCode();
                res.errDes = "Http Request Failed:" + response.getStatusLine().getReasonPhrase();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            res.errCode = -4;
            res.errDes = "" + e.toString();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            res.errCode = -5;
            res.errDes = UNKNOWNHOST+":" + e.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            // Only a socket error whose message is exactly this text gets -7; every other socket
            // error shares -6 with unexpected failures.
            if(msg != null && msg.equals("Network unreachable")) {
                res.errCode = -7;
            }
            else {
                res.errCode = -6;
            }
            res.errDes = "" + e.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            res.errCode = -6;
            res.errDes = "" + e.toString();
        } finally {
            client.getConnectionManager().shutdown();
        }
        
        return res;
    }
}
