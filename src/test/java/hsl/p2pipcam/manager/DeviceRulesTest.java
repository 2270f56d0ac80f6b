/*
 * Tests for small rules: ByteBufferUtils' byte conversions, Device's YUV420 to RGB565 conversion,
 * which message row gets an alarm snapshot, and whether ThreadPoolExecutor still runs tasks while
 * its workers are blocked.
 */
package hsl.p2pipcam.manager;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.telberix.p2p.ByteBufferUtils;
import com.threadpool.ThreadPoolExecutor;

import hsl.p2pipcam.AppTestBase;
import hsl.p2pipcam.bean.MessageModel;
import hsl.p2pipcam.store.MessageDao;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DeviceRulesTest extends AppTestBase {

	@Test
	public void startCodeAndLengthRoundTrip() {
		// Values with the top bits set must survive both the 4-byte and the 2-byte conversion.
		assertEquals(0xFFFEAA55, ByteBufferUtils.bytes4ToInt(ByteBufferUtils.intToBytes4(0xFFFEAA55)));
		assertEquals(0xFFFE, ByteBufferUtils.bytes2ToInt(ByteBufferUtils.intToBytes2(0xFFFE)));
	}

	@Test
	public void yuvWhiteBlackRed() {
		// 6x2 frame: white, black and red 2x2 blocks (I420)
		int[][] blocks = { { 255, 128, 128 }, { 0, 128, 128 }, { 76, 85, 255 } };
		byte[] yuv = new byte[18];
		for (int i = 0; i < 12; i++) {
			// i % 6 / 2 gives each pixel's block: columns 0-1 give block 0, 2-3 block 1, 4-5 block
			// 2. It works the same for row 2, i = 6..11.
			yuv[i] = (byte) blocks[i % 6 / 2][0];
		}
		// One chroma sample per 2x2 block: U at 12..14 and V at 15..17, so 12 + 3 + 3 = 18 bytes.
		for (int b = 0; b < 3; b++) {
			yuv[12 + b] = (byte) blocks[b][1];
			yuv[15 + b] = (byte) blocks[b][2];
		}
		// 12 pixels at 2 bytes each.
		byte[] rgb = new byte[24];
		new Device().YUV420ToRGB565(yuv, rgb, 6, 2);
		ShortBuffer px = ByteBuffer.wrap(rgb).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		// White has all 16 bits set, black none, and red only the top 5 bits, 0xF800.
		int[] want = { 0xFFFF, 0, 0xF800 };
		for (int i = 0; i < 12; i++) {
			assertEquals("pixel " + i, want[i % 6 / 2], px.get(i) & 0xffff);
		}
	}

	// the alarm's row id gets the snapshot; only rows with a picture count
	@Test
	public void alarmPictureGoesToItsMessage() {
		// SMART and CAM each get one message row with an empty path.
		for (String did : new String[] { SMART, CAM }) {
			MessageModel m = new MessageModel();
			m.setDid(did);
			m.setPath("");
			MessageDao.getInstance(app).saveMessage(m);
		}
		store(CAM, 0);
		store("VSTA000000ZZZZZ", 0);
		startService();
		waitOnline(CAM);
		deviceManager.CallBack_AlarmMessage(device(CAM).getUserid(), 1);
		waitFor("alarm picture", () -> MessageDao.getInstance(app).getPictureCount(CAM) == 1);
		// The picture must go only to CAM's row; SMART's row stays without one.
		assertEquals(0, MessageDao.getInstance(app).getPictureCount(SMART));
		// a camera's own picture while an offline one's alarm waits for its picture
		deviceManager.CallBack_AlarmMessage(device("VSTA000000ZZZZZ").getUserid(), 1);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// A small 2x2 JPEG stands in as the snapshot.
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpg);
		deviceManager.CallBack_SnapShot(device(CAM).getUserid(), jpg.toByteArray(), jpg.size());
		// CAM's snapshot must not be counted again while the other device's alarm waits.
		assertEquals(1, MessageDao.getInstance(app).getPictureCount(CAM));
	}

	// receive loops never return: the pool must still run new tasks
	@Test
	public void poolOutlivesEndlessTasks() throws Exception {
		Semaphore hold = new Semaphore(0), ran = new Semaphore(0);
		// Eight tasks block on hold in the pool obtained with 4; a later task must still run
		// within 5 s.
		for (int i = 0; i < 8; i++) {
			ThreadPoolExecutor.getThreadPool(4).execute(hold::acquireUninterruptibly);
		}
		ThreadPoolExecutor.getThreadPool().execute(ran::release);
		boolean ok = ran.tryAcquire(5, TimeUnit.SECONDS);
		// The blocked tasks are released before the assert, so they end even if the check fails.
		hold.release(8);
		assertTrue(ok);
	}
}
