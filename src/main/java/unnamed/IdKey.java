/*
 * Mutable int key for hash tables: equal when values match, hashing to the value itself.
 */
package unnamed;

public final class IdKey
{
	public IdKey() {
	}

	public IdKey(int i) {
		value = i;
	}

	public final boolean equals(Object obj) {
		if (obj instanceof IdKey)
		{
			return ((IdKey)obj).value == value;
		} else
		{
			return false;
		}
	}

	public final int hashCode() {
		return value;
	}

	public int value;
}
