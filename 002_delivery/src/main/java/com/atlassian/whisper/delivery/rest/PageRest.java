/*
 * Wraps a collection of items as a response page, optionally with a map from message id to
 * signatures. Constructors that take no signatures leave that field null, and the no-argument one
 * leaves both fields null.
 */
package com.atlassian.whisper.delivery.rest;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class PageRest<T>
{
    public final Collection<T> items;
    public final Map<String, Set<String>> signatures;

    public PageRest(Collection<T> items, Map<String, Set<String>> signatures)
    {
        this.items = items;
        this.signatures = signatures;
    }

    public PageRest(Collection<T> items)
    {
        this(items, null);
    }

    public PageRest()
    {
        this(null, null);
    }

    public Collection<T> getItems()
    {
        return items;
    }

    public Map<String, Set<String>> getSignatures()
    {
        return signatures;
    }
}
