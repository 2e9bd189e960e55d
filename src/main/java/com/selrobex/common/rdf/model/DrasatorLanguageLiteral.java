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
		// lower-cased as Sesame's own literals keep it, so the two stay equal
		mLanguage = theLanguage.toLowerCase();
	}

	@Override
	public String getLanguage() {
		return mLanguage;
	}
}
