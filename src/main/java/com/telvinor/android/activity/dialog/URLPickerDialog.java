/*
 * Offers a list of service endpoints fetched as JSON. Choosing one sets the request helper's stage
 * URL and restarts the app at RestaurantListActivity in a new task. The constructor deletes all
 * stored menu cards and starts the fetch on a background thread. Results are appended on the UI
 * thread to the same lists the dialog was built with, and the adapter is then notified. A failed
 * fetch closes the dialog, and the back key is ignored.
 */
package com.telvinor.android.activity.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.newrelic.com.google.gson.Gson;
import com.newrelic.com.google.gson.GsonBuilder;
import com.newrelic.com.google.gson.JsonParseException;
import com.telvinor.android.R;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.database.MenucardDataSource;
import com.telvinor.android.requests.XMLRequestHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class URLPickerDialog extends ListDialog {

	public static final String TAG = "URL_PICKER_DIALOG";
	private ArrayList<String> nameList;
	private ArrayList<String> urlList;

	public URLPickerDialog(TakeawayActivity activity, String title, String message, ArrayList<String> urlNamesList,
			ArrayList<String> urlList) {
		super(activity, title, message, urlNamesList);
		// Keeps the caller's list objects; fetchAPIs appends to these same instances before
		// notifying dialogListAdapter.
		this.nameList = urlNamesList;
		this.urlList = urlList;
		// Every construction deletes all stored menu cards before any endpoint has been chosen.
		MenucardDataSource mds = new MenucardDataSource(activity);
		mds.open();
		mds.removeAllMenuCards();
		mds.close();

		// The fetch starts during construction, so results can arrive before or after the dialog
		// is shown.
		fetchAPIs();
	}

	@Override
	protected void selectItem(int pos) {
		XMLRequestHelper requestHelper = (XMLRequestHelper) activity.getDataset().getRequestHelper();
		// pos indexes urlList directly; it lines up with nameList because fetchAPIs appends to
		// both lists in the same loop.
		requestHelper.setCurrentStageURL(urlList.get(pos));
		activity.runOnUiThread(new Runnable() {
			public void run() {
				close();
			}
		});

		Bundle bundle = new Bundle();
		bundle.putBoolean("isURLChange", true);
		Intent intent = new Intent(activity, RestaurantListActivity.class);
		// NEW_TASK together with CLEAR_TASK removes the existing task, so RestaurantListActivity
		// becomes the new root; the current activity is then finished as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtras(bundle);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.anim_move_in_left, R.anim.anim_move_out_right);
		activity.finish();

	}

	public void fetchAPIs() {
		Thread t = new Thread() {
			public void run() {
				Reader reader = null;
				HttpURLConnection urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(XMLRequestHelper.serviceURL("https://webservicetool.dev.example/get_apis.php")).openConnection());

					reader = new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream()));
					Gson gson = new GsonBuilder().create();
					// Expects a JSON object whose "apis" array holds objects with "name" and "url"
					// fields, mapped onto the inner container classes.
					APIContainer api = gson.fromJson(reader, APIContainer.class);
					// A missing body or missing array is turned into an IOException so that it
					// takes the same closing path as a network failure.
					if (api == null || api.getApis() == null) {
						throw new IOException("No endpoint list received");
					}

					final List<URLContainer> mappedList = api.getApis();
					if (mappedList.isEmpty()) {
						((RestaurantListActivity) activity).getConfiguration();
						close();
					} else {
						// The lists are filled and the adapter is notified on the UI thread.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								for (URLContainer result : mappedList) {
									nameList.add(result.getName());
									urlList.add(result.getUrl());
								}
								dialogListAdapter.notifyDataSetChanged();
							}
						});
					}

				} catch (IOException | JsonParseException e) {
					e.printStackTrace();
					// On any fetch or parse error the dialog is closed on the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							close();
						}
					});
				} finally {
					// Runs on both success and failure, releasing the reader and the connection.
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}

			}
		};
		t.start();
	
	}

	/**
	 * The back key is ignored, so the dialog stays open until an item is picked or the list fails to load.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	/**
	 * Shapes that Gson fills from the endpoint response.
	 */
	public class APIContainer {
		private List<URLContainer> apis;

		public List<URLContainer> getApis() {
			return apis;
		}
	}

	public class URLContainer {
		private String name;
		private String url;

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}
	}
}
