/*
 * Fixed-capacity circular queue: add writes at writePos and is silently dropped when full, poll
 * removes from head, and next cycles a read cursor over held items without removing them.
 */
package unnamed;

public final class RingBuffer
{
    public int count;
    private Object items[];
    private int writePos;
    private int readPos;
    private int head;

    public RingBuffer(int capacity)
    {
        items = new Object[capacity];
    }

    /**
     * Adopts the array as a full buffer, so adds are ignored until a poll frees a slot.
     */
    public RingBuffer(Object data[])
    {
        items = data;
        count = data.length;
    }

    public final Object peekAt(int offset)
    {
        return items[(offset + head) % items.length];
    }

    public final void clear()
    {
        while(poll() != null)
            ;
        count = 0;
        writePos = 0;
        readPos = 0;
        head = 0;
    }

    public final Object next()
    {
        Object data = items[(head + readPos) % items.length];
        readPos = (readPos + 1) % items.length;
        // The cursor wraps after the last held item, so with count 3 next visits offsets 0, 1, 2,
        // then 0 again.
        if(readPos > count - 1)
            readPos = 0;
        return data;
    }

    public final Object poll()
    {
        int next = (head + 1) % items.length;
        if(count > 0)
        {
            Object data = items[head];
            items[head] = null;
            head = next;
            count--;
            return data;
        } else
        {
            return null;
        }
    }

    public final void add(Object data)
    {
        int next = (writePos + 1) % items.length;
        if(count < items.length)
        {
            items[writePos] = data;
            writePos = next;
            count++;
        }
    }
}
