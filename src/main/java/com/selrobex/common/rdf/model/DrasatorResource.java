package com.selrobex.common.rdf.model;

import org.openrdf.model.Resource;

/**
 * A resource: a URI or a blank node.
 */
abstract class DrasatorResource implements Resource, DrasatorValue {
}
