package com.telvinor.android.data;

import java.io.Serializable;

/**
 * An app language: its display name and ISO code (e.g. "en").
 */
public class Language implements Serializable {

	private static final long serialVersionUID = -4402365178110243325L;

	private final String name;
	private final String languageCode;

	public Language(String name, String languageCode) {
		this.name = name;
		this.languageCode = languageCode;
	}

	public String getLanguageCode() {
		return languageCode;
	}
}
