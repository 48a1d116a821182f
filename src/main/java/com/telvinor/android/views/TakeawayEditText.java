/*
 * Builds a compound form field: a vertical LinearLayout holding a hidden label, a single-line
 * EditText and a hidden red error line, and it forwards most text, focus and listener calls to the
 * inner EditText. The constructor sizes and styles all three children from the application Dataset
 * when the application context is one, and falls back to a bundled font and the phone text size
 * otherwise. initEditText is the main setup call: it shows the label, chains focus to a following
 * field and, when asked, keeps an empty-field error in step with the text. setError and
 * removeError toggle the error line and the text color, and both end in setBackground, which picks
 * the EditText background from the error state, the inner-shadow flag and the tablet flag.
 */
package com.telvinor.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.data.Dataset;

public class TakeawayEditText extends LinearLayout {

	/**
	 * Both views are created in the constructor and start GONE. setLabel shows label, setError
	 * shows errorMessage, and setDrowShadow reads the visibility of errorMessage as the current
	 * error state.
	 */
	TakeawayTextView label, errorMessage;
	EditText editText;
	/**
	 * Set once in the constructor from the Dataset. It stays false when the application context is
	 * not a Dataset, which selects the phone drawables in setBackground.
	 */
	boolean isTablet = false;
	/**
	 * Read only by setBackground. It stays false until initEditText or setDrowShadow sets it, so
	 * the constructor's first background has no inner shadow.
	 */
	boolean dropInnerShadow = false;

	@SuppressLint("NewApi")
	public TakeawayEditText(final Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(VERTICAL);

		label = new TakeawayTextView(context);
		label.setVisibility(View.GONE);
		label.setFocusable(true);
		label.setTextColor(context.getResources().getColor(R.color.secondary_color));
		addView(label);

		editText = new EditText(context);
		// Holds the pixel size passed to setTextSize for the label, the input and the error line
		// alike.
		float editTextletter_spacing = 0;
        Dataset dataset;
        try {
            // The cast throws ClassCastException when the application is not a Dataset, and the
            // catch then applies the bundled regular font and the phone size.
            dataset = (Dataset) context.getApplicationContext();
            isTablet = dataset.isTablet();
            editText.setTypeface(dataset.getTypeFace(Typeface.NORMAL));
            if (dataset.isTablet()) {
                editTextletter_spacing = getResources().getDimensionPixelSize(R.dimen.medium_tablet);
            } else {
				editTextletter_spacing = getResources().getDimensionPixelSize(R.dimen.text_medium);
			}
		} catch (Exception e) {
			editText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf"));
			editTextletter_spacing = getResources().getDimensionPixelSize(R.dimen.text_medium);
		}

		// Font size and style are set up while initializing
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextletter_spacing);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextletter_spacing);
		editText.setMaxLines(1);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setEllipsize(TextUtils.TruncateAt.END);
		// This runs before errorMessage exists, which works because setBackground reads only its
		// argument, isTablet and dropInnerShadow.
		setBackground(false);
		editText.setTextColor(getResources().getColor(R.color.black));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On a drop, adds the view's window offset to the drop point to get window coordinates
			// for the activity. For example, a view at (40, 300) with a drop at (10, 5) passes
			// (50, 305). Returning false leaves the event unconsumed by this listener.
			editText.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(View view, DragEvent dragEvent) {
					// 3 is DragEvent.ACTION_DROP
					if(dragEvent.getAction() == 3 && getContext() instanceof TakeawayActivity) {
						int[] pos = new int[2];
						view.getLocationInWindow(pos);
						((TakeawayActivity)getContext()).restoreBasketCircle(pos[0] + dragEvent.getX(),pos[1] + dragEvent.getY());
					}
					return false;
				}
			});
		}
		addView(editText);

		errorMessage = new TakeawayTextView(context);
		errorMessage.setTextColor(context.getResources().getColor(R.color.red));
		errorMessage.setTypeface(null, Typeface.BOLD);
		errorMessage.setVisibility(View.GONE);
		errorMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextletter_spacing);
		addView(errorMessage);

		requestLayout();
		// Need to set margin at bottom of labels
		LinearLayout.LayoutParams lParam = (LayoutParams) label.getLayoutParams();
		lParam.bottomMargin = getResources().getDimensionPixelSize(R.dimen.xsmall);
		label.setLayoutParams(lParam);
		// EditText takes the remaining height by weight
		LinearLayout.LayoutParams eParam = (LayoutParams) editText.getLayoutParams();
		eParam.height = 0;
		eParam.weight = 1;
		editText.setLayoutParams(eParam);
	}

	/**
	 * A null or empty string hides the label and makes it not clickable. Any other string is shown
	 * and also used as the content description.
	 */
	public void setLabel(String labelString) {
		if (labelString != null && labelString.length() > 0) {
			label.setText(labelString);
			label.setVisibility(View.VISIBLE);
			label.setContentDescription(labelString);
			label.setClickable(true);
		} else {
			label.setVisibility(View.GONE);
			label.setContentDescription(null);
			label.setClickable(false);
		}
	}

	/**
	 * Sets the label and hint and wires IME actions: NEXT or DONE moves focus into next. With next
	 * null the listener returns false, so the default handling runs. A view holds one
	 * editor-action listener and one focus listener, so later calls to setOnEditorActionListener
	 * or setOnFocusChangeListener replace the ones set here.
	 */
	public void initEditText(String labelString, boolean showErrorMessage, String hint, final String errorMessageString,
			final TakeawayEditText next) {
		setLabel(labelString);
		editText.setOnEditorActionListener((new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
					if (next != null) {
						next.setFocus();
						ret = true;
					}
				}
				return ret;
			}
		}));

		// With showErrorMessage, the error line follows emptiness. Any focus change and every text
		// edit show errorMessageString when the field is empty and clear it otherwise. Each call
		// adds another TextWatcher.
		if (showErrorMessage) {
			editText.setHint(hint);
			editText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (editText.getText().toString().length() == 0)
						setError(errorMessageString);
					else
						removeError();
				}
			});
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (editText.getText().toString().length() == 0)
						setError(errorMessageString);
					else
						removeError();
				}
			});
			// Refreshes an error already on screen with the new message while the field is still
			// empty. A field that has shown no error stays clean until a focus change or an edit.
			if (getError().length() > 0 && editText.getText().toString().length() == 0)
				setError(errorMessageString);
		} else
			editText.setHint(hint);
		// Switches to the inner-shadow backgrounds and reapplies the background for the current
		// error state.
		setDrowShadow(true);
	}

	public void setText(String string) {
		editText.setText(string);
	}

	public Editable getText() {
		return editText.getText();
	}

	public void setInputType(int type) {
		editText.setInputType(type);
	}

	/**
	 * Multi-line text starts at the top of the box, while single-line text is centered.
	 */
	public void setMultiLine(boolean multiline) {
		if (multiline) {
			editText.setSingleLine(false);
			editText.setGravity(Gravity.TOP);
		} else {
			editText.setSingleLine(true);
			editText.setGravity(Gravity.CENTER);
		}
	}

	public void setHint(String hint) {
		editText.setHint(hint);
	}
	
	public boolean isTextEnabled(){
		return editText.isEnabled();
	}

	public void enable() {
		editText.setEnabled(true);
	}

	public void disable() {
		editText.setEnabled(false);
	}

	/**
	 * Puts the caret after the last character before asking for focus, so focus passed from a
	 * previous field lands at the end of any existing text.
	 */
	public void setFocus() {
		if (editText.getText() != null) {
			editText.setSelection(editText.getText().toString().length());
		} else {
			editText.setSelection(0);
		}
		editText.requestFocus();
	}

	/**
	 * Clears focus on the container and also on the inner EditText, which is where focus actually
	 * sits.
	 */
	public void clearFocus() {
		super.clearFocus();
		editText.clearFocus();
	}

	public boolean hasFocus() {
		// The View constructor asks for focus before editText exists on newer platforms.
		return editText != null && editText.hasFocus();
	}

	public void addTextChangedListener(TextWatcher watcher) {
		editText.addTextChangedListener(watcher);
	}

	public void removeTextChangedListener(TextWatcher watcher) {
		editText.removeTextChangedListener(watcher);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		editText.setOnEditorActionListener(listener);
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		editText.setOnFocusChangeListener(listener);
	}

	/**
	 * Returns an empty string when no error is set, because removeError clears the text.
	 */
	public String getError() {
		return errorMessage.getText().toString();
	}

	/**
	 * The error text doubles as the content description, and the line is made clickable for
	 * accessibility. setBackground(true) switches the field to an error drawable.
	 */
	public void setError(String error) {
		errorMessage.setText(error);
		errorMessage.setVisibility(View.VISIBLE);
		setBackground(true);
		editText.setTextColor(getResources().getColor(R.color.red));
		errorMessage.setContentDescription(error);
		errorMessage.setClickable(true);
	}

	/**
	 * Undoes every change made by setError, returning to black text and the normal background.
	 */
	public void removeError() {
		errorMessage.setText("");
		errorMessage.setVisibility(View.GONE);
		setBackground(false);
		editText.setTextColor(getResources().getColor(R.color.black));
		errorMessage.setContentDescription(null);
		errorMessage.setClickable(false);
	}

	/**
	 * Passes the error line's visibility as the error state, so changing the shadow setting keeps
	 * a shown error background.
	 */
	public void setDrowShadow(boolean dropInnerShadow) {
		this.dropInnerShadow = dropInnerShadow;
		setBackground(errorMessage.getVisibility() == View.VISIBLE);
	}

	@SuppressLint("NewApi")
    private void setBackground(boolean showError) {
		if (isTablet) {

		}

		// Chooses one of eight drawables from the error state, dropInnerShadow and isTablet. For
		// example, an error on a phone with the shadow enabled gives edittext_error_innershadow.
		int backgroundDrawable;
		if (showError) {
			if (dropInnerShadow) {
				if (isTablet)
					backgroundDrawable = R.drawable.edittext_error_innershadow_tablet;
				else
					backgroundDrawable = R.drawable.edittext_error_innershadow;
			} else {
				if (isTablet)
					backgroundDrawable = R.drawable.edittext_error_tablet;
				else
					backgroundDrawable = R.drawable.edittext_error;
			}
		} else {
			if (dropInnerShadow) {
				if (isTablet)
					backgroundDrawable = R.drawable.takeaway_edittext_innershadow_tablet;
				else
					backgroundDrawable = R.drawable.takeaway_edittext_innershadow;
			} else {
				if (isTablet)
					backgroundDrawable = R.drawable.takeaway_edittext_tablet;
				else
					backgroundDrawable = R.drawable.takeaway_edittext;
			}
		}

        // View.setBackground exists from API 16 on, and older platforms use the deprecated
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            editText.setBackground(getResources().getDrawable(backgroundDrawable));
        } else {
            editText.setBackgroundDrawable(getResources().getDrawable(backgroundDrawable));
        }
    }

	public void setTransformationMethod(PasswordTransformationMethod method) {
		editText.setTransformationMethod(method);
	}

	public void setCompoundDrawables(Drawable leftDrawable, Drawable topDrawable, Drawable rightDrawable, Drawable bottomDrawable, int padding) {
		editText.setCompoundDrawables(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
		editText.setCompoundDrawablePadding(padding);
	}

	/**
	 * Only the inner EditText gets the new size, while the label and error line keep the size set
	 * in the constructor. resID must be a dimension resource, which is read in pixels.
	 */
	public void setEditTextFontSize(int resID) {
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(resID));
		requestLayout();
	}

	public void setEditTextImeOption(int imeOption) {
		editText.setImeOptions(imeOption);
	}

	public Typeface getTypeFace() {
		return editText.getTypeface();
	}

	public void setTypeFace(Typeface typeFace) {
		editText.setTypeface(typeFace);
	}
}
