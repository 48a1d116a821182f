/*
 * Runs the inbox screen: a list filled through an adapter, a presenter that loads messages from a
 * repository built on the Accengage SDK and the app's own data source, and a container that shows
 * one message's detail over the list. The presenter drives the screen through the View methods,
 * which toggle the loading view, append messages one by one and report failures. A tap marks the
 * message read and pushes its detail onto the fragment back stack. A removal reported by the
 * adapter archives the message. The app icon badge is refreshed after the load starts, after each
 * read and after each archive.
 */
package com.telvinor.android.activity.content.inbox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.ad4screen.sdk.A4S;
import com.telvinor.android.EventTrackerManager;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.inbox.model.AccengageMessage;
import com.telvinor.android.activity.content.inbox.model.InboxMessage;
import com.telvinor.android.activity.content.inbox.presenter.InboxListPresenter;
import com.telvinor.android.activity.content.inbox.repository.TakeawayInboxDataSource;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.externals.Tools;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The inbox: Accengage messages and the app's own messages in one list, newest first. Tapping a
 * message marks it read and shows it; swiping it away archives it unless undone in time. The app
 * icon's badge shows the number of unread app messages.
 */
public class InboxActivity extends FragmentActivity implements InboxContract.View, InboxListAdapter.InboxListItemListener {

	private static final int PENDING_REMOVAL_TIMEOUT = 3000;

	private Dataset dataset;
	private InboxContract.Presenter presenter;
	private InboxRepository repository;
	private InboxListAdapter adapter;
	private View loadingView;
	private View detailContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_activity);
		dataset = (Dataset) getApplication();

		loadingView = findViewById(R.id.inboxLoading);
		detailContainer = findViewById(R.id.inboxDetailContainer);
		// The detail lies over the list while it is on the back stack.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				detailContainer.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
			}
		});
		// The listener fires only on later changes, so visibility is also set now for an activity
		// recreated with the detail already on the back stack.
		detailContainer.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);

		// Uses the language code of the app's chosen language, or the device locale when none is
		// chosen.
		Locale locale = dataset.getCurrentLanguage() != null ? new Locale(dataset.getCurrentLanguage().getLanguageCode()) : Locale.getDefault();
		adapter = new InboxListAdapter(new ArrayList<InboxMessage>(), PENDING_REMOVAL_TIMEOUT, dataset, this, locale);
		RecyclerView list = (RecyclerView) findViewById(R.id.inboxList);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);

		repository = InboxRepository.getInstance(A4S.get(this), new TakeawayInboxDataSource(this));
		presenter = new InboxListPresenter(this, repository);
		presenter.getInboxMessages();
		// The badge reflects the repository's unread count at this moment, before the load has
		// answered.
		updateBadge();
	}

	@Override
	public void showLoadingMessagesView() {
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideLoadingMessagesView() {
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void showInboxMessageInList(InboxMessage message) {
		adapter.addItem(message);
	}

	@Override
	public void showInboxError() {
		// A failed load ends loading too, so the spinner is hidden before the error toast.
		loadingView.setVisibility(View.GONE);
		showError();
	}

	@Override
	public void showInboxMessageError() {
		showError();
	}

	private void showError() {
		// Skipped while the activity is finishing, when a toast would outlive the screen.
		if (!isFinishing()) {
			Toast.makeText(this, dataset.getString(getString(R.string.takeaway_page), getString(R.string.dialog_section),
					getString(R.string.dialog_connection_problem_message)), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(View view, int position, boolean deleted) {
		// Rows marked deleted are ignored, and out-of-range positions guard against a list that
		// changed since the tap.
		if (deleted || position < 0 || position >= adapter.getItemCount()) {
			return;
		}
		InboxMessage message = (InboxMessage) adapter.getItems().get(position);
		presenter.setInboxMessageRead(message);
		updateBadge();
		if (message instanceof AccengageMessage) {
			EventTrackerManager.trackAccengageMessage();
		}
		// Rebinds the row so it reflects the message's new read state.
		adapter.notifyItemChanged(position);
		// replace keeps at most one detail in the container, and back pops it, after which the
		// back-stack listener hides the container.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.inboxDetailContainer, InboxMessageDetailFragment.newInstance(message))
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onRemoved(InboxMessage item) {
		presenter.setInboxMessageArchived(item);
		updateBadge();
	}

	private void updateBadge() {
		Tools.setBadgeCount(this, repository.getTakeawayUnreadMessagesCount());
	}
}
