/*
 * Unchecked exception whose message carries the missing page ID.
 */
package com.selrobex.common.io.impl;

public class PageNotFoundException extends RuntimeException {

	public PageNotFoundException(final long theID) {
		super("Page not found: " + theID);
	}
}
