/*
 * Runs the real LEDTreeDataMap sketch on its own animation thread and drives it by writing the
 * fields draw() polls (key, keyCode, keyPressed, mouse position and button), waiting a few frames,
 * then reading the sketch's state or pixels back. Setup starts two socat pseudo-terminals linked
 * as /dev/ttyUSB8 and /dev/ttyUSB9, and a background thread collects whatever reaches the second
 * one. All tests share one sketch instance, which reset() returns to a known state before each
 * test. The quit test is ordered last because the sketch stops drawing once it exits.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import jssc.SerialPort;
import org.junit.jupiter.api.*;
import processing.core.PApplet;

// Drives the real sketch under Xvfb through what draw() reads, each input held across frames.
// Needs root (socat links its virtual ports into /dev) without CAP_SYS_ADMIN (so that a port
// held by another program is busy): see the README's test command.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LEDTreeDataMapTest {
  /**
   * Probes pixels inside draw() on the animation thread, so get() reads the frame just drawn, and
   * overrides exitActual so quitting only sets a flag that a test can wait for.
   */
  static class TestSketch extends LEDTreeDataMap {
    volatile boolean exited;
    /**
     * probeX of -1 means no probe is pending. These fields are volatile because the test thread
     * writes them and the animation thread reads them.
     */
    volatile int probeX=-1,probeY,probed;
    public void draw() {
      super.draw();
      if(probeX>=0) { probed=get(probeX,probeY); probeX=-1; }
    }
    public void exitActual() { exited=true; }
  }

  static TestSketch s;
  static Process port8,port9;
  /**
   * A StringBuffer is used because the reader thread appends to it while tests read and clear it.
   */
  static StringBuffer received=new StringBuffer();
  /**
   * Opaque pure green in ARGB, the colour the tests expect for hover marks.
   */
  static final int GREEN=0xFF00FF00;

  @BeforeAll
  static void start() throws Exception {
    // With -u, socat copies one way, from the pty to its own stdout, so bytes the sketch writes to
    // the port come out of the process's input stream.
    port8=new ProcessBuilder("socat","-u","pty,raw,echo=0,link=/dev/ttyUSB8","STDOUT").start();
    port9=new ProcessBuilder("socat","-u","pty,raw,echo=0,link=/dev/ttyUSB9","STDOUT").start();
    // read() returns -1 once socat is destroyed, which ends this thread.
    new Thread(() -> {
      try { int c; while((c=port9.getInputStream().read())>=0) received.append((char)c); } catch(Exception e) {}
    }).start();
    // Waits for both links to exist so the ports are present before the sketch starts.
    until(() -> new File("/dev/ttyUSB8").exists() && new File("/dev/ttyUSB9").exists());
    s=new TestSketch();
    PApplet.runSketch(new String[]{"LEDTreeDataMap"},s);
    // Waits until a few frames have run, so setup has finished and draw() is looping.
    until(() -> s.frameCount>5);
  }

  @AfterAll
  static void stopPorts() { port8.destroy(); port9.destroy(); }

  @BeforeEach
  void reset() throws Exception {
    // 's' toggles the connection, so it is pressed only when a port is connected.
    if(s.portConnect) key('s');
    s.nexttree=1;
    // A zero in a child array marks a free tip: removing a board sets child3[0] back to 0.
    for(int[] a : new int[][]{s.child1,s.child2,s.child3}) Arrays.fill(a,0);
    Arrays.fill(s.ledOn,false);
    s.zoom=1.0f; s.showhelp=false; s.mouseX=0; s.mouseY=0;
    // Resizing is asynchronous, so the test waits until width and height report the new size.
    if(s.width!=640 || s.height!=640) {
      s.getSurface().setSize(640,640);
      until(() -> s.width==640 && s.height==640);
    }
    frames(2);
  }

  /**
   * Polls every 10 ms and fails the test after 10 seconds.
   */
  static void until(BooleanSupplier done) throws InterruptedException {
    long end=System.currentTimeMillis()+10000;
    while(!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis()<end,"timed out");
      Thread.sleep(10);
    }
  }
  static void frames(int n) throws InterruptedException {
    // The frame in progress may already be counted, so waiting for two frames makes sure at least
    // one whole draw() sees the input.
    int end=s.frameCount+n;
    until(() -> s.frameCount>=end);
  }
  static void key(char k) throws InterruptedException { key(k,0); }
  /**
   * Holds the key for two frames and releases it for two, so draw() sees one press followed by a
   * release.
   */
  static void key(char k,int code) throws InterruptedException {
    s.key=k; s.keyCode=code; s.keyPressed=true; frames(2);
    s.keyPressed=false; frames(2);
  }
  /**
   * Arrow keys arrive as CODED with keyCode 37 to 40. In these tests 39 and 37 add or remove 20 px
   * of width, and 40 and 38 do the same for height.
   */
  static void arrow(int code,int w,int h) throws InterruptedException {
    key((char)PApplet.CODED,code);
    until(() -> s.width==w && s.height==h);
  }
  static void click(int x,int y,int button) throws InterruptedException {
    s.mouseX=x; s.mouseY=y; s.mouseButton=button; s.mousePressed=true; frames(2);
    s.mousePressed=false; frames(2);
  }
  static int pixel(int x,int y) throws InterruptedException {
    s.mouseX=x; s.mouseY=y; frames(2);
    // probeY is set before probeX, so draw() never pairs a new X with a stale Y.
    s.probeY=y; s.probeX=x;
    until(() -> s.probeX<0);
    return s.probed;
  }
  static String clipboard() throws Exception {
    return (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
  }
  static void selectPort(String name) throws InterruptedException {
    // Relies on eight '.' presses ending on /dev/ttyUSB9, with one ',' stepping back to
    // /dev/ttyUSB8.
    for(int i=0;i<8;i++) key('.');
    if(name.endsWith("8")) key(',');
    assertEquals(name,s.portName);
  }

  @Test
  void startShowsTheRootBoardAndHelp() {
    assertEquals(640,s.width); assertEquals(640,s.height);
    assertEquals(1,s.treeseq[0]);
    // The root board sits at the bottom centre: 320 is half of 640, and 639 is the last row.
    assertEquals(320,s.treex[0]); assertEquals(639,s.treey[0]);
    assertTrue(s.portName.startsWith("/dev/"));
  }

  @Test
  void helpToggles() throws Exception {
    key('h'); assertTrue(s.showhelp);
    key('h'); assertFalse(s.showhelp);
  }

  @Test
  void hoverMarksFreeTipsAndLedsButNotTakenTips() throws Exception {
    // (320,490) is the root's free tip and (320,514) is one of its LEDs. Once the tip is taken it
    // is no longer marked, and clicking it again adds nothing, so nexttree stays 2.
    assertEquals(GREEN,pixel(320,490));
    assertEquals(GREEN,pixel(320,514));
    click(320,490,PApplet.LEFT);
    assertNotEquals(GREEN,pixel(320,490));
    click(320,490,PApplet.LEFT);
    assertEquals(2,s.nexttree);
  }

  @Test
  void addsBoardsAndRenumbersDepthFirst() throws Exception {
    click(320,490,PApplet.LEFT);
    click(379,515,PApplet.LEFT);
    click(261,515,PApplet.LEFT);
    assertEquals(4,s.nexttree);
    // The arrays are indexed by creation order. The board on the left tip (index 3, rotation -1)
    // is numbered 2, ahead of the two boards added before it.
    assertArrayEquals(new int[]{1,3,4,2},Arrays.copyOf(s.treeseq,4));
    assertArrayEquals(new int[]{0,0,1,-1},Arrays.copyOf(s.treer,4));
    // A board added at a tip of the left board gets rotation -2 and number 3, which shifts the
    // earlier boards to 4 and 5.
    click(133,471,PApplet.LEFT);
    assertEquals(-2,s.treer[4]);
    assertArrayEquals(new int[]{1,4,5,2,3},Arrays.copyOf(s.treeseq,5));
  }

  @Test
  void rightClickRemovesTheLastBoardFreesItsTipAndClearsItsLeds() throws Exception {
    click(379,515,PApplet.LEFT);
    // LEDs are stored eight per board, so index 8 is the first LED of the board at index 1.
    s.ledOn[8]=true;
    click(5,5,PApplet.RIGHT);
    assertEquals(1,s.nexttree);
    assertEquals(0,s.child3[0]);
    assertFalse(s.ledOn[8]);
    // With only the root left, a second right-click removes nothing.
    click(5,5,PApplet.RIGHT);
    assertEquals(1,s.nexttree);
    click(379,515,PApplet.LEFT);
    assertEquals(2,s.nexttree);
  }

  @Test
  void clickTogglesAnLed() throws Exception {
    click(320,514,PApplet.LEFT);
    assertTrue(s.ledOn[4]);
    click(320,514,PApplet.LEFT);
    assertFalse(s.ledOn[4]);
  }

  @Test
  void arduinoCodeGoesToClipboardAndConsole() throws Exception {
    click(320,490,PApplet.LEFT);
    click(261,515,PApplet.LEFT);
    key('c');
    String code=clipboard();
    // Only the start is compared: three boards, CRLF line ends, 24 pixels (8 per board), and
    // coordinates wrapped at 16 per line.
    assertTrue(code.startsWith("#define LED_BOARD_COUNT 3\r\n"
      +"int led_board_rotation[LED_BOARD_COUNT]={0,-1,0};\r\n"
      +"int led_board_depth[LED_BOARD_COUNT]={0,1,1};\r\n"
      +"int led_board_x_coord[LED_BOARD_COUNT]={320,262,320};\r\n"
      +"int led_board_y_coord[LED_BOARD_COUNT]={639,516,490};\r\n\r\n"
      +"#define LED_PIXEL_COUNT 24\r\n"
      +"int led_pixel_x_coord[LED_PIXEL_COUNT]={\r\n"
      +"\t331,333,341,348,320,285,300,309,256,234,222,203,173,154,196,234,\r\n"
      +"\t331,333,341,348,320,285,300,309\r\n\t};\r\n"
      +"int led_pixel_y_coord[LED_PIXEL_COUNT]={\r\n\t619,"),code);
    PrintStream out=System.out;
    ByteArrayOutputStream printed=new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed,true));
    // generateOutput('d') must print the same text. It is captured by swapping System.out and
    // restoring it in finally.
    try { s.generateOutput('d'); } finally { System.setOut(out); }
    assertEquals(code,printed.toString());
  }

  @Test
  void arrowKeysResizeTheWindow() throws Exception {
    arrow(39,660,640); arrow(37,640,640);
    arrow(40,640,660); arrow(38,640,640);
  }

  @Test
  void shrinkingStopsAtOneHundredPixels() throws Exception {
    s.getSurface().setSize(110,110);
    until(() -> s.width==110 && s.height==110);
    // At width 110, pressing left clamps to 100 and then stays there. Pressing right from 100
    // gives 120.
    arrow(37,100,110); arrow(37,100,110);
    arrow(38,100,100); arrow(38,100,100);
    arrow(39,120,100);
  }

  @Test
  void zoomScalesTheDrawingAndClicksFollow() throws Exception {
    key('='); assertEquals(1.1f,s.zoom,1e-5);
    // At zoom 1.1, the tip 150 px above the bottom is drawn 165 px up, and a click there still
    // fills it.
    click(320,640-(int)(150*1.1f),PApplet.LEFT);
    assertEquals(1,s.child2[0]);
    key('-'); assertEquals(1.0f,s.zoom,1e-5);
  }

  @Test
  void zoomStaysWithinItsBounds() throws Exception {
    // Zoom steps by 0.1 and is clamped to the range 0.1 to 3.
    s.zoom=2.9f; key('='); assertEquals(3f,s.zoom);
    s.zoom=0.105f; key('-'); assertEquals(0.1f,s.zoom);
  }

  @Test
  void periodAndCommaCycleThePorts() throws Exception {
    selectPort("/dev/ttyUSB9");
    key(',');
    assertEquals("/dev/ttyUSB8",s.portName);
  }

  @Test
  void sConnectsAndDisconnects() throws Exception {
    selectPort("/dev/ttyUSB9");
    key('s'); assertTrue(s.portConnect);
    key('s'); assertFalse(s.portConnect);
  }

  @Test
  void aPortHeldByAnotherProgramStaysDisconnected() throws Exception {
    SerialPort holder=new SerialPort("/dev/ttyUSB8");
    holder.openPort();
    try {
      selectPort("/dev/ttyUSB8");
      key('s');
      assertFalse(s.portConnect);
      // The extra frames let draw() run in the failed state before the holder releases the port.
      frames(2);
    } finally { holder.closePort(); }
  }

  @Test
  void connectedPortReceivesTheFrames() throws Exception {
    selectPort("/dev/ttyUSB9");
    key('s');
    click(320,514,PApplet.LEFT);
    click(309,610,PApplet.LEFT);
    received.setLength(0);
    Thread.sleep(800);
    // Requires at least two whole frames within 800 ms. LEDs 4 and 7 give bits 0x10 and 0x80,
    // which make 90. After disconnecting, the test allows 300 ms to settle and then expects 600 ms
    // of silence.
    assertTrue(received.toString().matches("(v000000000000000090V\r\n){2,}"),received.toString());
    key('s');
    Thread.sleep(300);
    received.setLength(0);
    Thread.sleep(600);
    assertEquals("",received.toString());
  }

  @Test
  void frameSendsTwoHexDigitsABoardFromTheHighestNumber() throws Exception {
    click(320,490,PApplet.LEFT);
    click(261,515,PApplet.LEFT);
    s.ledOn[0]=s.ledOn[1]=true;
    s.ledOn[8+5]=s.ledOn[8+6]=true;
    s.ledOn[16+4]=s.ledOn[16+7]=true;
    frames(2);
    // Boards are sent from the highest number down. Board 3 (index 1, LEDs 5 and 6) gives 60,
    // board 2 (index 2, LEDs 4 and 7) gives 90, and board 1 (LEDs 0 and 1) gives 03.
    assertEquals("v0000000000000000609003V\r\n",s.serialOutput);
  }

  @Test
  void tCopiesTheFrame() throws Exception {
    click(320,514,PApplet.LEFT);
    key('t');
    // LED 4 alone sets bit 0x10, so the root's two digits read 10.
    assertEquals("v000000000000000010V\r\n",clipboard());
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void qQuits() throws Exception {
    // Frames stop once the sketch exits, so the key is not released.
    s.key='q'; s.keyPressed=true;
    // exited is set by the overridden exitActual.
    until(() -> s.exited);
  }
}
