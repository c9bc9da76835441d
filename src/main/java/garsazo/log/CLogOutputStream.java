/*
 * Gathers bytes written to it and, on each flush, turns them into one string. That string is
 * printed to standard output and logged at SEVERE, so wrapping it in a PrintStream routes printed
 * text into the logger.
 */
package garsazo.log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import percy.utilities.memory.CDynamicBuffer;

public class CLogOutputStream extends OutputStream
{
    public CLogOutputStream(Logger logger)
    {
        m_logger = logger;
    }
    
    /**
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException 
    {
        m_buffer.Append((byte)b);
    }
    
    /**
     * @see java.io.OutputStream#flush()
     */
    public void flush()
    {
        byte[] buffer = m_buffer.Get_buffer();
        // Bytes are decoded with the platform default charset, so multi-byte text depends on that
        // setting.
        String str = new String(buffer, m_buffer.Get_offset(), m_buffer.Get_length());
        System.out.println(str);
        // The buffer is reset before logging, so each flush emits only what was written since the
        // last one.
        m_buffer.reset();
        m_logger.severe(str);
    }

    ///
    /// \brief 输出日志的对象。
    ///
    private Logger  m_logger;

    ///
    /// \brief 缓冲区，用以缓冲写入的日志信息。
    ///
    private CDynamicBuffer m_buffer = new CDynamicBuffer();
}
