package com.talrezo;

import android.content.Context;
import android.webkit.WebView;

/**
 * 忽略名为 accessibility 和 accessibilityTraversal 的 JavaScript 接口，
 * 其余接口照常交给默认 WebView 的 addJavascriptInterface 处理
 */

public class UMWebView extends WebView
{
	/**
	 * Names are matched exactly and case-sensitively; a null name matches neither and goes to the
	 * default WebView.
	 */
	public UMWebView(Context context)
	{
		super(context);

	}

    @Override
	public void addJavascriptInterface(Object object, String name)
	{
		if("accessibility".equals(name) || "accessibilityTraversal".equals(name))
			return;
		super.addJavascriptInterface(object, name);

	}
}
