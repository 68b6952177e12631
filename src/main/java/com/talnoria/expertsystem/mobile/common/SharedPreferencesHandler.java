/*
 * Stores a list of strings in SharedPreferences as one string with each element followed by "___",
 * and splits it back on read. ["a","b"] is saved as "a___b___" and read back as the same two
 * elements, so elements must not contain "___" themselves.
 */
package com.talnoria.expertsystem.mobile.common;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SharedPreferencesHandler {

    final static String regularEx = "___";
    public static List<String> getStringList(SharedPreferences shar, String key,List<String> def)
    {
        String json = shar.getString(key, "");
        if (!json.isEmpty()) {
            String[] usernames =  json.split(regularEx);
            // Stored values take the place of def. Empty entries are dropped.
            def = new ArrayList<String>();
            for (String temp : usernames ) {
            	if(!temp.isEmpty()){
            		def.add(temp);
            	}
            }
        }
        // Nothing stored and no def: an empty list, so callers can add to it.
        return def != null ? def : new ArrayList<String>();
    }
    public static SharedPreferences.Editor putStringList(SharedPreferences.Editor editor, String key, List<String> _in)
    {
        // A null list writes nothing and leaves any saved value as it was; the editor is returned
        // for chaining, and the caller still has to commit or apply it.
        boolean hasIn = _in != null;
        if (hasIn)
        {
            String tempString = "";
            Iterator<String> it = _in.iterator();  
            while(it.hasNext()){
            	tempString += it.next();
            	tempString += regularEx;
            }
            editor.putString(key, tempString);
        }

        return editor;
    }
	
}
