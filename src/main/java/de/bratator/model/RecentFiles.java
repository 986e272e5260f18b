/*
 * Keeps recently used file paths, newest first, in user preferences under the keys recentFile0 to
 * recentFile9. Every add or remove saves at once. load always yields ten entries, with an empty
 * string for an unused slot.
 */
package de.bratator.model;

import de.bratator.BrataTor;

import java.util.Vector;
import java.util.prefs.Preferences;

public class RecentFiles {
   Preferences prefs;
	private Vector<String> recentFiles;
	final private int maxRecentFiles = 10;

	public RecentFiles() {
		prefs = Preferences.userNodeForPackage(BrataTor.class);
		recentFiles = new Vector<String>();
		load();
	}

	public String get(int i) {
		if (i >= 0 && i < recentFiles.size())
			return recentFiles.get(i);
		else
			return "";
	}

	/**
	 * An existing entry is moved rather than duplicated: its first occurrence is removed, the path
	 * is inserted at index 0, and the tail is cut back to ten. Adding a new path to a full list
	 * drops the former tenth.
	 */
	public void add(String file) {
		recentFiles.remove(file);
		recentFiles.add(0, file);
		while(recentFiles.size() > maxRecentFiles) {
			recentFiles.removeElementAt(recentFiles.size()-1);
		}
		save();		
	}
	
	public void remove(String file) {
		recentFiles.remove(file);
		save();		
	}

	public void load() {
		String file;
		
		recentFiles.removeAllElements();
		for (int i = 0; i < maxRecentFiles; i++) {
			file = prefs.get(String.format("recentFile%d", i), "");
			recentFiles.add(i, file);
		}
	}
	
	public void save() {
	    for (int i = 0; i < recentFiles.size(); i++) {
	        prefs.put(String.format("recentFile%d", i), recentFiles.get(i));
	    }
	    // Slots past the end of the list are blanked, so paths left over from a longer earlier
	    // list do not return on the next load.
	    for (int i = recentFiles.size(); i < maxRecentFiles; i++) {
	        prefs.put(String.format("recentFile%d", i), "");
	    }	    
	}
}
