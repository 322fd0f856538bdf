// Stand-in for Processing's serial library, which Maven Central does not serve: only the members
// that LEDTreeDataMap calls, with the port work handed on to jssc.
package processing.serial;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import processing.core.PApplet;

public class Serial {
  SerialPort port;

  // Opens the named port at the given baud, 8 data bits, 1 stop bit, no parity; throws when it can't.
  public Serial(PApplet parent, String portName, int baudRate) throws SerialPortException {
    port=new SerialPort(portName);
    port.openPort();
    port.setParams(baudRate,8,1,0);
  }

  public static String[] list() {
    return SerialPortList.getPortNames();
  }

  public void write(String text) {
    try {
      // Write failures are only printed here, whereas Processing's Serial throws.
      port.writeString(text);
    } catch(SerialPortException e) {
      e.printStackTrace();
    }
  }

  public void stop() {
    try {
      port.closePort();
    } catch(SerialPortException e) {
      e.printStackTrace();
    }
  }
}
