/*
 * Pair lookup: each key is a short[] whose first two entries are matched; null when none match.
 */
package unnamed;

public final class PairTable
{
	public PairTable(Object keyList[], Object valueList[]) {
		keys = keyList;
		values = valueList;
	}

	public final Object[] find(int i, int j) {
		for (int k = 0; k < keys.length; k++)
		{
			short pair[] = (short[])keys[k];
			if (pair[0] == i && pair[1] == j)
				return values;
		}

		return null;
	}

	private Object keys[];
	private Object values[];
}
