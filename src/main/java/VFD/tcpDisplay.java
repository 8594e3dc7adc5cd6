/*
 * Wraps a TCP client socket that sends bytes and gathers incoming bytes into a growable buffer.
 * connect() must be called after construction; it opens the socket and starts a background thread
 * that, while connected, polls the input stream and appends each byte to readBuf under bufLock.
 * readData() waits until the buffer length stops changing, then copies and resets the buffer, so
 * each call returns what arrived since the previous one. disconnect() closes the streams and
 * clears the connected flag, which ends the reader loop.
 */
package VFD;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

class tcpDisplay{
	private Socket mSocket = null;
	private String hostIP = null;//地址
	private int hostPort;//端口
	private boolean connect = false;//连接状态
	private boolean isDatareceive = false;

	protected DataInputStream in;
	protected DataOutputStream out;
	private byte[] readBuf;
	private boolean firstbyte;
	// the reader thread appends and readData takes and resets the buffer under this lock
	private final Object bufLock = new Object();
	public void connect() {//连接操作
		try{
			readBuf = new byte[1];
			firstbyte = true;
			// A host lookup or connect failure is caught by the outer handler, leaving connect
			// false and no reader thread started.
			mSocket = new Socket(InetAddress.getByName(hostIP), hostPort);
			try{
				in = new DataInputStream(mSocket.getInputStream());
				out = new DataOutputStream(mSocket.getOutputStream());
				connect = true;
				new Thread(new Runnable(){
					@Override
					public void run() {
						//持续读取字节并追加到接收缓冲区
						while (connect) {
							try {
								// Checking available() first keeps readByte from blocking, so the
								// loop can notice connect turning false; with nothing waiting it
								// spins without sleeping.
								if(in.available()>0)
								{
									byte temp = in.readByte();
									synchronized (bufLock) {
										// The buffer starts as one placeholder slot, so the first
										// byte fills it and each later byte grows the array by
										// one: three received bytes leave readBuf with length 3.
										if (firstbyte)
										{
											readBuf[0] = temp;
											firstbyte = false;
										}
										else
										{
											byte[] grown = new byte[readBuf.length + 1];
											System.arraycopy(readBuf,0,grown,0,readBuf.length);
											grown[grown.length - 1] = temp;
											readBuf = grown;
										}
									}
								}
							} catch (IOException e) {
								// A stream error ends the reader loop and makes isConnected report
								// false.
								connect = false;
							}
						}		
					}
				}).start();
			}catch(IOException e){
				 e.printStackTrace();  
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public tcpDisplay(String IP,String port) {
		hostIP = IP;
		// Parsing here means a non-numeric port string throws NumberFormatException from the
		// constructor.
		hostPort=Integer.parseInt(port);
	}

	public void run() {//暂时没用
	}

	public void disconnect() {//断开连接
		try {
			in.close();
			out.close();
			mSocket.close();
			in = null;
			out = null;
			mSocket = null;
			connect = false;
		} catch (IOException e) {  
            e.printStackTrace();  
        }  
	}
	public int getInputBufferBytesCount() {
		try {
			// Counts only bytes still in the socket stream, not those the reader thread has
			// already moved into readBuf.
			return in.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public boolean isConnected() {
		return connect;
	}

	private static int unsignedToBytes(byte b) {
		return b & 0xFF;
	}

	public void sendData(byte[] data) throws Exception {//发送字节数组
		out.write(data);
		out.flush();// 立即发送
	}

	public void sendData(byte data) throws Exception {//发送字节
		out.write(data);
		out.flush();// 立即发送
	}

	public synchronized byte[] readData(int length, int DelayTime){//接收字节数组
		isDatareceive = false;
		// detect holds the length from before the 200 ms wait; the loop then samples every 100 ms
		// and returns once a sample equals the previous one, so a steadily growing burst keeps the
		// caller waiting.
		int detect= readBuf.length;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		//等待缓冲区长度不再变化
		while(isDatareceive == false) {
			if(readBuf.length == detect){
				isDatareceive = true;
			} else {
				detect = readBuf.length;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		synchronized (bufLock) {
			byte[] outData = readBuf.clone();
			// Copy and reset happen under one lock so the reader cannot append in between; if
			// nothing arrived since the last reset, the copy is the single unfilled slot.
			readBuf = new byte[1];
			firstbyte = true;
			return outData;
		}
	}
	/**
	 * Same wait, copy and reset sequence as the two-argument overload.
	 */
	public synchronized byte[] readData(){
		isDatareceive = false;
		int detect= readBuf.length;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		//等待缓冲区长度不再变化
		while(isDatareceive == false) {
			if(readBuf.length == detect){
				isDatareceive = true;
			} else {
				detect = readBuf.length;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		synchronized (bufLock) {
			byte[] outData = readBuf.clone();
			readBuf = new byte[1];
			firstbyte = true;
			return outData;
		}
	}	
}
