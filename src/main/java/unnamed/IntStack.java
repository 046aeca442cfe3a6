/*
 * Fixed-size int stack. push drops values once top reaches length minus one, so a stack of size n
 * holds at most n - 1 values. peek and pop return 0 when the stack is empty.
 */
package unnamed;

/**
 * 简单的int栈
 *
 */
public final class IntStack {
    public int top;

    private int[] data;

    public IntStack( int size ) {
        data = new int[size];
    }

    public final int get(int index) {
        return data[index];
    }

    public final void clear() {
        top = 0;
    }

    public final int peek() {
        return top > 0 ? data[top - 1] : 0;
    }

    public final int pop() {
        return top > 0 ? data[--top] : 0;
    }

    public final void push(int value) {
        if (top < data.length - 1) data[top++] = value;
    }
}
