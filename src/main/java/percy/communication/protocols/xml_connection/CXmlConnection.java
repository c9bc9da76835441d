/*
 * Turns a byte stream from a CAbstractConnection into XML elements and turns elements back into
 * bytes. Incoming bytes are appended to m_buffer and split at zero bytes, and each piece is parsed
 * and passed to the observer. Send serializes an element as UTF-8 and hands it to the connection,
 * and close events from the connection are forwarded too.
 */
package percy.communication.protocols.xml_connection;

import java.io.UnsupportedEncodingException;

import garsazo.xml.DomUtil;
import garsazo.xml.XmlParser;

import org.w3c.dom.Element;

import percy.communication.abstract_connection.CAbstractConnection;
import percy.communication.abstract_connection.IAbstractConnectionObserver;
import percy.utilities.memory.CDynamicBuffer;
import percy.utilities.observer.CObservable;

public class CXmlConnection implements IAbstractConnectionObserver
{
	private CObservable<IXmlConnectionObserver> m_observer;
	private XmlParser m_xml_parser;
	
	private CAbstractConnection m_connection;
	
	private CDynamicBuffer m_buffer;
	
	public CXmlConnection(CAbstractConnection a_connection)
	{
		this.m_observer = new CObservable<IXmlConnectionObserver>();
		this.m_xml_parser = new XmlParser();
		this.m_buffer = new CDynamicBuffer();
		
		this.m_connection = a_connection;
		this.m_connection.Set_observer(this);
	}
	
	public void Set_observer(IXmlConnectionObserver observer)
	{
		this.m_observer.Set_observer(observer);
	}
	
	public int Send(Element message)
	{
		int result;
		
		String text = DomUtil.DomToString(message, "UTF-8");
		try
		{
			result = this.m_connection.Send(text.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// Result 9 is returned when UTF-8 encoding is unavailable; other results come from the
			// connection's Send.
			result = 9;
		}
		
		return result;
	}
	
	public void Disconnect()
	{
		this.m_connection.Disconnect();
	}

	@Override
	public void Data_received(CAbstractConnection a_connection, byte[] buff)
	{
		this.m_buffer.Append(buff);
		byte[] ab_buffer = this.m_buffer.Get_buffer();
		// Messages are zero-terminated; handle every complete one in the buffer
		boolean found = true;
		while(found)
		{
			found = false;
			// Example: for buffered bytes A B 0 C, i reaches 2, Parse gets the offset and 2, and
			// Extrace is called with 3, covering the message and its zero. The scan then restarts,
			// and C waits for more data. A null parse result is not passed on.
			for(int i = 0; i < this.m_buffer.Get_length(); i++)
			{
				if(ab_buffer[this.m_buffer.Get_offset() + i] == 0)
				{
					Element element =  this.m_xml_parser.Parse(ab_buffer, this.m_buffer.Get_offset(), i);
					if(element != null)
					{
						this.m_observer.Get_observer().Xml_received(this, element);
					}
					this.m_buffer.Extrace(i + 1);
					found = true;
					break;
				}
			}
		}
	}

	@Override
	public void Connection_closed(CAbstractConnection a_connection)
	{
		this.m_observer.Get_observer().Connection_closed(this);
	}
}
