/*
 * Writes one fixed sequence of values through several ByteWriter implementations and reads it back
 * through the matching reader. The writers are growable memory, a ByteBuffer, a page of a
 * PageManagerImpl and an off-heap buffer from a bounded pool. Further tests pin down how the
 * ByteBuffer writer behaves at its limit and how the pushback, stream and null adapters pass bytes
 * on.
 */
package com.selrobex.common.io.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.mem.MemDirectory;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.common.memory.buffer.LongByteBufferByteReader;
import com.selrobex.common.memory.buffer.LongByteBufferByteWriter;
import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteIOTest {

	/**
	 * The mix covers negative and extreme values for the variable-length forms and a non-ASCII
	 * string; readValues must read them in the same order.
	 */
	private static void writeValues(ByteWriter theWriter) throws IOException {
		theWriter.writeInt(-258);
		theWriter.writeLong(Long.MIN_VALUE + 7);
		theWriter.writeVInt(300);
		theWriter.writeVInt(-5);
		theWriter.writeVLong(Integer.MIN_VALUE);
		theWriter.writeVLong(-1);
		theWriter.writeShort((short) -2);
		theWriter.writeString("grüße");
		theWriter.writeFloat(1.5f);
		theWriter.writeDouble(-0.25);
	}

	private static void readValues(ByteReader theReader) throws IOException {
		assertEquals(-258, theReader.readInt());
		assertEquals(Long.MIN_VALUE + 7, theReader.readLong());
		assertEquals(300, theReader.readVInt());
		assertEquals(-5, theReader.readVInt());
		assertEquals(Integer.MIN_VALUE, theReader.readVLong());
		assertEquals(-1, theReader.readVLong());
		assertEquals(-2, theReader.readShort());
		assertEquals("grüße", theReader.readString());
		assertEquals(1.5f, theReader.readFloat(), 0);
		assertEquals(-0.25, theReader.readDouble(), 0);
	}

	@Test
	public void valuesReadBackThroughMemoryBufferAndPage() throws IOException {
		MemoryByteWriter aMemoryWriter = new MemoryByteWriter(4);
		writeValues(aMemoryWriter);
		// toArray hands the written bytes to the reader.
		readValues(new MemoryByteReader(aMemoryWriter.toArray()));

		ByteBuffer aBuffer = ByteBuffer.allocate(100);
		ByteBufferByteWriter aBufferWriter = new ByteBufferByteWriter(aBuffer);
		writeValues(aBufferWriter);
		assertFalse(aBufferWriter.isOverflowed());
		// flip sets the limit to the bytes written and rewinds, so the reader starts at 0.
		readValues(new ByteBufferByteReader(aBuffer.flip()));

		PageManagerImpl aManager = new PageManagerImpl(new MemDirectory(), "pages", new PagedFileImpl.Factory(), new SinglePage.Factory(), 1024, 128);
		Page aPage = aManager.newPage();
		PageByteWriter aPageWriter = aPage.write();
		writeValues(aPageWriter);
		// The page content is flushed before it is read back through a lookup by ID.
		aPageWriter.flush();
		readValues(aManager.getPage(aPage.getID()).read());
		aManager.close();

		MemoryPool aPool = MemoryPools.bounded(1024);
		OffHeapLongByteBuffer aOffHeap = LongByteBuffers.offHeap(aPool, 100);
		LongByteBufferByteWriter aOffHeapWriter = new LongByteBufferByteWriter(aOffHeap);
		// Writing starts at 0, which is where the reader over the same buffer then reads.
		aOffHeapWriter.setPosition(0);
		writeValues(aOffHeapWriter);
		readValues(new LongByteBufferByteReader(aOffHeap));
		aOffHeap.dispose();
		// After dispose, the pool has all of its memory back.
		assertEquals(aPool.size(), aPool.memLeft());
		aPool.close();
	}

	@Test
	public void bufferWriterFillsToLastByteThenFlagsOverflow() {
		ByteBuffer aBuffer = ByteBuffer.allocate(9);
		ByteBufferByteWriter aWriter = new ByteBufferByteWriter(aBuffer);
		// An 8-byte long plus one byte fill the 9 bytes exactly, without overflow.
		aWriter.writeLong(1);
		aWriter.writeByte((byte) 2);
		assertFalse(aWriter.isOverflowed());
		assertEquals(2, aBuffer.get(8));

		// The tenth byte has no room, so overflow is flagged and the position stays at 9.
		aWriter.writeByte((byte) 3);
		assertTrue(aWriter.isOverflowed());
		assertEquals(9, aWriter.getPosition());
	}

	@Test
	public void adaptersPassBytesOn() throws IOException {
		MemoryByteReader aReader = new MemoryByteReader(new byte[] { 7, 8, 1, 2 });
		aReader.setPosition(2);
		// Pushback bytes 7 and 8 come before the reader's remaining bytes 1 and 2, and positions
		// count from the first pushback byte.
		PushbackByteReader aPushback = new PushbackByteReader(aReader, new byte[] { 7, 8 });
		assertEquals(7, aPushback.readByte());
		assertEquals(1, aPushback.getPosition());
		// The short takes 8 from the pushback and 1 from the reader, giving big-endian 0x0801.
		assertEquals(0x0801, aPushback.readShort());
		assertEquals(3, aPushback.getPosition());

		MemoryByteWriter aMemoryWriter = new MemoryByteWriter();
		OutputStream aStream = new ByteWriterOutputStream(aMemoryWriter);
		// Only the low 8 bits are kept, so 0x1FF writes 0xFF, which reads as -1.
		aStream.write(0x1FF);
		aStream.write(new byte[] { 5, 6 });
		assertArrayEquals(new byte[] { -1, 5, 6 }, aMemoryWriter.toArray());

		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		ByteWriter aStreamWriter = ByteWriters.asByteWriter(aBytes);
		// 258 is written big-endian as 0, 0, 1, 2, and the slice from index 1 adds 8 and 7, six
		// bytes in all.
		aStreamWriter.writeInt(258);
		aStreamWriter.write(new byte[] { 9, 8, 7 }, 1, 2);
		assertEquals(6, aStreamWriter.getPosition());
		assertArrayEquals(new byte[] { 0, 0, 1, 2, 8, 7 }, aBytes.toByteArray());

		ByteWriter aNullWriter = ByteWriters.nullWriter();
		// The null writer drops the bytes, and its position stays 0.
		aNullWriter.writeString("dropped");
		assertEquals(0, aNullWriter.getPosition());
	}
}
