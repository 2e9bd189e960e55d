package com.selrobex.common.rdf.model;

/**
 * A literal with a language tag.
 */
final class DrasatorLanguageLiteral extends DrasatorLiteral {

	/**
	 * The language of the label.
	 */
	private final String mLanguage;

	DrasatorLanguageLiteral(final String theLabel, final String theLanguage) {
		super(theLabel);
		mLanguage = theLanguage;
	}

	@Override
	public String getLanguage() {
		return mLanguage;
	}
}
