/*
 * Gives the native game side one shared object for talking to a card board over USB serial
 * devices, a TCP socket and a UDP socket, with both network links aimed at one address and port.
 * The native side calls the static wrappers near the end, and each forwards to the instance in
 * s_Instance. setContext must run first, since every USB lookup and the receiver registration go
 * through m_Context. Outgoing data is written straight to the open link. Incoming USB data arrives
 * on a library read callback and waits in m_UsbSerialCallBackBytes until polled, while TCP data is
 * polled from the socket reader. Port numbers from the native side count the TCP entry first, so
 * they are shifted before indexing USB devices, and permission results and attach or detach events
 * go back to native code through the broadcast receiver.
 */
package jp.obreto.cutleryapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.felhr.utils.ProtocolBuffer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CutleryCardSerialManager {
	/**
	 * The instance every static wrapper below uses; it is created when the class loads.
	 */
	public static CutleryCardSerialManager s_Instance = new CutleryCardSerialManager();
	
	protected Context m_Context = null;
    private static final String PERMISSION_USB = "com.android.example.USB_PERMISSION";
    /**
     * Caller-supplied tag saved by checkPermission and handed back to native code when the
     * permission broadcast finds access granted, so the native side can tell which request
     * finished.
     */
    private int m_nPermissionCallType = 0;
	
	UsbDevice senddevice = null;
	UsbDeviceConnection sendconn = null;
	UsbSerialDevice sendserial = null;

	/**
	 * USB device index saved by checkPermission for the pending request; the receiver looks the
	 * device up again by this index, because the permission intent carries no device.
	 */
	protected int checkindex = 0;

	/**
	 * Number of entries that come before the USB devices in the list from getSerialPort; it is set
	 * only there, so it stays 0 until that method has run once.
	 */
	private int m_WiFiConnectNum  = 0;	// 無線系のポート数
	final int m_Port = 20001;	// ポート番号
	/**
	 * The board address can be overridden through this system property; otherwise the built-in
	 * default is used.
	 */
	final String m_IpAddr  = System.getProperty("cutleryapps.board.ip", "192.168.20.1");	// IP Address (setting)
	final String m_SerialNameUDP = "MixJuice(UDP)";	// UDPのシリアルポート
	final String m_SerialNameTCP = "MixJuice(TCP)";	// TCPのシリアルポート
	
	final int m_tcpTimeout_ms = 5000;	// 5秒でタイムアウト
	
	/**
	 * Text gathered by the read callback, which runs on the library's thread, and drained by
	 * receiveUsbSerialData; both lock on this instance when they change it.
	 */
	String m_UsbSerialCallBackBytes = "";		// USBシリアルから読めたデータ
	DatagramSocket m_udpSock = null;
	Socket m_tcpSock = null;
	BufferedWriter m_tcpWriter = null;
	BufferedReader m_tcpReader = null;
	
	/**
	 * Splits incoming USB bytes into text commands; makeSerialPort sets its delimiter to a newline
	 * before reading starts.
	 */
	ProtocolBuffer m_buffer = new ProtocolBuffer("text");
	
    /**
     * USBのアタッチ・デタッチチェック用の受信
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A permission reply is checked again with hasPermission, so a denied request sends
            // nothing to native code; attach and detach events are forwarded with no device
            // details.
            if (PERMISSION_USB.equals(action)) {	// パーミッション
                UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
            	UsbDevice usbDevice = getDevice(checkindex);
                if (usbDevice == null) {
                	return;
                }
               if(usbManager.hasPermission(usbDevice)) {
            	   CutleryCardSerialNative.didArrowUsbPermission(m_nPermissionCallType);
               }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {	// デタッチ
				CutleryCardSerialNative.didDetachUsb();
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {	// アタッチ
				CutleryCardSerialNative.didAttachUsb();
            }
        }
    };

	public CutleryCardSerialManager() {
	}
	
	//-------------------------------------------------------------------
	// API
	//-------------------------------------------------------------------
	// インスタンス取得
	public static CutleryCardSerialManager getInstance() {
		return s_Instance;
	}
	
	// コンテキスト設定（アタッチ・デタッチチェックの受信登録もここで行う）
	public void setContext(Context a_context) {
		// Registers the receiver on each call, and unregister removes it, so the two calls have to
		// alternate, as the activity's resume and pause do.
		m_Context = a_context;
		
        // デバイス
        IntentFilter filter = new IntentFilter();
        filter.addAction(PERMISSION_USB);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        m_Context.registerReceiver(mReceiver, filter);
	}

	// リリース
	public void unregister() {
		m_Context.unregisterReceiver(mReceiver);
	}
	
	// チェックするシリアルポート名を取得
	public String[] getSerialPort(){
		// Builds the list the native side picks port numbers from: index 0 is always the TCP name,
		// then one name per attached USB device in the map's iteration order; for example, two
		// devices give [TCP name, first device, second device].
		List<String> results = new ArrayList<>();

		// TCPは固定
		m_WiFiConnectNum = 0;
		results.add(m_SerialNameTCP);
		m_WiFiConnectNum++;
		
	    // USBの数を取得
        UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
		HashMap< String, UsbDevice > deviceList = usbManager.getDeviceList();
        // 取得
		Iterator< UsbDevice > deviceIterator = deviceList.values().iterator();
		while( deviceIterator.hasNext() ) {
			UsbDevice device = deviceIterator.next();
			results.add(device.getDeviceName()) ;
		}
	    return results.size() > 0 ? results.toArray(new String[0]) : new String[0];
	}

	// UDPポート開通
	public boolean makeUDPPort(){
		// 一応元から開いていたら閉じておく
		clearUDPPort();
		
		try {
			if(m_udpSock == null) {
				// Binds locally to the same fixed port that sendUDP sends to on the board; a bind
				// failure, such as the port already being in use, gives false.
				m_udpSock = new DatagramSocket(m_Port);
			}
		} catch (Exception e) {
			e.printStackTrace();
			clearUDPPort();
			return false;
		}
	
		return true;
	}
	
	// TCP接続
	public boolean makeTCPPort(){
		// A socket that is already connected is reused, so repeated calls do not reconnect.
		if(m_tcpSock != null && m_tcpSock.isConnected() == true) {
			// 接続済みならOK返す
			return true;
		}
		
		// 一応元から開いていたら閉じておく
		clearTCPPort();
		
		try {
			InetSocketAddress address = new InetSocketAddress(m_IpAddr, m_Port);
			m_tcpSock = new Socket();
			// Blocks for up to m_tcpTimeout_ms (5 seconds); on timeout or refusal, everything
			// opened so far is released and false is returned.
			m_tcpSock.connect(address, m_tcpTimeout_ms);
			// ISO-8859-1 turns chars 0-255 into the same byte values, so each byte goes out as itself.
			m_tcpWriter = new BufferedWriter(new OutputStreamWriter(m_tcpSock.getOutputStream(), "ISO-8859-1"));
			m_tcpReader = new BufferedReader(new InputStreamReader(m_tcpSock.getInputStream()));
		} catch (Exception e) {
			e.printStackTrace();
			clearTCPPort();
			return false;
		}
	
		return true;
	}

	
	// シリアルポート開通
	public boolean makeSerialPort(int portNum){
		// 一応元から開いていたら閉じておく
		clearSerialPort();
        UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
		// Port numbers count the TCP entry first; for example, after getSerialPort has run,
		// portNum 1 selects USB device index 0.
		senddevice = getDevice(getUSBDeviceIndex(portNum));
		
		// シリアルデバイスが見つかっていない
		if(senddevice == null)
		{
			return false;
		}

		// Opening needs USB permission for the device, which checkPermission requests; a null
		// connection returns false.
		sendconn = usbManager.openDevice(senddevice);
		
		if(sendconn == null) {
			return false;
		}
		
		// A null result closes the connection just opened before returning false.
		sendserial = UsbSerialDevice.createUsbSerialDevice(senddevice, sendconn);
		if(sendserial == null) {
			clearSerialPort();
			return false;
		}
		
		if(sendserial.open() == false) {
			clearSerialPort();
			return false;
		}
		
		// Line settings: 115200 baud here, then 8 data bits, no parity, 1 stop bit and no flow
		// control below, applied after the read callback is registered.
		sendserial.setBaudRate(115200);
		
		m_buffer.setDelimiter("\n");
		sendserial.read(new UsbSerialInterface.UsbReadCallback() {
			@Override
			public void onReceivedData(byte[] bytes) {
				// Each chunk is appended to m_buffer, and every command it reports as complete is
				// joined into onData, so a chunk that finishes no command adds an empty string.
				try {
					// The UTF-8 decoding is only for the log line; the buffer receives the raw
					// bytes.
					Log.i("CAPPS", "RXI : " + new String(bytes, "UTF-8"));
					m_buffer.appendData(bytes);
					
					String onData = "";
					while(m_buffer.hasMoreCommands()) {
						onData += m_buffer.nextTextCommand();
					}
					
					// Complete lines gather until the game reads them.
					synchronized (CutleryCardSerialManager.this) {
						m_UsbSerialCallBackBytes += onData;
					}
				} 
				catch(UnsupportedEncodingException e) {
					
				}
			}
		});
		
		sendserial.setDataBits(UsbSerialInterface.DATA_BITS_8);
		sendserial.setParity(UsbSerialInterface.PARITY_NONE);
		sendserial.setStopBits(UsbSerialInterface.STOP_BITS_1);
		sendserial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
		
		return true;
	}
	
	// シリアルポートの送信
	public boolean sendSerialPort(String sendBytes){
		if(sendserial == null) {
			return false;
		}
		
		// getBytes uses the platform default charset, so a non-ASCII character may be sent as
		// several bytes.
		sendserial.write(sendBytes.getBytes());
		
		return true;
	}

	// シリアルポートの受信
	public String receiveUsbSerialDataBytes(){
		// Returns the pending text without clearing it; receiveUsbSerialData is the path that
		// empties it under the lock.
		return m_UsbSerialCallBackBytes;
	}
	
	// TCPの受信
	public String receiveTCPDataBytes() {
		// This is a non-blocking poll: it returns "" when there is no reader, no connected socket,
		// or ready() reports nothing buffered, so a caller can poll repeatedly without waiting.
		if(m_tcpReader == null) {
			return "";
		}
		
		if(m_tcpSock == null || !m_tcpSock.isConnected()) {
			// 見つからない
			return "";
		}
		
		try {
			// チェック
			if ( m_tcpReader.ready() == false) {
				return "";
			}

			// バッファサイズ分まで
			int bufferSize = 1024;
		  	char[] inputBytes = new char[bufferSize];

		  	// 読み込み
			int inputSize = m_tcpReader.read(inputBytes);

		  	// At most 1024 chars are read per call, so a longer reply comes over several calls; at
		  	// end of stream read returns -1, copyOf rejects the negative length, and the catch
		  	// returns "".
		  	return new String(Arrays.copyOf(inputBytes, inputSize));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	// シリアルポートの送信
	public boolean sendSerialBytePort(byte sendByte){
		if(sendserial == null) {
			return false;
		}
		
		byte[] bytes = new byte[1];
		bytes[0] = sendByte;
		
		sendserial.write(bytes);
		return true;
	}
	
	// UDPーポートの送信
	public boolean sendUDP(byte sendByte) {
		// Requires makeUDPPort to have succeeded; this method only sends and reads no reply.
		if(m_udpSock == null) {
			return false;
		}
		
		try {
			InetAddress address = InetAddress.getByName(m_IpAddr);
			// One datagram per byte, always to the set address and the fixed port.
			byte[] outputBytes = {sendByte};
			DatagramPacket sendPacket = new DatagramPacket(outputBytes, outputBytes.length, address, m_Port );

			m_udpSock.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	public boolean sendTCP(byte sendByte) {
		// Only the socket is checked, because makeTCPPort sets m_tcpWriter together with it and
		// clearTCPPort clears both together.
		if(m_tcpSock == null) {
			return false;
		}
		
		try {
			// 書き込み
			m_tcpWriter.write(sendByte & 0xFF);
			m_tcpWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	// UDPポート解放
	public void clearUDPPort() {
		if(m_udpSock != null) {	
			m_udpSock.close();
		}

		m_udpSock = null;
	}

	// TCPポート解放
	public void clearTCPPort() {
		// One try covers all closes; if one throws (a writer that cannot flush to a broken
		// connection), the catch still closes the socket; the fields are cleared either way.
		try {
			if(m_tcpWriter != null) {	
				m_tcpWriter.close();
			}
			
			if(m_tcpReader != null) {	
				m_tcpReader.close();
			}
			
			if(m_tcpSock != null) {	
				m_tcpSock.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
			try {
				if(m_tcpSock != null) {
					m_tcpSock.close();
				}
			} catch(Exception closeError) {
			}
		} finally {
			m_tcpWriter = null;
			m_tcpReader = null;
			m_tcpSock = null;
		}
	}
	
	// シリアルポート解放
	public void clearSerialPort(){
		if(sendserial != null) {
			sendserial.close();
		}
		
		if(sendconn != null) {
			sendconn.close();
		}
		
		// With these nulled, sendSerialPort and sendSerialBytePort return false until the next
		// makeSerialPort.
		sendserial = null;
		sendconn = null;
		senddevice = null;
	}
	
    public boolean checkPermission(int portNum, int callType) {
    	// Returns true only when permission is already held; otherwise it starts the system
    	// request and returns false, and the answer comes later through the receiver calling
    	// didArrowUsbPermission with callType.
    	int realPortNum = getUSBDeviceIndex(portNum);
        m_nPermissionCallType = callType;
        UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = getDevice(realPortNum);
        if (usbDevice == null) {
        	return false;
        }
        
       if(!usbManager.hasPermission(usbDevice)) {
    	    checkindex = realPortNum;
            // Broadcasts PERMISSION_USB, which mReceiver listens for; the intent names no device,
            // which is why checkindex is stored just above.
            PendingIntent pi = PendingIntent.getBroadcast(m_Context, 0, new Intent(PERMISSION_USB), 0);
            usbManager.requestPermission(usbDevice, pi);
   	       return false;
       }
       
        return true;
    }
	
	/**
	 * Walks the device map's values in iteration order, the same order getSerialPort lists them
	 * in, and returns the one at index; a negative or too large index gives null.
	 */
	public UsbDevice getDevice(int index) {
		UsbManager usbManager = (UsbManager)m_Context.getSystemService(Context.USB_SERVICE);
        HashMap< String, UsbDevice > deviceList = usbManager.getDeviceList();

        int counter = 0;
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if(counter == index) {
                	return device;
                } 
                counter++;
        }
        
        return null;
	}
	
	//-------------------------------------------------------------------
	// NativeAPI
	//-------------------------------------------------------------------
	public static String[] getSerial() {
		// Each static wrapper from here on checks s_Instance first and returns an empty array, "",
		// or false instead of throwing.
		if(s_Instance == null) {
			return new String[0];
		}
		
		return s_Instance.getSerialPort();
	}

	// シリアル通信開通
	static public boolean startSerialConnect(int portNum) {
		if(s_Instance == null) {
			return false;
		}
		
		return s_Instance.makeSerialPort(portNum);
	}

	// UDP開通
	static public boolean startUDPConnect() {
		if(s_Instance == null) {
			return false;
		}
		
		return s_Instance.makeUDPPort();
	}
	
	// TCP開通
	static public boolean startTCPConnect() {
		if(s_Instance == null) {
			return false;
		}
		
		return s_Instance.makeTCPPort();
	}

	
	// シリアル通信受信
	static public String receiveUsbSerialData() {
		if(s_Instance == null) {
			return "";
		}

		// The lines gathered since the last read, "" when none; cleared after each read.
		synchronized (s_Instance) {
			String result = s_Instance.receiveUsbSerialDataBytes();
			s_Instance.m_UsbSerialCallBackBytes = "";
			return result;
		}
	}
	
	// TCPの受信
	public static String receiveTCPData() {
		if(s_Instance == null) {
			return "";
		}
		
		return s_Instance.receiveTCPDataBytes();
	}
	
	// シリアル通信送信
	static public boolean sendSerial(String sendBytes) {
		if(s_Instance == null) {
			return false;
		}
		
		return s_Instance.sendSerialPort(sendBytes);
	}

	// シリアル通信送信
	static public boolean sendSerialByte(byte sendByte) {
		if(s_Instance == null) {
			return false;
		}
		
		return s_Instance.sendSerialBytePort(sendByte);
	}

	// UDP送信
	static public boolean sendUDPByte(byte sendByte) {
		if(s_Instance == null) {
			return false;
		}
		
		return s_Instance.sendUDP(sendByte);
	}

	// TCP送信
	static public boolean sendTCPByte(byte sendByte) {
		if(s_Instance == null) {
			return false;
		}
		
		return s_Instance.sendTCP(sendByte);
	}
	
	// シリアル通信終了
	static public void endSerialConnect() {
		if(s_Instance != null) {
			s_Instance.clearSerialPort();
		}
	}

	// UDP終了
	static public void endUDPConnect() {
		if(s_Instance != null) {
			s_Instance.clearUDPPort();
		}
	}
	
	// TCP終了
	static public void endTCPConnect() {
		if(s_Instance != null) {
			s_Instance.clearTCPPort();
		}
	}
	
	// シリアルパーミッション
	static public boolean checkSerialPermission(int portNum, int callType) {
		if(s_Instance == null) {
			return false;
		}
		
		return s_Instance.checkPermission(portNum, callType);
	}
	
	// 実際に使うUSBのポート番号になおす
	private int getUSBDeviceIndex(int portNum) {
		// Example: once getSerialPort has counted the TCP entry (m_WiFiConnectNum 1), portNum 3
		// becomes USB index 2, and portNum 0, the TCP entry, becomes -1, for which getDevice
		// returns null.
		return portNum - m_WiFiConnectNum;
	}
}
