/*
 * Exercises garsazo's looper, timers, XML reading and writing, log manager and small utilities on
 * the calling thread's looper, by pumping Update by hand. Pump_until is the shared driver, and the
 * percy tests import it too. The fields give the looper tests a call counter and two updatees, one
 * of which registers the other while it is being updated.
 */
package garsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import garsazo.function_object.Function;
import garsazo.log.CLogOutputStream;
import garsazo.log.LogManager;
import garsazo.looper.IUpdatee;
import garsazo.looper.Looper;
import garsazo.timer.Timer;
import garsazo.xml.DomUtil;
import garsazo.xml.XmlInputStream;
import garsazo.xml.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * garsazo's jobs, called as a caller calls them, on this thread's looper.
 */
public class CGarsazoTest
{
	/**
	 * Counts calls of m_count and of the dropped updatee, so each test can check how many times
	 * the looper called back.
	 */
	private AtomicInteger m_calls = new AtomicInteger();
	private Runnable m_count = () -> m_calls.incrementAndGet();
	private IUpdatee m_added = () -> true;
	/**
	 * Registers m_added from inside its own update, which exercises adding an updatee while the
	 * looper is iterating.
	 */
	private IUpdatee m_adding = () -> { Looper.Instance().Add_updatee(m_added); return true; };
	
	/**
	 * Updates this thread's looper until condition holds.
	 */
	public static void Pump_until(Callable<Boolean> condition) throws Exception
	{
		// Gives up to 1000 rounds with a 5 ms sleep between them, roughly 5 s plus update time,
		// before failing with "timed out".
		for(int i = 0; i < 1000; i++)
		{
			Looper.Instance().Update();
			if(condition.call())
			{
				return;
			}
			Thread.sleep(5);
		}
		fail("timed out");
	}
	
	private Function count() throws Exception
	{
		// Wraps m_count's run method in a Function, so the looper and timers can invoke it like
		// any function object.
		return new Function(m_count, Runnable.class.getMethod("run"));
	}
	
	@Test
	public void Looper_runs_one_shot_and_repeating_timers_and_delayed_functions() throws Exception
	{
		Timer once = new Timer(count());
		once.Set_interval(20);
		assertEquals(0, once.Start());
		Pump_until(() -> m_calls.get() == 1);
		// This waits two more intervals and updates again; a count still at 1 shows the one-shot
		// timer did not fire again.
		Thread.sleep(40);
		Looper.Instance().Update();
		assertEquals(1, m_calls.get());
		
		Timer repeating = new Timer(count());
		repeating.Set_continuous(true);
		repeating.Set_interval(10);
		repeating.Start();
		// Four calls at a 10 ms interval show the continuous timer restarting itself, and Stop
		// keeps it from firing in later tests.
		Pump_until(() -> m_calls.get() >= 4);
		repeating.Stop();
		
		Looper.Instance().Add_delayed_function_object(count());
		int calls = m_calls.get();
		// A single Update runs the delayed function object exactly once.
		Looper.Instance().Update();
		assertEquals(calls + 1, m_calls.get());
	}
	
	@Test
	public void Looper_takes_an_updatee_added_during_an_update() throws Exception
	{
		Looper.Instance().Add_updatee(m_adding);
		try
		{
			assertTrue(Looper.Instance().Update());
			assertTrue(Looper.Instance().Update());
		}
		finally
		{
			// Both updatees are removed so that the looper this thread shares with later tests
			// does not keep calling them.
			Looper.Instance().Remove_updatee(m_adding);
			Looper.Instance().Remove_updatee(m_added);
		}
	}
	
	@Test
	public void Looper_drops_an_updatee_that_nothing_else_holds() throws Exception
	{
		IUpdatee dropped = () -> { m_calls.incrementAndGet(); return true; };
		Looper.Instance().Add_updatee(dropped);
		WeakReference<IUpdatee> reference = new WeakReference<IUpdatee>(dropped);
		dropped = null;
		// Runs GC up to 50 times at 10 ms intervals until the lambda is collected. Collection can
		// only succeed if the looper keeps no strong reference to it.
		for(int i = 0; i < 50 && reference.get() != null; i++)
		{
			System.gc();
			Thread.sleep(10);
		}
		assertNull(reference.get());
		Looper.Instance().Update();
		// The collected updatee is never called, so the count stays at 0.
		assertEquals(0, m_calls.get());
	}
	
	@Test
	public void Xml_parser_reads_every_document_of_a_stream_and_dom_util_writes_them() throws Exception
	{
		// Two documents sit back to back in one stream, and each Parse call returns the next one.
		XmlInputStream stream = new XmlInputStream(new ByteArrayInputStream("<a x='1'><b/></a><c/>".getBytes(StandardCharsets.US_ASCII)));
		XmlParser parser = new XmlParser();
		Element a = parser.Parse(stream);
		assertEquals("1", a.getAttribute("x"));
		assertEquals("c", parser.Parse(stream).getTagName());
		stream = new XmlInputStream(new ByteArrayInputStream("<d href='x/y'><e/></d>".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("e", ((Element) parser.Parse(stream).getFirstChild()).getTagName());
		// Attributes are written with double quotes, and only the end is compared because the text
		// may carry a prefix before the element.
		assertTrue(DomUtil.DomToString(a, "UTF-8").endsWith("<a x=\"1\"><b/></a>"));
		// The truncated "<a>" yields null rather than an element.
		assertNull(parser.Parse("<a>".getBytes(StandardCharsets.US_ASCII), 0, 3));
	}
	
	@Test
	public void Log_manager_sends_records_over_udp_and_to_a_file() throws Exception
	{
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		receiver.setSoTimeout(5000);
		File folder = Files.createTempDirectory("log").toFile();
		LogManager.instance().init("notes", "127.0.0.1", receiver.getLocalPort());
		LogManager.instance().addFileHandler(folder + "/log%g.txt", 100000, 1, false);
		PrintStream out = new PrintStream(new CLogOutputStream(LogManager.instance().getLogger()));
		out.print("note saved");
		out.flush();
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		receiver.receive(packet);
		// The datagram is decoded as GBK, and the prefix and suffix checked next give the record
		// layout: name, thread id, level SEVERE, then the method that flushed.
		String text = new String(packet.getData(), 0, packet.getLength(), "GBK");
		assertTrue(text, text.startsWith("notes (tid=") && text.endsWith("(SEVERE): garsazo.log.CLogOutputStream.flush():note saved"));
		assertTrue(new String(Files.readAllBytes(new File(folder, "log0.txt").toPath())).contains("note saved"));
	}
	
	@Test
	public void Utilities_do_their_sums() throws Exception
	{
		// UTF-8 bytes that were wrongly read as ISO-8859-1 are turned back into the original "笔记".
		assertEquals("笔记", EncodingUtil.reDecodeAsUtf8(new String("笔记".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
		assertNull(EncodingUtil.reDecode("x", "ISO-8859-1", "no-such-charset"));
		
		IdAllocator ids = new IdAllocator();
		assertEquals(Integer.valueOf(1), ids.allocId());
		assertEquals(Integer.valueOf(2), ids.allocId());
		// Id 1 is recycled and handed out again before the next new id, which is 3.
		ids.recycleId(1);
		assertEquals(Integer.valueOf(1), ids.allocId());
		assertEquals(Integer.valueOf(3), ids.allocId());
		
		// The true cases are powers of two no larger than the second argument. The values 0, 6, 12
		// and one above the limit, and a limit of 6, all give false.
		assertTrue(NumberUtil.isBit(1, 1) && NumberUtil.isBit(4, 8) && NumberUtil.isBit(8, 8));
		assertFalse(NumberUtil.isBit(6, 8) || NumberUtil.isBit(12, 16) || NumberUtil.isBit(0, 8) || NumberUtil.isBit(16, 8)
				|| NumberUtil.isBit(2, 6));
		
		assertTrue(PathUtil.getResourceAsStream("robolectric.properties") != null);
		assertNull(PathUtil.getResourceAsStream("no/such/resource"));
		
		// Each byte becomes two uppercase hex digits, and the separator goes only between bytes.
		assertEquals("0A:FF:00", StringUtil.Bin_to_hex(new byte[] { 0x0A, (byte) 0xFF, 0 }, ':'));
		
		final CountDownLatch ran = new CountDownLatch(1);
		// The task runs on the manager's timer thread, so the latch lets this thread wait for it
		// for up to 5 s.
		TimerManager.instance().getTimer().schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				ran.countDown();
			}
		}, 10);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
