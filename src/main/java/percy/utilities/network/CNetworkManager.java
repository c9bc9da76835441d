package percy.utilities.network;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

import garsazo.looper.IUpdatee;
import garsazo.looper.Looper;

/**
 * This is a single shared selector, polled by Looper through Update. Every channel registers with
 * this instance.
 */
public class CNetworkManager implements IUpdatee
{
	private static CNetworkManager s_instance = new CNetworkManager();
	Selector m_selector;
	
	public CNetworkManager() {
		try {
			m_selector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Looper.Instance().Add_updatee(this);
	}
	
	public static CNetworkManager Instance()
	{
		return s_instance;
	}
	
	public Selector Get_selector()
	{
		return m_selector;
	}
	
	@Override
	public Boolean Update() {		
		int n;
		try {
			// selectNow does not block, so Update never stalls the looper.
			n = m_selector.selectNow();
		} catch (IOException e) {
			e.printStackTrace();
			
			return true;
		}
		
		
		if (n != 0) {
			Set<SelectionKey> sks = m_selector.selectedKeys();
			// One key can be connectable, writable and readable at once. Each ready state gets its
			// own callback, in that order. A key that a callback cancelled is skipped.
			for (SelectionKey sk : sks) {
				if (sk.isValid() && sk.isConnectable()) {
					CNetworkChannel channel = (CNetworkChannel)sk.attachment();						
					channel.Connecting_result();					
				}
				
				if (sk.isValid() && sk.isWritable()) {
					CNetworkChannel channel = (CNetworkChannel)sk.attachment();						
					channel.Write();
				}
				
				if (sk.isValid() && sk.isReadable()) {
					CNetworkChannel channel = (CNetworkChannel)sk.attachment();					
					
					channel.Read();
				}
			}
			// handled keys must leave the selected set so later events are reported again
			sks.clear();
			
			return true;						
		}
		
		return true;
	}
	
}
