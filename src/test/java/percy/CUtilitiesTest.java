/*
 * Checks percy's byte-order, buffer, time, URI, id and network helpers, plus two widgets under
 * Robolectric so Android views can be built on the host.
 */
package percy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.Button;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import percy.communication.CUriUtility;
import percy.utilities.endian.CEndianUtility;
import percy.utilities.id_allocator.CUniqueIdGenerator;
import percy.utilities.memory.CDynamicBuffer;
import percy.utilities.memory.CDynamicBufferInputStream;
import percy.utilities.network.CNetworkUtility;
import percy.utilities.observer.CObservable;
import percy.utilities.time.CTimeUtility;
import percy.widgets.CFixedAspectRateButtonByWidth;
import percy.widgets.CRoundedCornerUtility;

/**
 * percy's utilities, and its two widgets under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class CUtilitiesTest
{
	@Test
	public void Endian_utility_converts_both_byte_orders()
	{
		// true means big-endian (most significant byte first) and false means little-endian.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, CEndianUtility.Int_to_bytes(0x01020304, true));
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, CEndianUtility.Int_to_bytes(0x01020304, false));
		// Reads from offset 1 big-endian: 0x01 then 0xFF gives 0x01FF, which is 511.
		assertEquals(511, CEndianUtility.Bytes_to_short(new byte[] { 0, 1, (byte) 0xFF }, 1, true));
		// Little-endian FE FF FF FF is 0xFFFFFFFE, which is -2 as an int.
		assertEquals(-2, CEndianUtility.Bytes_to_int(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, 0, false));
		assertEquals(-123456789012L, CEndianUtility.Bytes_to_long(CEndianUtility.Long_to_bytes(-123456789012L, true), 0, true));
		// The double's bytes are read back as a long and compared with its raw bits.
		assertEquals(Double.doubleToLongBits(2.5), CEndianUtility.Bytes_to_long(CEndianUtility.Double_to_bytes(2.5, false), 0, false));
		assertEquals(Float.floatToIntBits(2.5f), CEndianUtility.Bytes_to_int(CEndianUtility.Float_to_bytes(2.5f, true), 0, true));
	}
	
	@Test
	public void Dynamic_buffer_grows_consumes_and_reads_as_a_stream() throws Exception
	{
		CDynamicBuffer buffer = new CDynamicBuffer();
		buffer.Append(new byte[1500]);
		// Of the 1500 zero bytes, 1499 are removed, leaving one 0 in front of "bc", so the size is
		// 3.
		buffer.Extrace(1499);
		buffer.Append("bc".getBytes("UTF-8"));
		assertEquals(3, buffer.size());
		InputStream stream = new CDynamicBufferInputStream(buffer);
		assertEquals(0, stream.read());
		assertEquals('b', stream.read());
		// The stream reads the buffer as it is now, so bytes appended after the stream was created
		// are still read.
		buffer.Append((byte) 'd');
		assertEquals('c', stream.read());
		assertEquals('d', stream.read());
		assertEquals(-1, stream.read());
	}
	
	@Test
	public void Small_utilities_answer_their_callers()
	{
		assertNull(new CObservable<Object>().Get_observer());
		
		Date first = CTimeUtility.Build_date_by_time_string("10:30");
		// The same time string gives equal dates.
		assertEquals(first, CTimeUtility.Build_date_by_time_string("10:30"));
		Calendar time = Calendar.getInstance();
		time.setTime(CTimeUtility.Build_date_by_time_string("10:30:15"));
		// Hour, minute and second come from the string, and the millisecond is 0.
		assertEquals("10:30:15.0", time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE) + ":" + time.get(Calendar.SECOND)
				+ "." + time.get(Calendar.MILLISECOND));
		
		assertEquals("example.com", CUriUtility.Extract_domain("http://www.notes.example.com/a"));
		assertNull(CUriUtility.Extract_domain("not a uri"));
		// A URI without a host, like a non-URI string, yields null.
		assertNull(CUriUtility.Extract_domain("mailto:someone"));
		
		String id = CUniqueIdGenerator.Generate_id();
		assertEquals(36, id.length());
		assertNotEquals(id, CUniqueIdGenerator.Generate_id());
		
		String mac = CNetworkUtility.Get_mac_address();
		// The MAC may be null, empty or uppercase hex pairs joined by colons; the IP may be null
		// or a dotted quad outside 127.
		assertTrue(mac, mac == null || mac.matches("([0-9A-F]{2}(:[0-9A-F]{2})*)?"));
		String ip = CNetworkUtility.Get_local_ip();
		assertTrue(ip, ip == null || (ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127.")));
	}
	
	@Test
	public void Widgets_round_corners_and_keep_their_aspect_rate()
	{
		Button button = new Button(RuntimeEnvironment.getApplication());
		CRoundedCornerUtility.Make_rounded_corner(button, 0xff72CC55, 10);
		GradientDrawable background = (GradientDrawable) button.getBackground();
		assertEquals(0xff72CC55, background.getColors()[0]);
		// Index 7 is the last of the eight radii (an x and a y for each of four corners).
		assertEquals(10f, background.getCornerRadii()[7], 0);
		
		CFixedAspectRateButtonByWidth fixed = new CFixedAspectRateButtonByWidth(RuntimeEnvironment.getApplication(), null);
		fixed.Set_rate(4, 3);
		fixed.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY));
		// At 4:3, a width of 300 gives 300 * 3 / 4 = 225, and the exact 900 height spec is
		// ignored.
		assertEquals(225, fixed.getMeasuredHeight());
		fixed.Set_rate(0, 3);
		fixed.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
		// With a width part of 0 no ratio applies, and the height from the spec, 90, is kept.
		assertEquals(90, fixed.getMeasuredHeight());
	}
}
