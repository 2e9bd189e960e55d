package com.selrobex.common.netty.codec.http;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>An OuptutStream which wraps around a ChannelHandlerContext(), effectively providing streaming of chunked http reposonse</p>
 *
 */
public final class ByteBufHttpOutputStream extends OutputStream {

	/**
	 * The channel context to which we are writing
	 */
	private final ChannelHandlerContext mChannelHandlerContext;

	/**
	 * The underlying buffer that data to sent out are collected in
	 */
	private ByteBuf mByteBuf;

	/**
	 * A buffer for the {@link #write(int)} method
	 */
	private final byte[] mBuffer = new byte[1];

	/**
	 * Maximum length of buffer before it's written
	 */
	private final static int MAX_SIZE = 1024 * 1024;

	/**
	 * Whether this stream is closed
	 */
	private boolean mClosed = false;

	/**
	 * Listener that is invoked each time a non-final chunk of the response is written
	 */
	private ChannelFutureListener mOnWrite;

	/**
	 * Listener that is invoked when the last part of the chunked response is written
	 */
	private ChannelFutureListener mOnLastWrite;

	/**
	 * An optional promise to use when we are writing our last chunk
	 */
	private final ChannelPromise mPromise;

	/**
	 * Whether or not the stream is in an error state
	 */
	private boolean mInErrorState = false;

	/**
	 * If in an error state, the exception that put us there
	 */
	private Throwable mException = null;

	/**
	 * Only records the failure. It surfaces as an IOException on the next write, flush or close,
	 * not on the call that queued the failing chunk.
	 */
	private final class FailedWriteListener implements ChannelFutureListener {

		@Override
		public void operationComplete(ChannelFuture future) throws Exception {
			if (!future.isSuccess()) {
				mInErrorState = true;
				mException = future.cause();
			}

		}
	}

	private final FailedWriteListener mFailedWriteListener = new FailedWriteListener();

	/**
	 * CTOR
	 *
	 * @param theChannelHandlerContext
	 * 		the channel handler whoes write method we'll use to actually send the chunked responses
	 * @param theChannelPromise
	 * 		optional promise to be supplied when we are writing the last http chunk
	 */
	private ByteBufHttpOutputStream(ChannelHandlerContext theChannelHandlerContext, ChannelPromise theChannelPromise) {
		mChannelHandlerContext = theChannelHandlerContext;

		// This buffer belongs to the stream and is released only in dispose().
		mByteBuf = theChannelHandlerContext.alloc().buffer();

		mPromise = theChannelPromise;
	}

	/**
	 * Create a stream for the supplied context
	 *
	 * @param theChannelHandlerContext
	 * 		the channel handler context whoes write method this stream uses to send http chunks
	 *
	 * @return a {@link ByteBufHttpOutputStream} based on this stream
	 */
	public static ByteBufHttpOutputStream create(ChannelHandlerContext theChannelHandlerContext) {
		return create(theChannelHandlerContext, null);
	}

	/**
	 * Create a new {@link ByteBufHttpOutputStream} with the given parameters
	 *
	 * @param theChannelHandlerContext
	 * 		the channel context
	 * @param theChannelPromise
	 * 		optional promise to use while writing the last chunk
	 *
	 * @return a new {@link ByteBufHttpOutputStream}
	 */
	public static ByteBufHttpOutputStream create(ChannelHandlerContext theChannelHandlerContext, ChannelPromise theChannelPromise) {
		return new ByteBufHttpOutputStream(theChannelHandlerContext, theChannelPromise);
	}

	/**
	 * Set the listener to the non-final chunk writes
	 *
	 * @param theOnWrite
	 * 		the listener for each non-final chunk write
	 */
	public void setOnWrite(ChannelFutureListener theOnWrite) {
		mOnWrite = theOnWrite;
	}

	/**
	 * Set the listener to the last write
	 *
	 * @param theOnLastWrite
	 * 		the listener for the last chunk write
	 */
	public void setOnLastWrite(ChannelFutureListener theOnLastWrite) {
		mOnLastWrite = theOnLastWrite;
	}

	private void assertNoError() throws IOException {
		if (mInErrorState) {
			if (mException == null) {
				throw new IOException("Stream in undefined error state");
			}
			else {
				throw new IOException(mException);
			}
		}
	}

	/**
	 * Clear all allocated resources
	 */
	public void dispose() {
		if (mClosed) {
			return;
		}

		mClosed = true;
		// Releases pending bytes without sending them. Use close() to send them and end the
		// response.
		mByteBuf.release();
	}

	@Override
	public void close() throws IOException {
		if (mClosed) {
			return;
		}

		try {
			assertNoError();

			// Sends any pending bytes, then the last-content marker that ends the chunked
			// response.
			sendLastByteBuf();

			mChannelHandlerContext.flush();
		} finally {
			// Runs even when an earlier error is thrown, so the buffer is always released once
			// close() is reached.
			dispose();
		}
	}

	@Override
	public void flush() throws IOException {
		if (mClosed) {
			throw new IOException("Stream is closed");
		}

		assertNoError();

		sendByteBuf();

		mChannelHandlerContext.flush();
	}

	@Override
	public void write(byte[] theBytes) throws IOException {
		if (mClosed) {
			throw new IOException("Stream is closed");
		}

		write(theBytes, 0, theBytes.length);
	}

	@Override
	public void write(byte[] theBytes, int theOffset, int theLength) throws IOException {
		if (mClosed) {
			throw new IOException("Stream is closed");
		}

		if (theOffset < 0 || theLength < 0 || theLength > theBytes.length) {
			throw new IndexOutOfBoundsException("Invalid length/offset");
		}

		assertNoError();

		// If we still fit within the allocated buffer space, just add to the current chunk
		if (mByteBuf.readableBytes() + theLength <= MAX_SIZE) {
			mByteBuf.writeBytes(theBytes, theOffset, theLength);
		}

		// otherwise, copy a specific chunk size.
		else {
			// send what exists
			if (mByteBuf.readableBytes() >= MAX_SIZE) {
				sendByteBuf();
			}

			int aCount = 0;
			int aOffset = theOffset;
			while (aCount < theLength) {
				int aLengthToAppend = Math.min(theLength - aCount, MAX_SIZE - mByteBuf.readableBytes());

				mByteBuf.writeBytes(theBytes, aOffset, aLengthToAppend);
				aCount += aLengthToAppend;
				aOffset += aLengthToAppend;

				if (mByteBuf.readableBytes() >= MAX_SIZE) {
					sendByteBuf();
				}
			}
		}

	}

	@Override
	public void write(int theByte) throws IOException {
		if (mClosed) {
			throw new IOException("Stream is closed");
		}

		// The one-byte array is reused on every call. Calls must not overlap.
		mBuffer[0] = (byte) theByte;

		write(mBuffer, 0, 1);
	}

	private ChannelFuture sendByteBuf() {
		return sendByteBuf(false);
	}

	private ChannelFuture sendLastByteBuf() {
		return sendByteBuf(true);
	}

	private ChannelFuture sendByteBuf(boolean isFinal) {
		ChannelFuture aResult = null;

		if (mByteBuf.readableBytes() > 0) {
			ChannelPromise aPromise = mChannelHandlerContext.newPromise();
			aPromise.addListener(mFailedWriteListener);

			// A copy is sent because mByteBuf is cleared and refilled right after.
			aResult = mChannelHandlerContext.writeAndFlush(new DefaultHttpContent(mByteBuf.copy()), aPromise);

			if (mOnWrite != null) {
				aResult.addListener(mOnWrite);
			}

			mByteBuf.clear();
		}

		// The final marker is sent even when no data is pending. Only this write uses the caller's
		// promise.
		if (isFinal) {
			ChannelPromise aPromise = mPromise != null ? mPromise : mChannelHandlerContext.newPromise();
			aPromise.addListener(mFailedWriteListener);

			// Send final content marker
			aResult = mChannelHandlerContext.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT, aPromise);

			if (mOnLastWrite != null) {
				aResult.addListener(mOnLastWrite);
			}
		}

		// Null when not final and nothing was pending.
		return aResult;

	}
}
