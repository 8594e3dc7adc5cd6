/*
 * Wraps either a jssc serial port or a TCP display behind one set of port methods, chosen by the
 * device type passed to the constructor. Type 1 selects a serial port with the given name. Type 2
 * selects a tcpDisplay built from a name containing TCP or tcp, split on colons into host and
 * port. Each I/O method dispatches on that type, and most return false, null, 0 or an empty string
 * for any other type. The event mask, listener and parameter methods act only on the serial port.
 */
package VFD;

import jssc.SerialPort;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class LineDisplay {
	private int devinterface;
	private SerialPort vfddisplay;
	private tcpDisplay socketdisplay;
	String portName;
	String IP;
	String port;
	
	public LineDisplay(int devType,String Name) 
	{
		devinterface = devType;
		IP = "";
		portName = "";
		if (devinterface == 1){
			portName = Name;
			vfddisplay = new SerialPort(Name);
		} else if (devinterface == 2) {
			// A name with at least three colon-separated parts gives the host as the second part
			// and the port as the third. With fewer parts, socketdisplay stays null and IP stays
			// empty.
			if ((Name.contains("TCP")) | (Name.contains("tcp"))) {
				String[] split = Name.split(":");
				if (split.length > 2) {
					IP = split[1];
					socketdisplay = new tcpDisplay(split[1],split[2]);
				}
			}
		}
	}
	boolean openPort()throws SerialPortException {
		
		if (devinterface == 1){
			vfddisplay.openPort();
			return true;
		} else if (devinterface == 2) {
			socketdisplay.connect();
			// A TCP connect that leaves the socket unconnected is reported as a
			// SerialPortException carrying the host, so callers handle both transports the same
			// way.
			if (!socketdisplay.isConnected())
				throw new SerialPortException(IP, "openPort", SerialPortException.TYPE_PORT_NOT_FOUND);
			return true;
		} else {
			return false;
		}
	}
	public boolean closePort()throws SerialPortException
	{
		
		if (devinterface == 1){
			vfddisplay.closePort();
			return true;
		} else if (devinterface == 2) {
			socketdisplay.disconnect();
			return true;
		} else {
			return false;
		}
	}
	
	public void writeBytes(byte buffer[]) throws SerialPortException
	{
		if (devinterface == 1){
			vfddisplay.writeBytes(buffer);
		} else if (devinterface == 2) {
			try {
				socketdisplay.sendData(buffer);
			} catch (Exception e) {
				// Any socket send failure is rethrown as a SerialPortException that carries the
				// original exception's text.
				throw new SerialPortException(IP, "writeBytes", e.toString());
			}
		} 
	}
	public boolean writeByte(byte buffer) throws SerialPortException
	{
		// Unlike writeBytes, any type other than 1 takes the socket path here. A send failure is
		// printed and returned as false instead of being thrown.
		if (devinterface == 1){
			return vfddisplay.writeByte(buffer);
		} else {
			try {
				socketdisplay.sendData(buffer);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} 
	}
	
	public byte[] readBytes(int byteCount,int timeout) throws SerialPortException,SerialPortTimeoutException
	{
		if (devinterface == 1){
			
			return vfddisplay.readBytes(byteCount,timeout);
			
		} else if (devinterface == 2) {
			
			return socketdisplay.readData( byteCount, timeout);
			
		}  else {
			return null;
		}
	}
	public boolean setParams(int 	baudRate, int 	dataBits, int 	stopBits, int 	parity) throws SerialPortException
	{
		// Parameters apply only to the serial port. The two trailing true arguments make jssc
		// raise RTS and DTR.
		if (vfddisplay != null)
			return vfddisplay.setParams(baudRate, dataBits, stopBits, parity, true, true);
		else
			return false;
	}
	
	public byte[] readBytes()throws SerialPortException{
		if (devinterface == 1){
			
			return vfddisplay.readBytes();
			
		} else if (devinterface == 2) {
			
			return 	socketdisplay.readData();
			
		}  else {
			return null;
		}
		
	}
	public int getInputBufferBytesCount() throws SerialPortException
	{
		if (devinterface == 1){
			
			return vfddisplay.getInputBufferBytesCount();
			
		} else if (devinterface == 2) {
			
			return socketdisplay.getInputBufferBytesCount();
			
		}  else {
			return 0;
		}
		
	}
	/**
	 * For type 2 this returns the host part, which is empty when the name had fewer than three
	 * parts.
	 */
	public String getPortName()
	{
		if (devinterface == 1){
			return portName;
			
		} else if (devinterface == 2) {
			
			return IP;
			
		}  else {
			return "";
		}
	}
	
	public int getEventsMask() throws SerialPortException
	{
		if (vfddisplay != null)
			return vfddisplay.getEventsMask();
		else 
			return 	0;

	}
	public boolean setEventsMask(int mask) throws SerialPortException
	{
		if (vfddisplay != null)
			return vfddisplay.setEventsMask(mask);
		else 
			return false;
	}
	public void addEventListener(SerialPortEventListener objectOfListener) throws SerialPortException
	{
		if (vfddisplay != null)
			vfddisplay.addEventListener(objectOfListener);
	}
	public boolean removeEventListener()throws SerialPortException
	{
		if (vfddisplay != null)
			return vfddisplay.removeEventListener();
		else
			return false;
	}
	
	
}
