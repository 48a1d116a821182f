/*
 * Displays one inbox message whose data arrives in the fragment's arguments. onCreateView reads
 * the message back from the arguments, picks the title and body according to its concrete type,
 * and loads the body into a WebView as HTML. A ProgressWebChromeClient is handed this fragment
 * while the text loads.
 */
package com.telvinor.android.activity.content.inbox;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvinor.android.R;
import com.telvinor.android.activity.content.inbox.model.AccengageMessage;
import com.telvinor.android.activity.content.inbox.model.InboxMessage;
import com.telvinor.android.activity.content.inbox.model.TakeawayMessage;

/**
 * Shows one inbox message: its title and its text in a WebView, with a progress bar while the
 * text loads.
 */
public class InboxMessageDetailFragment extends Fragment {

	private static final String ARG_MESSAGE = "message";

	/**
	 * Assigned in onCreateView before the WebView starts loading.
	 */
	ProgressBar progressBar;

	/**
	 * Both message kinds are Parcelable, so the message travels in the fragment's arguments and
	 * survives a recreation.
	 */
	public static InboxMessageDetailFragment newInstance(InboxMessage message) {
		InboxMessageDetailFragment fragment = new InboxMessageDetailFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARG_MESSAGE, (Parcelable) message);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.inbox_message_detail, container, false);
		TextView title = (TextView) view.findViewById(R.id.inboxMessageTitle);
		progressBar = (ProgressBar) view.findViewById(R.id.inboxMessageProgress);
		WebView webView = (WebView) view.findViewById(R.id.inboxMessageWebView);
		webView.setWebChromeClient(new ProgressWebChromeClient(this));

		// A message of neither known type leaves the title unset and the page empty.
		Object message = getArguments().getParcelable(ARG_MESSAGE);
		String text = "";
		if (message instanceof TakeawayMessage) {
			title.setText(((TakeawayMessage) message).getTitleText());
			text = ((TakeawayMessage) message).getMessageText();
		} else if (message instanceof AccengageMessage) {
			title.setText(((AccengageMessage) message).getMessage().getTitle());
			text = ((AccengageMessage) message).getMessage().getBody();
		}
		// With no base URL the HTML is shown as given, and a null body becomes an empty page
		// rather than an error.
		webView.loadDataWithBaseURL(null, text != null ? text : "", "text/html", "UTF-8", null);
		return view;
	}
}
