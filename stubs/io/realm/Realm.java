// Stand-in for Realm's io.realm.Realm (its runtime is native and cannot load on the JVM or under Robolectric).
// Keeps the objects of each stored class in memory and writes them, as JSON, to the file "default.realm" in the
// app's files folder after each transaction; the file is read back by the first getDefaultInstance of a process.
// The file also holds its schema version and each class's field names ("__version", "__schema"): a file older than
// the configuration's version is brought up by the configuration's migration, and must then match the model classes.
// Only the members the project calls.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Realm implements Closeable {

	public interface Transaction {
		void execute(Realm realm);
	}

	private static File filesDir;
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
		filesDir = context.getFilesDir();
		if (defaultConfiguration == null) {
			defaultConfiguration = new RealmConfiguration(defaultRealmFile());
		}
	}

	static synchronized File defaultRealmFile() {
		if (filesDir == null) {
			throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
		}
		return new File(filesDir, "default.realm");
	}

	public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
		if (configuration == null) {
			throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
		}
		defaultConfiguration = configuration;
		defaultInstance = null;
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

	public void deleteAll() {
		synchronized (tables) {
			tables.clear();
		}
	}

	/** Each transaction is saved when it ends, so an instance holds nothing to release. */
	@Override
	public void close() {
	}

	@SuppressWarnings("unchecked")
	public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
		synchronized (tables) {
			List<E> rows = (List<E>) (List<?>) tables.getOrDefault(clazz.getName(), new ArrayList<>());
			return new RealmQuery<>(rows);
		}
	}

	/** Stores a copy of the object (saved to the file when the transaction ends) and returns that copy. */
	@SuppressWarnings("unchecked")
	public <E extends RealmModel> E copyToRealm(E object) {
		synchronized (tables) {
			E copy = (E) gson.fromJson(gson.toJsonTree(object), object.getClass());
			tables.computeIfAbsent(object.getClass().getName(), name -> new ArrayList<>()).add(copy);
			return copy;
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
				if (table.getKey().startsWith("__")) {
					continue;
				}
				Class<?> clazz = Class.forName(table.getKey());
				List<Object> rows = new ArrayList<>();
				for (JsonElement row : table.getValue().getAsJsonArray()) {
					rows.add(gson.fromJson(row, clazz));
				}
				tables.put(table.getKey(), rows);
			}
			long version = root.has("__version") ? root.get("__version").getAsLong() : 0;
			if (version != configuration.getSchemaVersion()) {
				migrate(root, version);
			}
		} catch (IOException | ClassNotFoundException | JsonParseException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}

	/** Runs the configuration's migration on the file's schema, checks the result against the model, and saves. */
	private void migrate(JsonObject root, long version) {
		long newVersion = configuration.getSchemaVersion();
		if (version > newVersion) {
			throw new IllegalArgumentException("Provided schema version " + newVersion + " is less than last set version " + version + ".");
		}
		if (configuration.getMigration() == null) {
			throw new IllegalStateException("Migration is required due to the schema version change from " + version + " to " + newVersion);
		}
		RealmSchema schema = new RealmSchema();
		if (root.has("__schema")) {
			for (Map.Entry<String, JsonElement> stored : root.getAsJsonObject("__schema").entrySet()) {
				RealmObjectSchema objectSchema = schema.get(stored.getKey());
				for (JsonElement field : stored.getValue().getAsJsonArray()) {
					objectSchema.addField(field.getAsString(), Object.class);
				}
			}
		}
		configuration.getMigration().migrate(new DynamicRealm(schema), version, newVersion);
		for (String className : tables.keySet()) {
			Class<?> clazz = modelClass(className);
			Set<String> migrated = schema.get(clazz.getSimpleName()).getFieldNames();
			if (!migrated.equals(modelFields(clazz))) {
				throw new IllegalStateException("Migration is required: class '" + clazz.getSimpleName() + "' has fields "
						+ modelFields(clazz) + ", the migrated file " + migrated);
			}
		}
		save();
	}

	private static Class<?> modelClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The fields Realm stores for a model class: its non-static, non-transient fields. */
	static Set<String> modelFields(Class<?> clazz) {
		Set<String> fields = new LinkedHashSet<>();
		for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
					fields.add(field.getName());
				}
			}
		}
		return fields;
	}

	private void save() {
		JsonObject root = new JsonObject();
		root.addProperty("__version", configuration.getSchemaVersion());
		JsonObject schema = new JsonObject();
		for (String className : tables.keySet()) {
			JsonArray fields = new JsonArray();
			Class<?> clazz = modelClass(className);
			for (String field : modelFields(clazz)) {
				fields.add(field);
			}
			schema.add(clazz.getSimpleName(), fields);
		}
		root.add("__schema", schema);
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
