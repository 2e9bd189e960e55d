package com.selrobex.common.util;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * <p>
 * Maps prefixes to namespaces, to write URIs in their short form, such as <code>ex:a</code>.
 * </p>
 */
public class PrefixMapping {
    /**
     * The namespace of each prefix.
     */
    private final Map<String, String> mNamespaces = Maps.newLinkedHashMap();

    /**
     * @param thePrefix    the prefix.
     * @param theNamespace the namespace it stands for.
     */
    public void setMapping(final String thePrefix, final String theNamespace) {
        mNamespaces.put(thePrefix, theNamespace);
    }

    /**
     * @param theURI the URI.
     * @return the URI as <code>prefix:local</code> by the longest namespace it starts with, or as
     * <code>&lt;uri&gt;</code> if it starts with none.
     */
    public String shortForm(final String theURI) {
        Map.Entry<String, String> aBest = null;
        for (Map.Entry<String, String> aEntry : mNamespaces.entrySet()) {
            if (theURI.startsWith(aEntry.getValue()) && (aBest == null || aEntry.getValue().length() > aBest.getValue().length())) {
                aBest = aEntry;
            }
        }

        return aBest == null ? "<" + theURI + ">" : aBest.getKey() + ":" + theURI.substring(aBest.getValue().length());
    }
}
