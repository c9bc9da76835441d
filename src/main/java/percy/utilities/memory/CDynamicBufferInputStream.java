package percy.utilities.memory;

import java.io.IOException;
import java.io.InputStream;

public class CDynamicBufferInputStream extends InputStream {

	private CDynamicBuffer m_buffer;
	
	/**
	 * The buffer is held by reference, so writes to it are visible through this stream.
	 */
	public CDynamicBufferInputStream(CDynamicBuffer buffer) {
		m_buffer = buffer;
	}
	
	/**
	 * Reads from the front of the buffer, consuming what it reads; -1 once it is empty.
	 */
	@Override
	public int read() throws IOException {
		if (m_buffer.size() == 0) {
			return -1;
		}
		int b = m_buffer.Get_buffer()[m_buffer.Get_offset()] & 0xFF;
		m_buffer.Extrace(1);
		return b;
	}

}
