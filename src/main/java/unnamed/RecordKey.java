/*
 * Holds an id, two flags and an object array as one record. Because equality and the hash depend
 * on id alone, a fresh key with the same id finds or replaces the stored one in a Vector or hash
 * table.
 */
package unnamed;

/**
 * Key identified by id alone: equals and hashCode ignore toggles, isSet and data.
 */
public final class RecordKey {
    public int id;
    public boolean toggles,isSet;
    public Object[] data;
    
    public RecordKey(int id, boolean toggles, boolean isSet, Object[] data)
    {
        this.id = id;
        this.toggles = toggles;
        this.isSet = isSet;
        this.data = data;
    }
    
    public final boolean equals(Object temp) {
        if (temp instanceof RecordKey) 
        {
            RecordKey k  = (RecordKey)temp;
            if(k.id == this.id)
                return true;

            return false;
        }
        return false;
    }

    public final int hashCode() {
        return this.id;
    }
}
