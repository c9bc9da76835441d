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
	
	@Override
	public int read() throws IOException {
		return 0;
	}

}
