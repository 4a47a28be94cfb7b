/*
 * Keeps string-keyed values of type V in a HashMap that is mirrored into SharedPreferences as one
 * JSON string per key, using Gson with the Type a subclass returns from getType. put stores a
 * value in the map and then calls save(key); get calls load(key) to refresh that key from
 * preferences first. Both directions run the same checks: the overridable isValid hook, and the
 * Savable or Loadable interfaces when a value implements them. When savable is false, preferences
 * are neither read nor written, and the map alone holds the state. Exceptions inside load and save
 * are caught, so a bad entry is skipped and not reported.
 */
package com.dorrelor.utility.storages;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Storage<V> implements Iterable<Map.Entry<String, V>> {
	private final HashMap<String, V> list;
	private final SharedPreferences preferences;

	/**
	 * When false, load, save, remove and clear leave preferences alone, and contains looks only at
	 * the map.
	 */
	private boolean savable;

	public Storage(Context ctx, String name) { this(ctx, name, Context.MODE_PRIVATE); }
	public Storage(Context ctx, String name, int mode) { this(ctx.getSharedPreferences(name, mode)); }
	public Storage(SharedPreferences preferences) {
		if(preferences == null) throw new NullPointerException("No preferences attached");
		this.preferences = preferences;
		this.list = new HashMap<>();
		savable = true;
	}

	public SharedPreferences getPreferences() { return preferences; }
	/**
	 * Reloads from preferences first and returns the live map itself, so later edits to it are
	 * written only by save().
	 */
	public HashMap<String, V> getList() {
		load();
		return list;
	}
	@Override public Iterator<Map.Entry<String, V>> iterator() {
		load();
		return list.entrySet().iterator();
	}

	public void setSavable(boolean savable) { this.savable = savable; }

	public void put(String key, V value) {
		// A null key or value is dropped without any error.
		if(key == null || value == null) return;
		list.put(key, value);
		save(key);
	}

	public V get(String key) {
		load(key);
		// The map value is returned only if contains(key) holds; otherwise null or the caller's
		// default is returned.
		return key != null && contains(key) ? list.get(key) : null;
	}
	public V get(String key, V defaultValue) {
		load(key);
		return key != null && contains(key) ? list.get(key) : defaultValue;
	}

	public void remove(String key) {
		if(key == null) return;

		if(list.containsKey(key)) list.remove(key);
		if(savable && key != null && preferences != null && preferences.contains(key)) preferences.edit().remove(key).commit();
	}
	public void clear() {
		list.clear();
		if(savable && preferences != null) preferences.edit().clear().commit();
	}

	public boolean contains(String key) {
		if(key != null) {
			// While savable, presence in preferences decides the answer, even if the map has no
			// value for the key.
			if(savable) return preferences != null && preferences.contains(key);
			else {
				load(key);
				return list.containsKey(key);
			}
		}
		return false;
	}

	public synchronized void load() {
		try {
			if(savable && preferences != null) {
				// The map is emptied first, so keys gone from preferences drop out of it; only
				// String values are decoded, because save writes only strings.
				list.clear();

				for(Map.Entry<String, ?> entry : preferences.getAll().entrySet()) if(entry.getValue() instanceof String) load(entry.getKey());
			}
		}catch (Exception e) {
		}
	}
	public synchronized void load(String key) {
		try {
			if(!savable || key == null || preferences == null || list == null) return;

			String json = preferences.getString(key, "");
			// A missing key reads as "", so an absent or empty entry leaves the map untouched.
			if(json != null && json.length() > 0) {
				try {
					json = modifyLoadCode(json);
				}catch (Exception e) {
					e.printStackTrace();
				}

				GsonBuilder builder = null;
				try {
					builder = getBuilder();
				}catch (Exception e) {
					e.printStackTrace();
				}
				// If getBuilder throws or returns null, a default Gson is used.
				Gson gson = builder != null ? builder.create() : new Gson();
				V result = gson.fromJson(json, getType());

				boolean isValid = false;
				try {
					isValid = isValid(key, result);
				}catch (Exception e) { e.printStackTrace(); }

				// A throwing isValid counts as invalid, and the value is not cached.
				if(!isValid) return;

				try {
					if(result != null && result instanceof Loadable && !((Loadable) result).isLoadable()) return;
				}catch (Exception e) {
					e.printStackTrace();
				}

				if(result != null) list.put(key, result);
			}
		}catch (Exception e) {
		}
	}

	public synchronized void save() {
		try {
			if(savable && preferences != null && list != null) {
				// Every stored key is cleared before each map entry is rewritten, so an entry that
				// is now invalid or not Savable is removed from storage.
				preferences.edit().clear().commit();
				for(Map.Entry<String, V> entry : list.entrySet()) save(entry.getKey());
			}
		}catch (Exception e) {
		}
	}
	public synchronized void save(String key) {
		try {
			if(savable && key != null && preferences != null && list.containsKey(key)) {
				V item = list.get(key);

				boolean isValid = false;
				try {
					isValid = isValid(key, item);
				}catch (Exception e) { e.printStackTrace(); }

				if(!isValid) return;

				try {
					if(item != null && item instanceof Savable && !((Savable) item).isSavable()) return;
				}catch (Exception e) { e.printStackTrace(); }

				GsonBuilder builder = null;
				try {
					builder = getBuilder();
				}catch (Exception e) {
					e.printStackTrace();
				}
				Gson gson = builder != null ? builder.create() : new Gson();
				String json = gson.toJson(item, getType());

				try {
					json = modifySaveCode(json);
				}catch (Exception e1) {
					e1.printStackTrace();
				}

				// commit writes synchronously, so the stored value is in preferences when this
				// call returns.
				if(json != null) preferences.edit().putString(key, json).commit();
			}
		}catch (Exception e) {
		}
	}

	public GsonBuilder getBuilder() { return null; }
	public abstract Type getType();

	public boolean isValid(String key, V value) { return true; }

	public String modifyLoadCode(String data) { return data; }

	public String modifySaveCode(String data) { return data; }


	/**
	 * Savable lets a value refuse to be written; Loadable lets a freshly decoded value refuse to
	 * be cached.
	 */
	public interface Savable {
		boolean isSavable();
	}

	public interface Loadable {
		boolean isLoadable();
	}
}
