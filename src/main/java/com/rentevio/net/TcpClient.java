/*
 * Runs a TCP client on its own thread with a non-blocking channel and selector, exchanging frames
 * of a 4-byte little-endian length header followed by that many payload bytes; a header of 0 is a
 * heartbeat. start launches run and waits until the connect attempt is set up, after which
 * selector keys dispatch first to a connect handler and then to a read handler that reassembles
 * frames for the receiver. A heartbeat thread sends zero headers every 500 ms and ends the client
 * when nothing is read for 30 s. Shutdown goes through the quit flag; stop closes, joins and
 * resets everything so start can run again.
 */
package com.rentevio.net;

import android.util.Log;

import com.rentevio.common.utils.IOUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class TcpClient extends AbstractMessenger implements Runnable {
	private static final String TAG = "TcpClient";
	//
	private String serverIp;
	private int serverPort;
	private OnSocketStatuListener onSocketStatuListener;
	//
	private static final int READ_USER_DATA_ERROR = -2;

	private static final int WRITE_USER_DATA_ERROR = -3;

	private Selector selector;

	private SocketChannel client;

	// 是否连接成功
	private volatile boolean isConnected;
	// 是否初始化完毕
	private volatile boolean isInit;

	private Thread thread;

	// 请求退出标志
	private final AtomicBoolean quit = new AtomicBoolean(false);

	/**
	 * Time of the last read that returned bytes, set on connect; the heartbeat thread compares it
	 * with the current time.
	 */
	private volatile long prevCheckedHPTime;

	private volatile boolean enableHP = true;
	//
	private volatile boolean enableSendHP = true;

	// 退出原因：用户手动退出
	public static final int REASON_FROM_USER = 0;
	// 退出原因： 未检测到心跳包
	public static final int REASON_UNDETECT_HEARTBEAT_PACKET = 1;
	// 退出原因：其他异常错误
	public static final int REASON_ERROR = 2;

	// 客户断开连接原因，默认为错误
	private int reason = REASON_ERROR;

	// 是否打印出数据包的详细信息
	private static final boolean UD_PACKAGE_LOG = false;

	/**
	 * 2 MiB, i.e. 2,097,152 bytes: caps the send buffer, so payloads above 2,097,148 bytes are
	 * refused, and sizes the initial read buffer.
	 */
	private static final int BUFFER_SIZE = 1024 * 2048;

	private ByteBuffer hpBuffer;
	//
	private ByteBuffer sendBuffer;

	/**
	 * Makes the quit check and the reason write one step, so only the first exit request sets the
	 * reason.
	 */
	private final Object requestExitLock = new Object();
	// 写数据锁
	private final Object writeDataLock = new Object();

	/**
	 * Serializes start and stop around the thread field.
	 */
	private final Object runLock = new Object();

	/**
	 * 描述：构造方法
	 *
	 * @param serverIp   服务器地址
	 * @param serverPort 服务器端口
	 */
	public TcpClient(String serverIp, int serverPort) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		sendBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		hpBuffer = ByteBuffer.allocateDirect(4);
	}

	/**
	 * 发送退出请求
	 */
	private void requestExit(int reason) {
		synchronized (requestExitLock) {
			if (!quit.get()) {
				this.reason = reason;
				quit.set(true);
			}
		}
	}

	/**
	 * 描述：设置回调对象
	 *
	 * @param listener 回调对象
	 */
	public void setOnSocketStatuListener(OnSocketStatuListener listener) {
		onSocketStatuListener = listener;
	}

	/**
	 * Takes effect only before start, because run reads enableHP once when deciding whether to
	 * create the heartbeat thread.
	 */
	public void disableHeartbeatPacket() {
		enableHP = false;
	}

	/**
	 * Stops outgoing heartbeats only; the 30-second receive check still runs, so incoming traffic
	 * must keep the connection alive.
	 */
	public void disableSendHeartbeatPacket() {
		this.enableSendHP = false;
	}

	/**
	 * 启动客户端，往服务端尝试连接，阻塞等待初始化完毕
	 */
	public void start() {
		synchronized (runLock) {
			// A second start without stop in between does nothing, even after the earlier thread
			// has exited.
			if (thread == null) {
				thread = new Thread(this);
				thread.start();

				// 等待连接初始化
				while (!quit.get() && !isInit) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 判断客户端是否已经连接
	 *
	 * @return true：已连接
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * 描述：断开客户端连接
	 */
	public void stop() {
		// 关闭客户端
		requestExit(REASON_FROM_USER);
		//
		synchronized (runLock) {
			if (thread != null) {
				//
				while (!isInit) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 唤醒阻塞线程
				IOUtil.close(selector);
				//
				IOUtil.close(client);
				//
				try {
					// Closing the selector wakes the blocked select, and quit is already set, so
					// the loop ends and run finishes.
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The fields below are reset after join so the next start begins with the default
				// reason and a cleared quit flag.
				thread = null;
			}
		}
		//
		isConnected = false;
		//
		isInit = false;
		//
		reason = REASON_ERROR;
		//
		quit.set(false);
	}

	/**
	 * 发送心跳包
	 *
	 * @return 0：发送成功 <0:发送失败
	 */
	private int sendHP() {
		int count;
		if (isConnected) {
			try {
				hpBuffer.clear();
				// Puts four zero bytes, a length header of 0, which the read side treats as a
				// heartbeat.
				hpBuffer.putInt(Integer.reverseBytes(0));
				hpBuffer.flip();

				int remaining = hpBuffer.limit();
				count = 0;
				// Shares writeDataLock with send so a heartbeat never lands between a frame's
				// header and payload.
				synchronized (writeDataLock) {
					while (remaining > 0) {
						// A non-blocking write may accept 0 bytes when the socket buffer is full;
						// the loop then sleeps 1 ms and retries until all 4 bytes are out.
						while (remaining > 0 && (count = client.write(hpBuffer)) > 0) {
							remaining -= count;
						}
						if (remaining > 0) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Success returns 0; an exception returns -3, which makes the heartbeat thread
				// request exit.
				count = 0;
			} catch (Exception e) {
				Log.e(TAG, "write data error...");
				e.printStackTrace();
				count = WRITE_USER_DATA_ERROR;
			}
		} else {
			Log.w(TAG, "wait...");
			count = 0;
		}
		return count;
	}

	/**
	 * 发送数据
	 *
	 * @return <0：发送失败 >=0 ：发送成功 = 消息内容的长度
	 */
	@Override
	public int send(byte[] data, int offset, int length, String address) {
		int count;
		if (isConnected) {
			try {
				// 发送外部数据，先发送头部再发送实际数据
				synchronized (writeDataLock) {
					sendBuffer.clear();
					// reverseBytes makes the big-endian buffer store the length low byte first, so
					// length 5 becomes 05 00 00 00. The header is put before the size check, but a
					// rejected call returns 0 before anything is written.
					sendBuffer.putInt(Integer.reverseBytes(length));
					if (length > BUFFER_SIZE - 4) {
						Log.e(TAG, "发送数据超过最大限制");
						return 0;
					} else if (length > 0) {
						sendBuffer.put(data, offset, length);
					}

					sendBuffer.flip();

					int pos = sendBuffer.position();
					count = 0;
					// Loops until header and payload are fully written, sleeping 1 ms whenever the
					// channel accepts nothing.
					while (sendBuffer.remaining() > 0) {
						if ((count = client.write(sendBuffer)) > 0) {
							pos += count;
						} else {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						sendBuffer.position(pos);
					}
				}
				// Returns the payload length, excluding the 4-byte header; address is not used.
				return length;
			} catch (Exception e) {
				Log.e(TAG, "write data error...");
				e.printStackTrace();
				count = WRITE_USER_DATA_ERROR;
			}
		} else {
			// Not connected yields 0, the same value as a refused oversize payload.
			count = 0;
		}
		return count;
	}

	@Override
	public void send(byte[] data, int offset, int length, List<String> sources, List<String> tags) {
		// sources and tags are ignored and the result of send is discarded.
		send(data, offset, length, null);
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		//
		int result = 0;
		//
		try {
			//
			selector = Selector.open();
			//
			client = SocketChannel.open();
			// 非阻塞模式
			client.configureBlocking(false);
			//
			Socket socket = client.socket();
			// 不使用缓存
			socket.setTcpNoDelay(true);
			// 接收数据缓存大小
			socket.setReceiveBufferSize(4096 * 16);
			// 发送数据缓存大小
			socket.setSendBufferSize(4096 * 16);
			//
			client.register(selector, SelectionKey.OP_CONNECT).attach(new ConnectOpHandler());
			//
			if (!quit.get()) {
				// A non-blocking connect may return before the handshake finishes; completion is
				// signalled through OP_CONNECT and handled by ConnectOpHandler.
				client.connect(new InetSocketAddress(InetAddress.getByName(serverIp), serverPort));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (onSocketStatuListener != null) {
				onSocketStatuListener.onClientError(e);
			}
			// On setup failure the select loop is skipped and run ends after isInit is set, with
			// onClientError as the only callback.
			result = 1;
		}

		// 初始化完毕
		isInit = true;

		if (!quit.get() && result == 0) {
			HeartbeatPacketThread hpt = null;
			// 创建心跳包检测线程
			if (enableHP) {
				hpt = new HeartbeatPacketThread();
				hpt.start();
			}

			while (!quit.get()) {
				try {
					// The 3-second timeout lets the loop notice quit even when no socket events
					// arrive.
					if (selector.select(3000) > 0) {
						Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
						while (iterator.hasNext()) {
							SelectionKey key = iterator.next();
							// Each key is removed from the selected set so it is not handled
							// twice; its attachment decides whether this is a connect or a read
							// event.
							iterator.remove();
							IHandler handler = (IHandler) key.attachment();
							handler.execute(selector, key);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "未处理的异常！");
					e.printStackTrace();
					// Any handler exception ends the client with REASON_ERROR.
					requestExit(REASON_ERROR);
				}
			}// end while

			// 等待心跳包线程退出
			if (hpt != null) {
				try {
					// The heartbeat thread checks quit every 500 ms, so this join waits about one
					// sleep at most.
					hpt.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			//
			if (isConnected) {
				// 回调事件
				Log.i(TAG, String.format("disconnected from %s:%d", serverIp,
						serverPort));
				// Fires only if a connection was completed; isConnected is still true here because
				// only stop and a failed connect clear it.
				if (onSocketStatuListener != null) {
					onSocketStatuListener.onClientDisconnected(serverIp,
							reason);
				}
			}

			//
			Log.i(TAG, "Client exit!");
		}
	}

	/**
	 * 描述：心跳包线程
	 */
	private class HeartbeatPacketThread extends Thread {
		@Override
		public void run() {
			int result;
			while (!quit.get()) {
				try {
					// Each 500 ms cycle sends one heartbeat and checks the receive timeout while
					// connected.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 是否建立连接
				if (isConnected()) {
					if (enableSendHP) { // 发送心跳包
						if ((result = sendHP()) < 0) {
							requestExit(REASON_ERROR);
							Log.e(TAG, String.format("write %d bytes", result));
						}
					}
					// 是否收到心跳包
					if ((System.currentTimeMillis() - prevCheckedHPTime) > 30000) {
						Log.e(TAG, "没检测到心跳包");
						requestExit(REASON_UNDETECT_HEARTBEAT_PACKET);
					}
				}
			}// end while
		}// end run
	}

	/**
	 * 描述：处理服务器连接事件
	 */
	private class ConnectOpHandler implements IHandler {

		@Override
		public void execute(Selector selector, SelectionKey selectionKey) {
			SocketChannel client = (SocketChannel) selectionKey.channel();
			SelectionKey ck = null;
			try {
				if (client.isConnectionPending()) {
					client.finishConnect();
				}

				// Registering the same channel with the same selector updates the existing key to
				// OP_READ, and the new attachment replaces the connect handler.
				ck = client.register(selector, SelectionKey.OP_READ);
				ck.attach(new ClientReadOpHandler());

				// 设置接收超时时间
				Socket socket = client.socket();
				// prevCheckedHPTime is reset next so the 30-second window starts at connection
				// rather than from 0.
				socket.setSoTimeout(30000);
				//
				prevCheckedHPTime = System.currentTimeMillis();
				//
				isConnected = true;
				// 回调事件
				Log.i(TAG, String.format("connected to %s:%d", serverIp,
						serverPort));
				if (onSocketStatuListener != null) {
					onSocketStatuListener.onClientConnected(serverIp);
				}
			} catch (Exception e) {
				Log.e(TAG, "client connect fail!");
				e.printStackTrace();
				if (ck != null) {
					ck.cancel();
				}
				//
				isConnected = false;
				// 返回错误信息
				if (onSocketStatuListener != null) {
					onSocketStatuListener.onClientConnectFail(serverIp, e);
				}
			}
		}
	}

	/**
	 * 描述：用户数据读事件处理器
	 */
	private class ClientReadOpHandler implements IHandler {
		// 是否读取数据
		private boolean isReadData;
		// 数据长度
		private int dataLength;
		private ByteBuffer buffer;
		private int readedDataLength;
		//
		private long startTime;

		public ClientReadOpHandler() {
			isReadData = false;
			dataLength = 0;
			readedDataLength = 0;

			// A heap buffer, so array() works in the receive callback; the limit of 4 makes the
			// first reads stop at the header.
			buffer = ByteBuffer.allocate(BUFFER_SIZE);
			buffer.clear();
			buffer.limit(4);
		}

		@Override
		public void execute(Selector selector, SelectionKey selectionKey) {
			SocketChannel client = (SocketChannel) selectionKey.channel();
			int count = 0;
			// Two phases: with isReadData false the limit is 4 and reads collect the header; once
			// it is complete the limit becomes dataLength and reads collect the payload.
			if (isReadData) {
				try {
					count = client.read(buffer);
					if (count > 0) {
						readedDataLength += count;
						prevCheckedHPTime = System.currentTimeMillis();

						// 数据已经读完
						if (readedDataLength == dataLength) {
							buffer.flip();
							// 回调方法
							String address = ((InetSocketAddress) client.socket()
									.getRemoteSocketAddress()).getAddress().getHostAddress();

							IReceiver receiver = getReceiver();
							if (receiver != null) {
								// The receiver gets the backing array directly; it is cleared and
								// reused for the next frame after this returns, so data must be
								// consumed or copied during the call.
								receiver.onReceive(address, buffer.array(), buffer.arrayOffset(),
										dataLength);
							}
							// 设置初始值，等待接收新包
							buffer.clear();
							buffer.limit(4);
							dataLength = 0;
							readedDataLength = 0;
							isReadData = false;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "read data error...");
					e.printStackTrace();
					count = READ_USER_DATA_ERROR;
				}
			} else {
				try {
					count = client.read(buffer);
					if (count > 0) {
						prevCheckedHPTime = System.currentTimeMillis();
					}

					// A header may arrive over several reads; position reaches 4 only when all
					// four bytes are in.
					if (buffer.position() == 4) {
						buffer.flip();
						// Example: bytes 10 00 00 00 decode to 16, so the next 16 bytes form one
						// frame.
						dataLength = Integer.reverseBytes(buffer.getInt());
						if (dataLength > 0) {
							//
							isReadData = true;
							//
							readedDataLength = 0;
							//
							if (buffer.capacity() < dataLength) {
								// The buffer only grows, to exactly dataLength, and is kept for
								// later frames.
								buffer = ByteBuffer.allocate(dataLength);
							}
							//
							buffer.clear();
							buffer.limit(dataLength);
							//
							startTime = System.currentTimeMillis();
						} else {
							// 心跳包
							buffer.clear();
							buffer.limit(4);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "read the first four bytes error...");
					e.printStackTrace();
					count = READ_USER_DATA_ERROR;
				}
			}
			// 读到0字节仅告警，连接关闭或出错则退出
			if (count == 0) {
				Log.w(TAG, String.format("read %d bytes", count));
			} else if (count < 0) {
				// read returns -1 at end of stream; that and caught errors, -2, cancel the key and
				// end the client.
				selectionKey.cancel();
				requestExit(REASON_ERROR);
			}
		}
	}
}
