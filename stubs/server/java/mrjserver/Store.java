// Stand-in replacement of the app's server, for tests and tries: in-memory tables of rows.
package mrjserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {
	private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
	private final Map<String, Integer> ids = new HashMap<>();
	public Map<String, Object> seed = new HashMap<>();

	public synchronized List<Map<String, Object>> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
		int id = ids.merge(table, 1, Integer::sum);
		row.putIfAbsent("id", String.valueOf(id));
		table(table).add(row);
		return row;
	}

	public synchronized Map<String, Object> find(String table, String field, Object value) {
		for (Map<String, Object> r : table(table))
			if (String.valueOf(r.get(field)).equals(String.valueOf(value))) return r;
		return null;
	}

	public synchronized List<Map<String, Object>> where(String table, String field, Object value) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> r : table(table))
			if (String.valueOf(r.get(field)).equals(String.valueOf(value))) l.add(r);
		return l;
	}

	public synchronized int delete(String table, String field, Object value) {
		List<Map<String, Object>> t = table(table);
		int n = t.size();
		t.removeIf(r -> String.valueOf(r.get(field)).equals(String.valueOf(value)));
		return n - t.size();
	}

	public static List<Map<String, Object>> page(List<Map<String, Object>> rows, int page, int pageSize) {
		if (pageSize <= 0) return rows;
		int from = Math.max(0, (page - 1) * pageSize);
		return from >= rows.size() ? new ArrayList<>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageSize)));
	}
}
