/*
 * A map whose key set is fixed when it is built: values of existing keys may be replaced, but
 * adding a new key through put or putAll, removing a key or clearing the map throws
 * UnsupportedOperationException.
 */
package fr.belmerix.gind.workflow.deduction.resources.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FixedKeysMap<K, V> extends HashMap<K, V> {

	/**
	 * An unmodifiable snapshot of the constructor's keys, checked by containsKey, put and putAll;
	 * the map's own entries never gain or lose keys through the guarded methods, so the two stay
	 * equal.
	 */
	private final Set<K> keys;

	public FixedKeysMap(Map<K, V> initialValues) {
		super(initialValues);
		keys = Collections.unmodifiableSet(new HashSet<>(initialValues.keySet()));
	}

	@Override
	public boolean containsKey(Object key) {
		return keys.contains(key);
	}

	@Override
	public V put(K key, V value) {
		if (!keys.contains(key)) {
			throw new UnsupportedOperationException("Ajout de nouvelles clés interdit ! : " + key);
		}
		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException("Suppression des clés interdite !");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Effacement total interdit !");
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (K key : m.keySet()) {
			if (!keys.contains(key)) {
				throw new UnsupportedOperationException("Ajout de nouvelles clés interdit ! : " + key);
			}
		}
		super.putAll(m);
	}

	/**
	 * The demo only replaces the values of key1 and key2, so it runs without an exception.
	 */
	public static void main(String[] args) {
		Map<String, Object> initialData = new HashMap<>();
		initialData.put("key1", "value1");
		initialData.put("key2", 42);

		FixedKeysMap<String, Object> immutableMap = new FixedKeysMap<>(initialData);

		immutableMap.put("key1", "newValue1");
		immutableMap.put("key2", 100);

		System.out.println(immutableMap);
	}
}
