package com.selrobex.drasator.index;

/**
 * <p>Mutable version of a {@link ContextCount}</p>
 *
 */
public interface MutableContextCount extends ContextCount, MutableIndexCount {

}
