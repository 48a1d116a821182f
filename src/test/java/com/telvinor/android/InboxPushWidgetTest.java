/*
 * Robolectric tests drive the inbox, push-message handling, the home-screen favourites widget, the
 * backup hook, emergency notices, the rating prompt, review links and analytics through real
 * activities and services. Before each test, newInstall clears the InboxRepository and A4S
 * singletons, points Adjust at the test service's URL and registers a launcher receiver for badge
 * broadcasts. After each test, stopAdjust tears Adjust down. Small helpers open screens (list,
 * openInbox, push), read state (badge, titles, widgetRows, adjustEvents) and find dialogs (shown,
 * waitForShown). Each test chains them in the order a user would act, asserting after each step.
 */
package com.telvinor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Message;
import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.scheduler.ThreadExecutor;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.telvinor.android.activity.MenuCardActivity;
import com.telvinor.android.activity.RestaurantListActivity;
import com.telvinor.android.activity.Splash;
import com.telvinor.android.activity.content.inbox.InboxActivity;
import com.telvinor.android.activity.content.inbox.InboxListAdapter;
import com.telvinor.android.activity.content.inbox.InboxRepository;
import com.telvinor.android.activity.content.inbox.repository.TakeawayInboxDataSource;
import com.telvinor.android.activity.dialog.AppiraterDialog;
import com.telvinor.android.activity.dialog.EmergencyDialog;
import com.telvinor.android.activity.dialog.ReviewRestaurantDialog;
import com.telvinor.android.data.Dataset;
import com.telvinor.android.widget.RestaurantWidgetProvider;
import com.telvinor.android.widget.RestaurantWidgetService;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Inbox, push message, home-screen widget, backup, emergency message, rating prompt, review link, tracking. */
public class InboxPushWidgetTest extends AppTest {

	/**
	 * The launcher receiver registered in newInstall matches this action, and badge() reads the
	 * count carried by broadcasts with it.
	 */
	private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
	private Dataset app;

	@Before
	public void newInstall() {
		// The cast assumes the Robolectric application is the app's Dataset class; later steps
		// read favourites, restaurant lists, preferences and closing state from it.
		app = (Dataset) RuntimeEnvironment.getApplication();
		// Process-wide singletons outlive a test's app; each test is a new install.
		ReflectionHelpers.setStaticField(InboxRepository.class, "instance", null);
		ReflectionHelpers.setStaticField(A4S.class, "instance", null);
		// A device grants INTERNET at install, so Adjust starts with the app; the host grants it only
		// now, so the app's Adjust start is repeated.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// Once the screens resume it, Adjust sends to the stand-in service, not to its own servers.
		AdjustTestOptions local = new AdjustTestOptions();
		// Both the regular and the GDPR base URL go to the test service, so neither kind of Adjust
		// request leaves the test host.
		local.baseUrl = local.gdprUrl = service.url();
		// The options are set before the configuration call below, so the Adjust start it repeats
		// already sees them.
		Adjust.setTestOptions(local);
		EventTrackerManager.createAdjustConfiguration(Dataset.IS_LIVE);
		// The home screen's launcher takes badge counts (ShortcutBadger's default broadcast).
		ComponentName launcher = new ComponentName("org.example.launcher", "org.example.launcher.Badges");
		// The receiver must exist before an intent filter can be attached to it; with the filter,
		// a broadcast with BADGE resolves to this launcher.
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
	}

	@After
	public void stopAdjust() {
		// Adjust's threads would outlive this app; later tests' apps run without it, as before.
		AdjustTestOptions stop = new AdjustTestOptions();
		// Teardown is requested with this test's app as context, so it concerns the Adjust
		// instance that newInstall started.
		stop.teardown = true;
		stop.context = app;
		Adjust.setTestOptions(stop);
	}

	/**
	 * Returns -1 when no badge broadcast was sent, so 0 in a test means a broadcast with count
	 * zero went out.
	 */
	private int badge() {
		int count = -1;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// Other actions keep the previous value, so the last badge broadcast wins: broadcasts
			// carrying 1 and then 0 give 0.
			count = BADGE.equals(sent.getAction()) ? sent.getIntExtra("badge_count", -1) : count;
		}
		return count;
	}

	/** The events Adjust has counted, once it has worked through what it was given so far. */
	private static int adjustEvents() throws Exception {
		ActivityHandler adjust = ReflectionHelpers.getField(Adjust.getDefaultInstance(), "activityHandler");
		CountDownLatch done = new CountDownLatch(1);
		((ThreadExecutor) ReflectionHelpers.getField(adjust, "executor")).submit(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Before Adjust has any activity state, zero events are reported.
		return adjust.getActivityState() == null ? 0 : (Integer) ReflectionHelpers.getField(adjust.getActivityState(), "eventCount");
	}

	/** The restaurant list, opened by a link to a postcode's restaurants or (null) from the launcher. */
	private static RestaurantListActivity list(String postcode) {
		// The link always has an empty id; with a null postcode the intent is not used and the
		// activity starts with its default intent.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("telvinor://restaurant?id=&zip=" + postcode));
		return Robolectric.buildActivity(RestaurantListActivity.class, postcode == null ? null : link).setup().get();
	}

	/**
	 * Setting the text alone does not search; the done action runs the field's editor-action
	 * handling as the keyboard's done key would.
	 */
	private static void search(RestaurantListActivity list, String text) {
		AutoCompleteTextView location = (AutoCompleteTextView) list.findViewById(R.id.headerLocationText);
		location.setText(text);
		location.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private static Dialog shown(Class<? extends Dialog> kind) {
		// Only dialogs still showing count, so one that was dismissed gives null; with several
		// matches, the first in shown order is returned.
		return ShadowDialog.getShownDialogs().stream().filter(d -> kind.isInstance(d) && d.isShowing()).findFirst().orElse(null);
	}

	/**
	 * The dialog is looked up again after the wait, so the result is the one showing once the
	 * condition held.
	 */
	private static Dialog waitForShown(Class<? extends Dialog> kind) throws Exception {
		waitFor(() -> shown(kind) != null);
		return shown(kind);
	}

	/**
	 * The sidebar tap only records the started intent; the inbox is then built from it, and idling
	 * the main looper runs the posted loading work before rows are read.
	 */
	private static InboxActivity openInbox() {
		RestaurantListActivity list = list(null);
		list.findViewById(R.id.sidebarInbox).performClick();
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, nextScreen(list)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return inbox;
	}

	/**
	 * Only the row views the RecyclerView has attached are read, in on-screen order.
	 */
	private static List<String> titles(InboxActivity inbox) {
		RecyclerView rows = (RecyclerView) inbox.findViewById(R.id.inboxList);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** A message handed to the GCM stand-in, which starts the app's listener service with it. */
	private static void push(String from, String text) {
		Intent gcm = new Intent().putExtra("from", from).putExtra("tickerText", "Order 123");
		Robolectric.buildService(TakeawayGcmListenerService.class, text == null ? gcm : gcm.putExtra("contentText", text)).create().startCommand(0, 1);
	}

	@Test
	public void inboxListsNewestFirstShowsAMessageAndArchivesWithUndo() throws Exception {
		// The dates are one day and two days old (86400000 and 172800000 ms), so "Two for one" is
		// newer and is listed before "Free drink", after the welcome row.
		A4S.get(app).addMessage(new Message("Two for one", "<p>Pizza deal</p>", null, new Date(System.currentTimeMillis() - 86400000L)));
		A4S.get(app).addMessage(new Message("Free drink", "<p>Cola</p>", null, new Date(System.currentTimeMillis() - 172800000L)));
		// The baseline is taken first, because Adjust may already have counted events from the
		// app's start.
		int events = adjustEvents();
		InboxActivity inbox = openInbox();
		// Opening the inbox adds exactly one Adjust event; opening a message adds a second one.
		assertEquals(events + 1, adjustEvents());
		// The welcome row's title is the inbox_page string used as a format with the welcome
		// section and title as its arguments.
		String welcome = app.getString(app.getString(R.string.inbox_page), app.getString(R.string.inbox_welcome_section), app.getString(R.string.inbox_welcome_title));
		assertEquals(Arrays.asList(welcome, "Two for one", "Free drink"), titles(inbox));
		assertEquals(1, badge());

		RecyclerView rows = (RecyclerView) inbox.findViewById(R.id.inboxList);
		rows.getChildAt(1).findViewById(R.id.inboxItemLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Two for one", ((TextView) inbox.findViewById(R.id.inboxMessageTitle)).getText().toString());
		assertEquals("<p>Pizza deal</p>", shadowOf((WebView) inbox.findViewById(R.id.inboxMessageWebView)).getLastLoadDataWithBaseURL().data);
		assertEquals(events + 2, adjustEvents());
		inbox.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, inbox.findViewById(R.id.inboxDetailContainer).getVisibility());
		// After "Two for one" was opened, only the welcome row stays bold, which marks it as the
		// unread one.
		assertEquals(Typeface.BOLD, ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getTypeface().getStyle());
		assertEquals(Typeface.NORMAL, ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getTypeface().getStyle());
		rows.getChildAt(0).findViewById(R.id.inboxItemLayout).performClick();
		// The data source's first message is the welcome row just opened, and reading it brings
		// the badge down from 1 to 0.
		assertTrue(new TakeawayInboxDataSource(app).getMessages().get(0).isRead());
		assertEquals(0, badge());
		inbox.onBackPressed();

		InboxListAdapter adapter = (InboxListAdapter) rows.getAdapter();
		// Marking the row for removal shows its undo button; undoing within the delay keeps all
		// three rows even after five seconds pass.
		adapter.pendingRemoval(1);
		shadowOf(Looper.getMainLooper()).idle();
		rows.getChildAt(1).findViewById(R.id.undo_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, titles(inbox).size());
		// Without undo, five seconds of main-looper time are enough for the removal to take
		// effect.
		adapter.pendingRemoval(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Arrays.asList(welcome, "Free drink"), titles(inbox));
		rows.getChildAt(1).findViewById(R.id.inboxItemLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Free drink", ((TextView) inbox.findViewById(R.id.inboxMessageTitle)).getText().toString());
		// A freshly opened inbox also lacks "Two for one", so the archiving outlasts the screen.
		assertEquals(Arrays.asList(welcome, "Free drink"), titles(openInbox()));
	}

	@Test
	public void pushIsStoredNotifiedAndBroadcast() throws Exception {
		// The sender equals the app's own GCM id, which is what makes the message count as the
		// app's.
		push(app.getString(R.string.tk_gcm_id), "Your pizza is on its way");
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Your pizza is on its way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The app also broadcasts the message under its package name plus ".foodtracker", carrying
		// the same contentText.
		Intent broadcast = shadowOf(app).getBroadcastIntents().stream().filter(i -> (app.getPackageName() + ".foodtracker").equals(i.getAction())).findFirst().get();
		assertEquals("Your pizza is on its way", broadcast.getStringExtra("contentText"));
		assertEquals("Order 123", new TakeawayInboxDataSource(app).getMessages().get(0).getTitleText());
		assertEquals(1, badge());

		// Opening the list screen with the notification's saved intent makes it show a dialog that
		// contains the message text.
		Robolectric.buildActivity(RestaurantListActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && textsOf(d.getWindow().getDecorView()).contains("Your pizza is on its way")));
	}

	@Test
	public void laterPushesAreCountedInTheNotificationTitle() throws Exception {
		push(app.getString(R.string.tk_gcm_id), "Order received");
		push(app.getString(R.string.tk_gcm_id), "Being prepared");
		push(app.getString(R.string.tk_gcm_id), "On its way");
		// All three pushes share one notification, whose title counts them.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("3 new messages", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void pushesNotForTheAppLeaveTheInboxEmpty() throws Exception {
		// A foreign sender and an own message without text are both dropped: no notification and
		// no inbox row.
		push("999999999999", "Not ours");
		push(app.getString(R.string.tk_gcm_id), null);
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		// The inbox is opened without an intent; the loading view is hidden even though the list
		// is empty.
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(titles(inbox).isEmpty());
		assertEquals(View.GONE, inbox.findViewById(R.id.inboxLoading).getVisibility());
		assertEquals(0, badge());
	}

	@Test
	public void widgetListsFavouritesOpensThemAndFollowsChanges() throws Exception {
		// The launcher puts the widget on the home screen and binds its list service.
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// The widget is created with its layout as the launcher would place it, and the factory
		// below is obtained through the same bind intent.
		int id = shadowOf(widgets).createWidget(RestaurantWidgetProvider.class, R.layout.widget);
		Intent bind = new Intent(app, RestaurantWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(RestaurantWidgetService.class, bind).create().get().onGetViewFactory(bind);
		assertEquals(0, widgetRows(rows));

		RestaurantListActivity list = list("1012");
		waitFor(() -> app.getRestaurantList() != null && !app.getRestaurantList().isEmpty());
		// Adding takes the restaurant as the first argument; removing at the end of the test
		// passes null there and the favourites key as the second.
		list.addRemoveFavorites(app.getRestaurantList().get(0), null);
		waitFor(() -> widgetRows(rows) == 1);
		// Android hands a URL's content over as a stream (the JVM would give an AWT image source).
		try {
			// The factory can be set only once per JVM, and a second call throws an Error; the
			// catch lets a repeated run go on with the handler already in place.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
		RemoteViews item = rows.getViewAt(0);
		// The collection-child flag makes the row's fill-in click apply as it does for a list
		// item.
		item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		ListView favourites = (ListView) shadowOf(widgets).getViewFor(id).findViewById(R.id.favouritesList);
		View row = item.apply(app, favourites);
		assertEquals("Pizzeria Da Marco\n", textsOf(row));
		// The adapter hands back the applied row, and the layout call gives the list a size, so
		// performItemClick can dispatch the click to the widget's handler.
		favourites.setAdapter(new ArrayAdapter<View>(app, 0, Collections.singletonList(row)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return row;
			}
		});
		favourites.layout(0, 0, 400, 400);
		favourites.performItemClick(row, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The widget's click opens the list screen, which then goes on to the favourite's menu
		// card.
		RestaurantListActivity opened = Robolectric.buildActivity(RestaurantListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		waitFor(() -> shadowOf(opened).peekNextStartedActivity() != null);
		assertEquals(MenuCardActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

		list.addRemoveFavorites(null, app.getFavorites().keySet().iterator().next());
		waitFor(() -> widgetRows(rows) == 0);
		list.addRemoveFavorites(app.getRestaurantList().get(0), null);
		waitFor(() -> widgetRows(rows) == 1);
		// Switching the country to Vietnam empties the widget list and puts "Telvinor.vn" into the
		// widget's view.
		list.getSidebar().getView().findViewById(R.id.sidebarCountry).performClick();
		RadioGroup countries = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.contentList);
		for (int i = 0; i < countries.getChildCount(); i++) {
			if ("Vietnam".equals(((TextView) countries.getChildAt(i)).getText().toString())) {
				countries.getChildAt(i).performClick();
			}
		}
		waitFor(() -> widgetRows(rows) == 0);
		assertTrue(textsOf(shadowOf(widgets).getViewFor(id)).contains("Telvinor.vn"));
	}

	/** The launcher reloads the widget's list, as it does when told its data changed. */
	private static int widgetRows(RemoteViewsService.RemoteViewsFactory rows) {
		// The count is read after a reload, so waitFor's repeated calls see favourites changed in
		// between.
		rows.onDataSetChanged();
		return rows.getCount();
	}

	@Test
	public void searchedPostcodesAreOfferedForBackup() throws Exception {
		// The manifest must name BackupHelper as the backup agent for the data-changed calls to
		// matter.
		assertEquals(BackupHelper.class.getName(), app.getApplicationInfo().backupAgentName);
		RestaurantListActivity list = list(null);
		// The search needs a current country, so the test waits for it before counting backup
		// changes.
		waitFor(() -> app.getCurrentCountry() != null);
		int changes = shadowOf(new BackupManager(app)).getDataChangedCount();
		search(list, "1012");
		waitFor(() -> shadowOf(new BackupManager(app)).getDataChangedCount() > changes);
		// The searched postcode is stored under the slot-0 key of the user-data preferences.
		assertEquals("1012", app.getSharedPreferences(Dataset.USERDATA, 0).getString("Nom_postcode_0", null));
	}

	@Test
	public void emergencyNoticeClosesAndItsExitEndsTheApp() throws Exception {
		// Only the second argument differs between the two notices: false gives a notice that
		// merely closes, true gives one whose button finishes the screen and closes the app.
		service.setEmergency("NL", false, "en", "Notice", "Deliveries may be late today", "OK", null);
		try {
			RestaurantListActivity list = list("1012");
			Dialog notice = waitForShown(EmergencyDialog.class);
			assertTrue(textsOf(notice.getWindow().getDecorView()).contains("Deliveries may be late today"));
			notice.findViewById(R.id.closeEmergencyButton).performClick();
			assertNull(shown(EmergencyDialog.class));
			assertFalse(list.isFinishing());

			service.setEmergency("NL", true, "en", "Closed", "The service is closed", "Close", null);
			// A new postcode opens a new list screen, which fetches the changed notice.
			RestaurantListActivity again = list("1017");
			Dialog exit = waitForShown(EmergencyDialog.class);
			assertTrue(textsOf(exit.getWindow().getDecorView()).contains("The service is closed"));
			exit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			exit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(exit.isShowing()); // the back key leaves the exit message up
			exit.findViewById(R.id.closeEmergencyButton).performClick();
			assertTrue(again.isFinishing());
			assertTrue(app.isClosingApp());
		} finally {
			// The notice is cleared in finally, so later tests start without one even when an
			// assertion fails.
			service.setEmergency("NL", false, null, null, null, null, null);
		}
	}

	@Test
	public void ratingPromptComesAfterFiveLaunchesOverThreeDays() throws Exception {
		// The rating state lives in preferences named after the package with ".apprater" appended.
		SharedPreferences rater = app.getSharedPreferences(app.getPackageName() + ".apprater", 0);
		assertFalse(launchAsksForRating());
		// Four days pass.
		rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		// Launches 2 to 4 count up without a prompt; the fifth launch, more than three days after
		// the first, shows it.
		for (int launch = 2; launch < 5; launch++) {
			assertFalse(launchAsksForRating());
		}
		assertTrue(launchAsksForRating());
		shown(AppiraterDialog.class).findViewById(R.id.noRate).performClick();
		// After "no" the sixth launch shows no prompt and is not counted, so launch_count stays at
		// 5.
		assertFalse(launchAsksForRating());
		assertEquals(5, rater.getLong("launch_count", 0));
	}

	private static boolean launchAsksForRating() {
		// Each call is one launch: a new list screen, then an idle main looper so a posted prompt
		// can appear.
		list(null);
		shadowOf(Looper.getMainLooper()).idle();
		return shown(AppiraterDialog.class) != null;
	}

	@Test
	public void reviewLinkOpensTheReviewPage() throws Exception {
		String page = "https://www.telvinor.example/review?restaurant=NL01";
		// The page URL is percent-encoded into review_url; the splash passes it on to the list
		// screen, which loads it in the review dialog's WebView.
		Splash splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telvinor://restaurant?review_url=" + Uri.encode(page)))).setup().get();
		Robolectric.buildActivity(RestaurantListActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		Dialog review = waitForShown(ReviewRestaurantDialog.class);
		assertEquals(page, shadowOf((WebView) review.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void pageViewsReachAdjustFacebookAndTagManager() throws Exception {
		// Debug mode with app-event logging makes the Facebook SDK log each event under the tag
		// counted below.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		int events = adjustEvents();
		RestaurantListActivity list = list(null);
		waitFor(() -> app.getCurrentCountry() != null);
		search(list, "3511");
		// Opening the list and searching add two Adjust events.
		assertEquals(events + 2, adjustEvents());
		// The resumed screen lets Adjust send what it queued.
		ActivityHandler adjust = ReflectionHelpers.getField(Adjust.getDefaultInstance(), "activityHandler");
		// The package handler's paused flag is false once the screen has resumed.
		assertFalse((Boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(adjust, "packageHandler"), "paused"));
		DataLayer layer = TagManager.getInstance(app).getDataLayer();
		waitFor(() -> "3511".equals(layer.get("searchLocation")));
		assertEquals("Service", layer.get("screenName"));
		// Two logged app events mention restaurant_list_phone.
		assertEquals(2, ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream().filter(log -> log.msg.contains("restaurant_list_phone")).count());
		FacebookSdk.setIsDebugEnabled(false);
	}
}
