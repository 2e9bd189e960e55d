package com.selrobex.common.io;

import java.io.IOException;

/**
 * <p>Creates the {@link PagedFile} of a {@link PageManager} over one of its files.</p>
 */
public interface PagedFileFactory {

	/**
	 * @param theID the id of the paged file, its index among the manager's files
	 */
	PagedFile create(IOFile theFile, PageManager theManager, Page.Factory thePageFactory, int theID) throws IOException;
}
