package com.telvinor.android.activity.content.inbox.model;

/**
 * A message in the inbox list, either from Accengage or stored by the app. Messages sort newest
 * first.
 */
public interface InboxMessage extends Comparable {
}
