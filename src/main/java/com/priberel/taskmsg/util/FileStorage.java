/*
 * Keeps one named file per instance through FileCacheHelper and turns its content into objects
 * with the Gson from Utility.CreateGson. save writes a raw string or an object serialized as JSON;
 * load reads the string back or parses it into a Class or a TypeToken type. The toObject and
 * toJson helpers do the same conversions on a given value without touching storage. Read and write
 * failures are printed and swallowed, so a failed load returns null.
 */
package com.priberel.taskmsg.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class FileStorage {
	/**
	 * dirName and fileName locate the file for every save and load; both are null after the no-arg
	 * constructor.
	 */
	private String dirName;
	private String fileName;

	public FileStorage() {

	}

	public FileStorage(String dirName, String fileName) {
		this.dirName = dirName;
		this.fileName = fileName;
	}

	/**
	 * Returns a new instance each call, not a shared one, with no file set, fit for the toObject
	 * and toJson conversions, which do not read the file fields.
	 */
	public final static FileStorage getInstance() {
		return new FileStorage();
	}

	/**
	 * Overwrites the stored content through FileCacheHelper; any exception is printed and the
	 * content is lost.
	 */
	public void save(Context context, String content) {
		try {
			FileCacheHelper cache = new FileCacheHelper(context);
			cache.save(dirName, fileName, content);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A null object writes nothing, so the earlier file stays as it was.
	 */
	public void save(Context context, Object data) {
		if (data != null) {
			Gson gson = Utility.CreateGson();
			save(context, gson.toJson(data));
		}
	}

	/**
	 * Returns null both when the file does not exist and when reading throws.
	 */
	public String load(Context context) {
		try {
			FileCacheHelper cache = new FileCacheHelper(context);
			if (cache.isExist(dirName, fileName)) {
				return cache.get(dirName, fileName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * An absent or empty file gives null; malformed JSON is not caught here, so Gson's parse
	 * exception reaches the caller.
	 */
	public <T> T load(Context context, Class<T> claa) {
		T t = null;
		String json = this.load(context);
		if (!TextUtils.isEmpty(json)) {
			Gson gson = Utility.CreateGson();
			t = gson.fromJson(json, claa);
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	public <T> T load(Context context, TypeToken<T> typeToken) {
		T t = null;
		String json = this.load(context);
		if (!TextUtils.isEmpty(json)) {
			Gson gson = Utility.CreateGson();
			t = (T) gson.fromJson(json, typeToken.getType());
		}
		return t;
	}

	/**
	 * Parses the given string; null or empty gives null instead of an error.
	 */
	public <T> T toObject(Context context, Class<T> claa, String json) {
		T t = null;
		if (!TextUtils.isEmpty(json)) {
			Gson gson = Utility.CreateGson();
			t = gson.fromJson(json, claa);
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	public <T> T toObject(Context context, TypeToken<T> typeToken,
			String json) {
		T t = null;
		if (!TextUtils.isEmpty(json)) {
			Gson gson = Utility.CreateGson();
			t = (T) gson.fromJson(json, typeToken.getType());
		}
		return t;
	}

	/**
	 * Turns the value into a JSON string with toJson and parses that into the type, so a HashMap
	 * with keys a and b becomes an object with fields a and b.
	 */
	public <T> T toObject(Context context, Class<T> claa, Object json) {
		T t = null;
		String jsonString = this.toJson(context, json);
		if (!TextUtils.isEmpty(jsonString)) {
			Gson gson = Utility.CreateGson();
			t = gson.fromJson(jsonString, claa);
		}
		return t;
	}

	@SuppressWarnings({ "unchecked"})
	public <T> T toObject(Context context, TypeToken<T> typeToken,
			Object json) {
		T t = null;
		String jsonString = this.toJson(context, json);
		if (!TextUtils.isEmpty(jsonString)) {
			Gson gson = Utility.CreateGson();
			t = (T) gson.fromJson(jsonString, typeToken.getType());
		}
		return t;
	}

	/**
	 * HashMaps and object arrays are serialized by Gson; any other value falls back to toString,
	 * so a String is returned unchanged and json must not be null.
	 */
	public String toJson(Context context, Object json) {
		String jsonString;
		Gson gson = Utility.CreateGson();
		if (json instanceof HashMap) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> conMap = (HashMap<String, Object>) json;
			jsonString = gson.toJson(conMap);
		} else if (json instanceof Object[]) {
			Object[] array = (Object[]) json;
			jsonString = gson.toJson(array);
		} else
			jsonString = json.toString();
		return jsonString;
	}
}
