// Stand-in for Realm's io.realm.RealmQuery: filters the stored objects of one class by field values.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
	private final List<E> rows;

	RealmQuery(List<E> rows) {
		this.rows = new ArrayList<>(rows);
	}

	public RealmQuery<E> equalTo(String fieldName, String value) {
		rows.removeIf(row -> !Objects.equals(Realm.fieldValue(row, fieldName), value));
		return this;
	}

	public E findFirst() {
		return rows.isEmpty() ? null : rows.get(0);
	}

	public RealmResults<E> findAll() {
		return new RealmResults<>(rows);
	}
}
