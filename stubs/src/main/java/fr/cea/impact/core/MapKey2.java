// Stand-in for the host application's core library (fr.cea.impact.core): a two-part map key.
package fr.cea.impact.core;

import java.util.Objects;

public class MapKey2<K1, K2> {
	private final K1 key1;
	private final K2 key2;

	public MapKey2(K1 key1, K2 key2) {
		this.key1 = key1;
		this.key2 = key2;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MapKey2)) {
			return false;
		}
		MapKey2<?, ?> other = (MapKey2<?, ?>) o;
		return Objects.equals(key1, other.key1) && Objects.equals(key2, other.key2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key1, key2);
	}
}
