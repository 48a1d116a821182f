/*
 * Carries a server-driven notice: an exit flag, keyed tables of titles, messages and button texts,
 * and an optional download link. It is a plain holder, and all the tables are null until their
 * setters run.
 */
package com.telvinor.android.data;

import java.util.Hashtable;

public class EmergencyMessage {
	
	private boolean isEmergencyExit = false;
	/**
	 * The setters keep the caller's tables and the getters return them as they are, with no
	 * copying.
	 */
	private Hashtable<String, String> titles;
	private Hashtable<String, String> messages;
	private Hashtable<String, String> buttons;
	private String downloadLink = null;
	
	public boolean isEmergencyExit() {
		return isEmergencyExit;
	}
	public void setEmergencyExit(boolean isEmergencyExit) {
		this.isEmergencyExit = isEmergencyExit;
	}
	public Hashtable<String, String> getTitles() {
		return titles;
	}
	public void setTitles(Hashtable<String, String> title) {
		this.titles = title;
	}
	public Hashtable<String, String> getMessages() {
		return messages;
	}
	public void setMessages(Hashtable<String, String> message) {
		this.messages = message;
	}
	public String getDownloadLink() {
		return downloadLink;
	}
	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}
	public Hashtable<String, String> getButtons() {
		return buttons;
	}
	public void setButtons(Hashtable<String, String> buttons) {
		this.buttons = buttons;
	}
	
}
