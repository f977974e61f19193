/*
 * Byte ring buffer indexed by head and tail, with one slot always left free so that head equal to
 * tail means empty.
 */
package audio;

public class RingBuffer {

	public byte[] data;
	public int capacity;
	public int head, tail;

	public RingBuffer(int length) {
		this.capacity = length;
		data = new byte[length];
		head = tail = 0;
	}

	/**
	 * Example with capacity 8, head 2, tail 5: used is 3 and free is 8-5+2-1 = 4. Used and free
	 * always sum to capacity minus 1.
	 */
	public final int countBytes(boolean isFreeBytes) {
		int result = 0;
		if (isFreeBytes) {
			if (tail > head) {
				result = capacity - tail + head - 1;
			} else if (tail < head) {
				result = head - tail - 1;
			} else {
				result = capacity - 1;
			}
		} else {
			if (tail > head) {
				result = tail - head;
			} else if (tail < head) {
				result = capacity - head + tail;
			} else {
				result = 0;
			}
		}
		return result;
	}
}
