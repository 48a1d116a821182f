/*
 * Builds the shared frame for the app's dialogs: a header, a content area and a close button,
 * taken from a phone or tablet layout, with the body view and an identifying tag supplied by each
 * subclass through getContent() and getTag(). onCreate sets things up in a fixed order: it
 * requests the window feature before any content exists, then sets the layout and window size, the
 * header text, and the subclass content. Closing goes through close(), which hands off to the
 * owning activity while that activity is still running and otherwise dismisses directly. The back
 * key and touches outside the window both lead to close().
 */
package com.telvinor.android.activity.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.views.TakeawayTextView;

@SuppressWarnings("deprecation")
public abstract class TakeawayDialog extends Dialog {
	/**
	 * Owning activity; it supplies the dataset and is the route close() prefers for taking the
	 * dialog down.
	 */
	protected TakeawayActivity activity;
	protected Dataset dataset;
	private String title;
	/**
	 * When false, onCreate hides the close button and turns off framework cancellation, and
	 * onTouchEvent ignores touches outside the window.
	 */
	protected boolean cancelable;
	/**
	 * When true, onCreate sizes the window to fill its parent in both directions instead of
	 * wrapping its content.
	 */
	protected boolean fullScreen = false;
	private boolean hideHeader = false;
	private boolean noPadding = false;
	protected ImageView dialogCloseButton;
	private LinearLayout dialogContent;
	protected TakeawayTextView dialogHeader;

	public TakeawayDialog(TakeawayActivity activity, String title, boolean cancelable) {
		super(activity);

		this.activity = activity;
		dataset = activity.getDataset();
		this.title = title;
		this.cancelable = cancelable;

	}

	/**
	 * Leaves hideHeader and noPadding false.
	 */
	public TakeawayDialog(TakeawayActivity activity, String title, boolean cancelable, boolean fullScreen) {
		super(activity);

		this.activity = activity;
		dataset = activity.getDataset();
		this.title = title;
		this.cancelable = cancelable;
		this.fullScreen = fullScreen;

	}

	public TakeawayDialog(TakeawayActivity activity, String title, boolean cancelable, boolean fullScreen, boolean hideHeader, boolean noPadding) {
		super(activity);

		this.activity = activity;
		dataset = activity.getDataset();
		this.title = title;
		this.cancelable = cancelable;
		this.fullScreen = fullScreen;
		this.hideHeader = hideHeader;
		this.noPadding = noPadding;

	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Must come before the setContentView call below, because the platform rejects window
		// features requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// Make sure to not track progress dialogs
		if (!(this instanceof TakeawayProgressDialog)) {
			// The tag comes from the subclass, so tracking is recorded under that dialog's tag.
			activity.setNewRelicTracking(getTag());
		}

		if (activity.isTablet()) {
			setContentView(R.layout.takeaway_dialog_tablet);
		} else {
			setContentView(R.layout.takeaway_dialog);
		}

		// Applied to both width and height, so with fullScreen false the window wraps its content
		// in both directions.
		int screenLayout = LayoutParams.WRAP_CONTENT;
		if (fullScreen) {
			// MATCH_PARENT is the API 8 name for the same value as FILL_PARENT; the branch only
			// changes which constant is referenced.
			if (Build.VERSION.SDK_INT >= 8) {
				screenLayout = LayoutParams.MATCH_PARENT;
			} else {
				screenLayout = LayoutParams.FILL_PARENT;
			}
		}
		getWindow().setLayout(screenLayout, screenLayout);
		getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);

		dialogHeader = (TakeawayTextView) findViewById(R.id.dialogHeader);
		dialogHeader.setText(title);

		dialogContent = (LinearLayout) findViewById(R.id.dialogContent);
		// getContent() is called once for each onCreate, so any fields a subclass reads while
		// building its view must be set in its constructor.
		dialogContent.addView(getContent());

		if (noPadding)
			dialogContent.setPadding(0, 0, 0, 0);

		dialogCloseButton = (ImageView) findViewById(R.id.dialogCloseButton);
		if (cancelable) {
			dialogCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
			dialogCloseButton.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_close_button) + ". " + activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_close_hint));
		} else {
			dialogCloseButton.setVisibility(View.GONE);
			dialogCloseButton.setContentDescription(null);
			setCanceledOnTouchOutside(false);
			setCancelable(false);
		}

		// This runs whatever the value of cancelable, so the button ends up with this comma-joined
		// description.
		dialogCloseButton.setContentDescription(activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_close_button) + ", " + activity.getString(R.string.accessibility_page, R.string.accessibility_general_section, R.string.accessibility_general_close_hint));

		if (hideHeader) {
			dialogHeader.setVisibility(View.GONE);
			// bringToFront moves the close button to the end of its parent's child order, so it
			// draws above its siblings once the header is gone.
			if (cancelable)
				dialogCloseButton.bringToFront();
		}

	}

	/**
	 * Empty hook; subclasses override it to rebuild their content from saved state or load it
	 * fresh.
	 */
	public void restoreDialog(Bundle savedState) {
	}

	public void onSaveInstanceState(Bundle outState) {
		// Stores the tag under the key "dialog"; subclasses call this first and then add their own
		// state to the same bundle.
		outState.putString("dialog", getTag());
	}

	protected abstract View getContent();

	public abstract String getTag();

	public void close() {
		// While the activity is alive, the activity dismisses the dialog itself; otherwise the
		// dialog dismisses directly, and only when it is actually showing.
		if (activity != null && !activity.isFinishing()) {
			activity.dismissTakeawayDialog();
		} else {
			if (isShowing())
				dismiss();
		}
	}

	@Override
	public void dismiss() {
		if (activity != null) {
			// The keyboard is hidden before super.dismiss() while the focused view still has a
			// window token to pass to hideSoftInputFromWindow.
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				getCurrentFocus().clearFocus();
			}
		}
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// Back calls close() even when cancelable is false; every key, back included, is reported
		// as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (isShowing()) {
			// Only the initial press is checked, so a touch that starts inside and moves outside
			// does not close the dialog.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				final View view = getWindow().peekDecorView();
				if (isOutOfBounds(getContext(), event) && view != null && cancelable) {
					close();
					return true;
				}
			}
		}
		return false;
	}

	private boolean isOutOfBounds(Context context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		final View decorView = getWindow().getDecorView();
		// Touch coordinates are relative to the window, and the slop widens its bounds on every
		// side; with a slop of 16 and a width of 300, x = 310 counts as inside and x = 317 as
		// outside.
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
	}

}
