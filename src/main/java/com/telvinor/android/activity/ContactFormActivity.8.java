package com.telvinor.android.activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;
import com.telvinor.android.R;
import com.telvinor.android.activity.content.ContactFormContent;
import com.telvinor.android.activity.dialog.PasswordDialog;
import com.telvinor.android.activity.dialog.TakeawayAlertDialog;
import com.telvinor.android.data.Order;
import com.telvinor.android.data.Restaurant;
import com.telvinor.android.database.OrderDataSource;
import com.telvinor.android.requests.RequestEventHandler;
import com.telvinor.android.requests.parameters.OrderRequestParameter;
import com.telvinor.android.requests.parameters.OrderWithOnlinePaymentRequestParameter;
import com.telvinor.android.requests.result.OrderRequestResult;
import com.telvinor.android.requests.result.OrderWithOnlinePaymentRequestResult;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;
import java.util.HashMap;

public class ContactFormActivity extends TakeawayActivity
{
	private Restaurant restaurant = null;
	private int currentPaymentMethod = -1;
	private int orderCounter = 0;
	private Order currentOrder = null;
	/**
	 * Sent along only when the payment method is 30.
	 */
	private String androidPayToken;

	/**
	 * Keyed by payment method. Values 0, 2 and 20 are treated specially when building the request.
	 */
	private HashMap<Integer, Integer> recurringPaymentValues = new HashMap<Integer, Integer>();
	private boolean recurringPaymentSelected = false;

	// Process order data
	private void processOrder()
	{
		String productTimesMessage = checkProductWithinDeliveryTime();

		// An empty message means every product can be delivered in time. Anything else, or a
		// missing order, goes to the else branch.
		if (currentOrder != null && productTimesMessage.length() == 0)
		{
			// For guests, the stored order history for this email and country is removed before
			// ordering.
			if (dataset.getUserInfo() == null || !dataset.getUserInfo().isLoggedIn())
			{
				OrderDataSource ods = new OrderDataSource(this);
				ods.open();
				ods.removeOrderHistory(dataset.getEmail(), dataset.getCurrentCountry().getCountryCode());
				ods.close();
			}
			// Methods 3, 18, 6, 16, 15, 30 and 31 go through the online payment request. Every
			// other method goes through the plain order request, but only if it is 0, 2, 4, 20 or
			// 13. Any other value sends no request at all.
			if( currentPaymentMethod != 3 && currentPaymentMethod != 18 &&
			currentPaymentMethod != 6 &&  currentPaymentMethod != 16 &&
			currentPaymentMethod != 15 && currentPaymentMethod != 30 &&
			currentPaymentMethod != 31)
			{
				if ((currentPaymentMethod == 0
						|| currentPaymentMethod == 2
						|| currentPaymentMethod == 4
						|| currentPaymentMethod == 20
						|| currentPaymentMethod == 13))
				{
					final OrderRequestParameter params = new OrderRequestParameter();
					params.setCountry(dataset.getCurrentCountry());
					params.setUserAccount(dataset.getUserInfo());
					params.setClientId(dataset.getClientID());
					params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
					params.setOrder(currentOrder);
					// Device GPS coordinates are used when valid; otherwise the user's selected
					// coordinates are used. Both are sent as text, e.g. 4.89 becomes "4.89".
					if(canUseGPSLatLng())
					{
						//GPS values are valid
						params.setLongitude(Double.toString(dataset.getCurrentGeoLocation().getLongitude()));
						params.setLatitude(Double.toString(dataset.getCurrentGeoLocation().getLatitude()));
					}
					else
					{
						params.setLongitude(Double.toString(dataset.getSelectedLongitude()));
						params.setLatitude(Double.toString(dataset.getSelectedLatitude()));
					}
					dataset.getRequestHelper().sendOrderRequest(params, new RequestEventHandler(this)
					{
						@Override
						public void onResult(RequestResult result)
						{
							// Reset order state, then put the current order back into the dataset
							Order tempOrder = currentOrder;
							currentOrder = null;
							dataset.setCurrentOrder(null);
							orderCounter = 0;
							dataset.setCurrentOrder(tempOrder);
							processEmergencyMessage(result);

							OrderRequestResult orderResult = (OrderRequestResult) result;

							String ordernumber = orderResult.getOrderNumber();
							// dataset.getCurrentOrder() is the order restored just above.
							dataset.getCurrentOrder().setOrderNumber(ordernumber);

							String clientID = ((OrderRequestResult) result).getClientId();
							//Save clientId if user isn't logged in
							if (dataset.getClientID() == null || dataset.getClientID().length() == 0)
							{
								if (dataset.getCurrentCountry() != null && (dataset.getUserInfo() == null || !dataset.getUserInfo().isLoggedIn()))
								{
									dataset.writeClientID(clientID);
								}
							}
							Intent intent = new Intent(getApplicationContext(), OrderOverviewActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.anim_move_in_right, R.anim.anim_move_out_left);
							orderCounter = 0;
							currentOrder = null;
						}

						@Override
						public void onError(RequestError error)
						{
							// "-2" shows a connection problem dialog whose button calls
							// activityOutofDate.
							if (error.getErrorCode().equals("-2"))
							{
								View.OnClickListener onClick = new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										activityOutofDate();
									}
								};
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_connection_problem_title), getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_connection_problem_message), onClick, null), null);
							}
                            else if(restaurant.getVoucher() != null && processVoucherError(error) != null)
                            {
                                // Reached only when a voucher is attached and processVoucherError
                                // turns the error into a message.
                                showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page,
                                        R.string.dialog_section, R.string.dialog_notification_title), processVoucherError(error), null, null), null);
                            }
							else if (error.getErrorCode().equals("5101") 
									|| error.getErrorCode().equals("5102"))
							{
								// Login failures log the user out. The dialog button closes the
								// dialog and opens the drawer.
								if(dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
								{
									logoutUser();
								}
								View.OnClickListener onClick = new View.OnClickListener()
								{

									@Override
									public void onClick(View v)
									{
										closeTakeawayDialog();
										openDrawer();
									}
								};
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page,
										R.string.dialog_section, R.string.dialog_notification_title), getString(R.string.takeaway_page,
										R.string.login_dialog_section, R.string.login_login_failed), onClick, null), null);
							}
							else if (error.getErrorCode().equals("5103"))
							{
								if(dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
								{
									logoutUser();
								}
								View.OnClickListener onClick = new View.OnClickListener()
								{

									@Override
									public void onClick(View v)
									{
										closeTakeawayDialog();
										openDrawer();
									}
								};
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page,
										R.string.dialog_section, R.string.dialog_notification_title), getString(R.string.takeaway_page,
										R.string.login_dialog_section, R.string.login_session_expired), onClick, null), null);
							}
                            else
							{
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_notification_title), error.getErrorMessage(), null, null), null);
							}
							// Every error branch of the plain order ends by clearing the order.
							clearOrder();
						}
					});
				}
			}
			else
			{
				final OrderWithOnlinePaymentRequestParameter params = new OrderWithOnlinePaymentRequestParameter();
				params.setCountry(dataset.getCurrentCountry());
				params.setUserAccount(dataset.getUserInfo());
				params.setClientId(dataset.getClientID());
				params.setLanguage(dataset.getCurrentLanguage().getLanguageCode());
				params.setOrder(currentOrder);

				if(canUseGPSLatLng())
				{
					//GPS values are valid
					params.setLongitude(Double.toString(dataset.getCurrentGeoLocation().getLongitude()));
					params.setLatitude(Double.toString(dataset.getCurrentGeoLocation().getLatitude()));
				}
				else
				{
					params.setLongitude(Double.toString(dataset.getSelectedLongitude()));
					params.setLatitude(Double.toString(dataset.getSelectedLatitude()));	
				}

				if (isRecurringPayment(currentPaymentMethod))
				{
					// A payment method with no entry in recurringPaymentValues is treated as 2.
					int recurringPaymentValue = 2;
					if (recurringPaymentValues.containsKey(currentPaymentMethod))
					{
						recurringPaymentValue = recurringPaymentValues.get(currentPaymentMethod);
					}

					// If recurring payment is not selected, or the stored value is 0, the request
					// carries 0.
					if (!recurringPaymentSelected || recurringPaymentValue == 0)
					{
						recurringPaymentValue = 0;
						params.setRecurringPaymentValue(recurringPaymentValue);
					}
					else
					{
						// 20 means recurring payment with payment security
						if (recurringPaymentValue == 20)
						{
							recurringPaymentValue = 2;
							params.setPaymentSecurityRequired(true);
						}
						params.setRecurringPaymentValue(recurringPaymentValue);
					}
				}

				dataset.getRequestHelper().sendOrderWithOnlinePaymentRequest(params,  new RequestEventHandler(this)
				{

					@Override
					public void onResult(RequestResult result)
					{
						// Reset order state, then put the current order back into the dataset
						Order tempOrder = currentOrder;
						currentOrder = null;
						dataset.setCurrentOrder(null);
						orderCounter = 0;
						dataset.setCurrentOrder(tempOrder);
						processEmergencyMessage(result);

						Intent intent;
						OrderWithOnlinePaymentRequestResult resResult = (OrderWithOnlinePaymentRequestResult) result;
						Order order = dataset.getCurrentOrder();

						if (dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
						{
							// The password is dropped once the order has been accepted.
							dataset.getUserInfo().setPassword(null);
						}

						// For method 30, the returned URL is stored as the unique payment id, and
						// the token travels to FinishPaymentActivity.
						if (currentPaymentMethod == 30)
						{
							// Keep the returned url as unique payment id

							intent = new Intent(ContactFormActivity.this, FinishPaymentActivity.class);
							intent.putExtra("android_pay_token", androidPayToken);
							order.setUniquePaymentId(resResult.getPaymenyUrl());

						}
						else if(resResult.isRecurringPaymentSuccessful())
						{
							// When the recurring payment already succeeded, the payment URL field
							// carries the order number and no payment screen follows.
							order.setOrderNumber(resResult.getPaymenyUrl());
							intent = new Intent(getApplicationContext(), OrderOverviewActivity.class);
						}
						else
						{
							intent = new Intent(getApplicationContext(), ReservePaymentActivity.class);
							// Otherwise the payment still has to be completed in
							// ReservePaymentActivity, using the URL and the external-payment flag
							// from the result.
							order.setPaymentUrl(new Pair<String, Boolean>(resResult.getPaymenyUrl(), resResult.isExternalPayment()));
						}

						startActivity(intent);
						overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_slide_out_top);
					}

					@Override
					public void onError(RequestError error)
					{
						if (error.getErrorCode().equals("-2"))
						{
							View.OnClickListener onClick = new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									activityOutofDate();
								}
							};
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_connection_problem_title), getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_connection_problem_message), onClick, null), null);
						}
						else if(restaurant.getVoucher() != null && processVoucherError(error) != null)
						{
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), processVoucherError(error), null, null), null);
						}
						else if (error.getErrorCode().equals("0610"))
						{
							String errorMessage = getString(R.string.contact_page,
									R.string.payment_section, R.string.payment_creditcard_callcenter_closed);
							// The text's "$start" and "$end" placeholders are filled with the
							// times from the error.
							errorMessage = errorMessage.replace("$start", error.getErrorStart());
							errorMessage = errorMessage.replace("$end", error.getErrorEnd());
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), errorMessage, null, null), null);
						}
						else if (error.getErrorCode().equals("1810"))
						{
							String errorMessage = getString(R.string.contact_page,
									R.string.payment_section, R.string.payment_paypal_callcenter_closed);
							errorMessage = errorMessage.replace("$start", error.getErrorStart());
							errorMessage = errorMessage.replace("$end", error.getErrorEnd());
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), errorMessage, null, null), null);
						}
						else if (error.getErrorCode().equals("3013"))
						{
							String errorMessage = getString(R.string.contact_page,
									R.string.payment_section, R.string.payment_android_pay_callcenter_closed);
							errorMessage = errorMessage.replace("$start", error.getErrorStart());
							errorMessage = errorMessage.replace("$end", error.getErrorEnd());
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), errorMessage, null, null), null);
						}
						else if (error.getErrorCode().equals("3113"))
						{
							String errorMessage = getString(R.string.contact_page,
									R.string.payment_section, R.string.payment_payu_callcenter_closed);
							errorMessage = errorMessage.replace("$start", error.getErrorStart());
							errorMessage = errorMessage.replace("$end", error.getErrorEnd());
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), errorMessage, null, null), null);
						}
						else if (error.getErrorCode().equals("3114"))
						{
							
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_notification_title), getString(R.string.contact_page, R.string.payment_section,
										R.string.payment_payu_network_error), null, null), null);
							
						}
						else if (error.getErrorCode().equals("3115"))
						{
							
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_notification_title), getString(R.string.contact_page, R.string.payment_section,
										R.string.payment_payu_unavailable_error), null, null), null);
							
						}
						else if (error.getErrorCode().equals("3112"))
						{						
								showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
										R.string.dialog_notification_title), getString(R.string.contact_page, R.string.payment_section,
										R.string.payment_payu_not_available), null, null), null);
						}
						else if(error.getErrorCode().equals("5101"))
						{
							// For 5101 the user stays logged in; only the password is cleared
							// before asking for it again.
							if(dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
							{
								dataset.getUserInfo().setPassword(null);
							}
							Toast.makeText(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.login_dialog_section,
									R.string.login_login_failed), Toast.LENGTH_SHORT).show();

							//open password dialog
							showTakeawayDialog(new PasswordDialog(ContactFormActivity.this, PasswordDialog.Mode.REENTER_RECURRING), null);
							// Returning here skips clearOrder, so the order stays intact while the
							// password is re-entered.
							return;
						}
						else if (error.getErrorCode().equals("5102") || error.getErrorCode().equals("5103"))
						{
							// Both codes log the user out. The message then depends on which of
							// the two arrived.
							if(dataset.getUserInfo() != null && dataset.getUserInfo().isLoggedIn())
							{
								logoutUser();
							}

							View.OnClickListener onClick = new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									closeTakeawayDialog();
									openDrawer();
								}
							};
							String message = "";
							if (error.getErrorCode().equals("5102"))
							{
								message = getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_login_failed);
							}
							else if (error.getErrorCode().equals("5103"))
							{
								message = getString(R.string.takeaway_page, R.string.login_dialog_section, R.string.login_session_expired);
							}
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), message, onClick, null), null);
						}
						else
						{
							showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
									R.string.dialog_notification_title), error.getErrorMessage(), null, null), null);
						}
						// Every error branch except 5101 ends by clearing the order.
						clearOrder();
					}

				});
			}
		}
		else
		{
			((ContactFormContent)content).setFocussedEditText(40);
			// Shows the delivery-time message and then clears the order.
			showTakeawayDialog(new TakeawayAlertDialog(ContactFormActivity.this, getString(R.string.takeaway_page, R.string.dialog_section,
					R.string.dialog_notification_title), productTimesMessage, null, null), null);
			clearOrder();
		}
	}

}
