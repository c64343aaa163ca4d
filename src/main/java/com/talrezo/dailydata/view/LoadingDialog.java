/*
 * Shows a ProgressDialog whose content is swapped for the inflated loading layout, with its
 * message taken from a string resource. show does nothing while the dialog is already up. dissmis
 * closes the dialog only if it is showing and swallows any exception from dismiss.
 */
package com.talrezo.dailydata.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrezo.dailydata.R;
import com.talrezo.dailydata.utils.DataLog;

public class LoadingDialog {
    private Context ctx;
    PopupWindow dialog;
    View viewBase;
    TextView loadingMessage;
    View dialogView;
    ProgressDialog pd;

	public LoadingDialog(Context c) {
		ctx = c;
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.loading, null);
		loadingMessage = (TextView) dialogView.findViewById(R.id.loadingMessage);
		pd = new ProgressDialog(ctx);
		pd.setCanceledOnTouchOutside(false);
	}

	public void show(int respID) {
		DataLog.debug("show.... ");
		if (pd != null && !pd.isShowing()) {
			pd.show();
			// The content is set after show, once the dialog window exists.
			pd.setContentView(dialogView);
			loadingMessage.setText(respID);
		}
	}

	public void dissmis() {
		try {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
		} catch (Exception e) {
		}
	}
}
