package unnamed;

/**
 * Key identified by id alone: equals and hashCode ignore enabled, repeat and data.
 */
public final class RecordKey {
    public int id;
    public boolean enabled,repeat;
    public Object[] data;
    
    public RecordKey(int id, boolean enabled, boolean repeat, Object[] data)
    {
        this.id = id;
        this.enabled = enabled;
        this.repeat = repeat;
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
