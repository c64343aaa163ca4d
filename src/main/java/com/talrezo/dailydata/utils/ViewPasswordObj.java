/*
 * Parses a link into its host, protocol and query parameters. ParseUri must run first: it reads
 * host and protocol through java.net.URL and returns false if the link is malformed. It then has
 * ParsUrl fill param_map, but only for links under the app host's http or https prefix. isSetKey
 * and getKeyValue read that map, with getKeyValue giving "" for a missing key.
 */
package com.talrezo.dailydata.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

public class ViewPasswordObj {

    /* 原始链接*/
    private String uri;
    /* HTTP协议*/
    private String protocol;
    /* 域名*/
    private String domain;
    /* 参数词典*/
    private HashMap<String, String> param_map = new HashMap<String, String>();

    public ViewPasswordObj(String uri) {
        this.uri = uri;
    }

    public Boolean ParseUri() {
        try {
            URL url = new URL(uri);
            this.domain = url.getHost();
            this.protocol = url.getProtocol();
            this.ParsUrl(this.uri);

        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }

    public Boolean isSetKey(String key) {
        return this.param_map.containsKey(key) ? true : false;
    }

    public String getKeyValue(String key) {
        if (this.param_map.containsKey(key)) {
            return this.param_map.get(key);
        } else {
            return "";
        }

    }

    private Boolean ParsUrl(String uri) {
        if (!(uri.startsWith("http://") || uri.startsWith("https://"))) {
            System.out.println("http no");
            return false;
        }

        // Only links to the app host are accepted, over http or https.
        if (uri.indexOf("http://app.talrezo.com/") != 0 && uri.indexOf("https://app.talrezo.com/") != 0) {
            return false;
        }
        // More than one '?' gives over two parts and rejects the link; with no '?' the whole link
        // is scanned for pairs.
        String[] arr = uri.split("\\?");
        if (arr.length < 1 || arr.length > 2) {
            return false;
        }

        String[] map_arr = null;
        if (arr.length == 1) {
            map_arr = arr[0].split("&");
        } else {
            map_arr = arr[1].split("&");
        }
        for (String kv_str : map_arr) {

            String[] kv_arr = kv_str.split("=");
            // Segments need exactly one '='; "a=1=2" splits into three and "a=" into one, since
            // split drops trailing empty strings, so both are skipped.
            if (kv_arr.length != 2) {
                continue;
            }
            try {
                // Values are URL-decoded, with '+' becoming a space, while keys are kept raw; a
                // repeated key keeps its last value.
                this.param_map.put(kv_arr[0], URLDecoder.decode(kv_arr[1]));
            } catch (IllegalArgumentException e) {
                // A malformed escape such as "%zz" makes decode throw, so the raw value is stored
                // instead.
                this.param_map.put(kv_arr[0], kv_arr[1]);
            }

        }

        return true;
    }
}
