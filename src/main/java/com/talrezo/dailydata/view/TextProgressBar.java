/*
 * A LinearLayout holding a message, a progress bar and a reload text button, all inflated from one
 * layout. progressStart shows the spinner and hides the button. progressStop hides the spinner and
 * shows the button with the reload string, and the button's click action comes from
 * setBtnOnClickListener. The button starts hidden until progressStop runs.
 */
package com.talrezo.dailydata.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrezo.dailydata.R;

public class TextProgressBar extends LinearLayout {

    private TextView textView;
    private ProgressBar progressBar;
    private String text;
    private View contView;
    private TextView btnLoad;

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextProgressbar();
    }

    public TextProgressBar(Context context) {
        super(context);
        initTextProgressbar();
    }

    public void initTextProgressbar() {
        contView = View.inflate(getContext(), R.layout.view_text_progressbar, null);
        textView = (TextView) contView.findViewById(R.id.textViewMessage);
        progressBar = (ProgressBar) contView.findViewById(R.id.progressBar);
        btnLoad = (TextView) contView.findViewById(R.id.btnLoad);
        btnLoad.setVisibility(View.GONE);
        addView(contView);
    }

    /**
     * The button serves as the retry action, and its label is reset to the reload string on each
     * stop.
     */
    public void progressStop() {
        btnLoad.setVisibility(View.VISIBLE);
        btnLoad.setText(R.string.reload_info);
        progressBar.setVisibility(View.GONE);
    }

    public void progressStart() {
        btnLoad.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setText(String str) {
        textView.setText(str);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setBtnOnClickListener(OnClickListener onClickListener) {
        btnLoad.setOnClickListener(onClickListener);
    }
}
