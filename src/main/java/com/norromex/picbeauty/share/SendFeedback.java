package com.norromex.picbeauty.share;

import android.content.Context;

import com.norromex.picbeauty.Feedback;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the feedback form to the feedback server on its own thread and reports the outcome to
 * Feedback.onSent: true on HTTP 200, false on any other answer or error.
 */
public class SendFeedback extends NetLayerBase {
	
	static final String SERVICE_URL = "http://www.picapp.example/service/feedback/";
	
	String mContact;
	String mContent;
	
	public void IssueRequest(Context c, Feedback feedback, String contact, String content) {
		mContext = c;
		activity = feedback;
		uriAPI = SERVICE_URL;
		mContact = contact;
		mContent = content;
		start();
	}
	
	@Override
	public void DoNetworkOperation(Context c) {
		boolean succ = false;
		try {
			String body = "contact=" + URLEncoder.encode(mContact, "UTF-8")
					+ "&content=" + URLEncoder.encode(mContent, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(uriAPI).openConnection();
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			succ = conn.getResponseCode() == 200;
			conn.disconnect();
		} catch (Exception e) {
			errstr = e.toString();
		}
		((Feedback) activity).onSent(succ);
	}
}
