/*
 * Checked exception for a serial port operation that ran past its timeout, holding the port name,
 * method name and timeout in milliseconds. The constructor joins all three into the message, such
 * as "Port name - COM1; Method name - readBytes; Serial port operation timeout (500 ms).", and the
 * getters return the values as passed.
 */
package jssc;

public class SerialPortTimeoutException extends Exception{

    private String portName = null;
    private String methodName = null;
    private int timeoutValue = 0;

    public SerialPortTimeoutException(String portName, String methodName, int timeoutValue){
        super(new StringBuffer("Port name - ").append(portName).append("; Method name - ").append(methodName).append("; Serial port operation timeout (").append(timeoutValue).append(" ms).").toString());
        this.portName = portName;
        this.methodName = methodName;
        this.timeoutValue = timeoutValue;
    }

    public String getPortName() {
        return portName;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getTimeoutValue() {
        return timeoutValue;
    }
}
