// Stand-in for Realm's io.realm.Realm (its runtime is native and cannot load on the JVM or under Robolectric).
// Keeps the objects of each stored class in memory and writes them, as JSON, to the file "default.realm" in the
// app's files folder after each transaction; the file is read back by the first getDefaultInstance of a process.
// Only the members the project calls.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

	public interface Transaction {
		void execute(Realm realm);
	}

	private static RealmConfiguration defaultConfiguration;
	private static Realm defaultInstance;

	private final RealmConfiguration configuration;
	private final Map<String, List<Object>> tables = new LinkedHashMap<>();
	private final Gson gson = new Gson();

	private Realm(RealmConfiguration configuration) {
		this.configuration = configuration;
		load();
	}

	public static synchronized void init(Context context) {
		if (defaultConfiguration == null) {
			defaultConfiguration = new RealmConfiguration(new File(context.getFilesDir(), "default.realm"));
		}
	}

	public static synchronized RealmConfiguration getDefaultConfiguration() {
		return defaultConfiguration;
	}

	public static synchronized Realm getDefaultInstance() {
		if (defaultConfiguration == null) {
			throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
		}
		if (defaultInstance == null) {
			defaultInstance = new Realm(defaultConfiguration);
		}
		return defaultInstance;
	}

	public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
		if (defaultInstance != null && defaultInstance.configuration == configuration) {
			defaultInstance = null;
		}
		File file = configuration.getRealmFile();
		return !file.exists() || file.delete();
	}

	public void executeTransaction(Transaction transaction) {
		synchronized (tables) {
			transaction.execute(this);
			save();
		}
	}

	@SuppressWarnings("unchecked")
	public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
		synchronized (tables) {
			List<E> rows = (List<E>) (List<?>) tables.getOrDefault(clazz.getName(), new ArrayList<>());
			return new RealmQuery<>(rows);
		}
	}

	static Object fieldValue(Object row, String fieldName) {
		for (Class<?> c = row.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(row);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("Invalid field name: " + fieldName);
	}

	private void load() {
		File file = configuration.getRealmFile();
		if (!file.exists()) {
			return;
		}
		try {
			JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			for (Map.Entry<String, JsonElement> table : root.entrySet()) {
				Class<?> clazz = Class.forName(table.getKey());
				List<Object> rows = new ArrayList<>();
				for (JsonElement row : table.getValue().getAsJsonArray()) {
					rows.add(gson.fromJson(row, clazz));
				}
				tables.put(table.getKey(), rows);
			}
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}

	private void save() {
		JsonObject root = new JsonObject();
		for (Map.Entry<String, List<Object>> table : tables.entrySet()) {
			JsonArray rows = new JsonArray();
			for (Object row : table.getValue()) {
				rows.add(gson.toJsonTree(row));
			}
			root.add(table.getKey(), rows);
		}
		try {
			Files.write(configuration.getRealmFile().toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + configuration.getPath(), e);
		}
	}
}
