/*
 * Shares one contacts reader across the app through a lazily created singleton. It picks
 * ContactsProviderReader when AppState.apiLevel is below 5 and ContactsSource otherwise, and makes
 * that choice once, with the application context. getAll refills and returns one reused map of all
 * people. getSets and getDisplayName pass straight through to the reader, and clear drops the map.
 */
package com.baidu.input.pub;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;

public final class ContactIndex
{
    public static ContactIndex getInstance(Context context)
    {
    	synchronized(ContactIndex.class){
    		if (instance == null)
    			instance = new ContactIndex(context.getApplicationContext());
    	}
        return instance;
    }

    private ContactIndex(Context context)
    {
        source = AppState.apiLevel < 5 ? new ContactsProviderReader(context) : new ContactsSource(context);
    }

    public HashMap getAll()
    {
        // The same map object is returned on every call, so a later getAll or clear changes a map
        // that a caller still holds.
        if (cache == null) cache = new HashMap();
        else cache.clear();
        source.loadPeople(cache);
        return cache;
    }

    public HashSet[] getSets(String s)
    {
        return source.collectData(s);
    }

    public String getDisplayName(String lookUpKey)
    {
        return source.findIdByName(lookUpKey);
    }

    public void clear()
    {
        if (cache != null)
        {
            cache.clear();
        }
        cache = null;
    }

    public static final String EMPTY_STRINGS[] = { "", "", "", "", "", "" };
    private ContactReader source;
    private HashMap cache;
    private static ContactIndex instance;
}
