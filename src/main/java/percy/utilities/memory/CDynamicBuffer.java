/*
 * Keeps a growable byte array in which the live data sits at m_offset and runs for m_length bytes.
 * Appends write after that data and grow the array in 1024-byte steps when needed. Extrace
 * consumes bytes from the front by moving the offset forward, and a later growth copies the live
 * bytes back to index 0. Get_buffer and Get_offset expose the internal array so readers can read
 * in place without a copy.
 */
package percy.utilities.memory;

public class CDynamicBuffer {
	private static final int MEMORY_STEP = 1024;
	
	private byte [] m_buffer  = new byte[0];
	private int m_offset = 0;
	private int m_length = 0;
	
	/**
	 * Returns the internal array, not a copy; only the bytes from Get_offset() to Get_offset() +
	 * Get_length() are valid.
	 */
	public byte[] Get_buffer(){
		return m_buffer;
	}
	
	public int Get_offset() {
		return m_offset;
	}
	
	public int Get_length() {
		return m_length;
	}
	
	public void Append(byte[] buffer){
		Append(buffer, 0, buffer.length);
	}
	
	public void Increase_size(int length) {
		// Here length is the total number of bytes to hold starting from m_offset, counting the
		// bytes already stored. Room before m_offset is not counted, so a buffer whose front was
		// consumed is compacted on its next growth.
		if (m_buffer.length - m_offset < length) {
			byte[] buffer = m_buffer;
			m_buffer = new byte[align_size(length)];			
			// Moves the live bytes to index 0 of the new array, which is why m_offset resets to 0
			// just below.
			System.arraycopy(buffer, m_offset, m_buffer, 0, m_length);
			m_offset = 0;
		}
	}
	
	public void Append(byte[] buffer, int offset, int length){
		
		// Grows only when the new bytes would run past the end of the array. Increase_size then
		// gets the full size needed, for example 1000 stored + 600 new = 1600, which rounds up to
		// 2048.
		if (m_length + length > m_buffer.length - m_offset) {			
			int new_len = m_length + length;			
			Increase_size(new_len);
		}		
		
		System.arraycopy(buffer, offset,  m_buffer, m_offset + m_length, length);
		
		m_length += length;
	}
	
	public  void write(byte buffer[], int offset, int length){
		Append(buffer, offset, length);
	}
	
	public int size(){
		return m_length;
	}
	
	public byte[] toByteArray() {
		byte [] ret = new byte[m_length];
		System.arraycopy(m_buffer, m_offset, ret, 0, m_length);
		return ret;
	}
	
	/**
	 * Keeps the allocated array, so capacity is reused and old bytes are simply overwritten later.
	 */
	public void reset() {
		m_offset = 0;
		m_length = 0;		
	}

	public void Extrace(int length) {
		// Any length below 0 or above m_length is ignored with no error, so the buffer is left
		// unchanged.
		if (length>=0 && length <= m_length) {
			m_offset += length;
			m_length -= length;
		}
	}
	
	public void Append(byte c){
		byte buffer[] = new byte[1];
		buffer[0] = c;
		Append(buffer);		
	}

	public int Get_space() {
		return m_buffer.length - (m_offset + m_length);
	}
	
	private int align_size(int size) {		
		// Rounds up to a multiple of MEMORY_STEP: 1 and 1024 both give 1024, 1025 gives 2048, and
		// 0 gives 1024.
		return size == 0 ? MEMORY_STEP : ((size - 1) / MEMORY_STEP + 1) * MEMORY_STEP;
	}
}
