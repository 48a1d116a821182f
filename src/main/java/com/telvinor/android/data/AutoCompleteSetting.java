package com.telvinor.android.data;

import java.io.Serializable;

/**
 * One address autocomplete source of a country. The type is "nominatim" or "google"; only
 * nominatim settings carry a url.
 */
public class AutoCompleteSetting implements Serializable {

	private static final long serialVersionUID = -3001911467203658410L;

	private String id = null;
	private String type = null;
	private String url = null;
	private String apiKey = null;
	private boolean showPoweredBy = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * True when the suggestion list must end with the "powered by" footer.
	 */
	public boolean getShowPoweredBy() {
		return showPoweredBy;
	}

	public void setShowPoweredBy(boolean showPoweredBy) {
		this.showPoweredBy = showPoweredBy;
	}
}
