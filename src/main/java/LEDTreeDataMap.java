/*
 * Lets the user lay out a tree of identical LED boards on screen, switch each board's eight LEDs
 * on and off, and export the layout or stream the LED states over a serial port. Boards live in
 * parallel arrays indexed by creation order. Each new board hangs from one of three branch tips of
 * an existing board and is turned by -45, 0 or +45 degrees. rebuildTree renumbers the boards
 * depth-first after each add or remove, and that numbering drives the labels in drawTree, the
 * order of generateOutput's arrays and the order of the serial string. draw reacts to mouse and
 * key presses only on the frame they start, and rebuilds the serial string every frame.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

public class LEDTreeDataMap extends PApplet {

/**
 * Open only while portConnect is true; the 's' key opens and stops it.
 */
Serial  TreeControl;
/**
 * Index into Serial.list(), clamped to the list's bounds on each key press.
 */
int     serialIndex=0;
String  portName="-port-";
boolean portConnect=false;

int    x_window=640, y_window=640;

int tx1 = -59;
int ty1 = -124;
int tr1 = -1;
int tx2 = 0;
int ty2 = -149;
int tr2 = 0;
int tx3 = 59;
int ty3 = -124;
int tr3 = 1;

/**
 * Distance and angle (radians from straight up) of the three branch tips and of point 4, measured
 * from a board's base; tips 1 and 3 are mirror images.
 */
float d1 = 137;
float a1 = -.4441f;
float d2 = 149;
float a2 = 0.0f;
float d3 = 137;
float a3 = .4441f;
float d4 = 100;
float a4 = 0.0f;

/**
 * Filled in setup; LED r sits at distance ledd[r] and angle leda[r] from the board base, before
 * the board's own rotation is added.
 */
float ledd[]=new float[8];
float leda[]=new float[8];

PImage  tree;
/**
 * Per-board data indexed by creation order, with the root at 0. Adding stops at 99 boards, which
 * fits the 100 entries. The root's parent stays 0, so climbing from the root stays at the root.
 * treer counts 45-degree steps, and treedepth counts branches from the root.
 */
int     parent[]=new int[100];
int     child1[]=new int[100];
int     child2[]=new int[100];
int     child3[]=new int[100];
int     treex[]=new int[100];
int     treey[]=new int[100];
int     treer[]=new int[100];
/**
 * treeseq maps a board to its 1-based depth-first number, and seqid maps that number back to the
 * board; a 0 in treeseq means the board is not yet numbered during rebuildTree.
 */
int     treeseq[]=new int[100];
int     seqid[]=new int[100];
int     treedepth[]=new int[100];
/**
 * Eight LED flags per board, with board j using entries j*8 to j*8+7.
 */
boolean ledOn[]=new boolean[800];
char    hex[]={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
/**
 * Number of boards, which is also the index where the next board is stored.
 */
int     nexttree=1;
boolean lastmouse,lastkey;
int     printcode=-1,printkey=-1;
boolean showhelp=true;
float   zoom=1.0f;
String  serialOutput="";
int     lastt;

public void setup() {
  surface.setResizable(true);
  // Distance and angle of each LED relative to the board origin
  ledd[0]=22.825424f; leda[0]=.5028432f;
  ledd[1]=54.571056f; leda[1]=.24053425f;
  ledd[2]=80.77747f;  leda[2]=.26299474f;
  ledd[3]=115.44696f; leda[3]=.24497867f;
  ledd[4]=125.004f;   leda[4]=-.007999829f;
  ledd[5]=123.081276f;leda[5]=-.28834397f;
  ledd[6]=76.655075f; leda[6]=-.26396373f;
  ledd[7]=31.016125f; leda[7]=-.36254424f;

  // The root is numbered 1 before any rebuild, so the first frames label and export it.
  treeseq[0]=1; seqid[1]=0;
  treedepth[0]=0;
  tree=loadImage("tree.png");
  background(color(192,192,192));
  imageMode(CORNER);

  // Add our first node (the root)
  treex[0]=x_window/2; treey[0]=y_window-1; treer[0]=0;

  noStroke();
  textSize(32);
  if(Serial.list().length>0) portName=Serial.list()[0];
  lastmouse=mousePressed;
  lastkey=keyPressed;
  lastt=millis();
}

public void settings() {
  size(x_window,y_window,P3D);
}

public void draw() {
  background(color(192,192,192));
  fill(color(0,0,0));
  text("Trees:"+str(nexttree),width-150,30);
  text("LEDs:"+str(nexttree*8),width-150,60);
  if(portConnect) fill(color(0,192,0));
  else fill(color(0,0,0));
  text(portName,width-150,90);
  // Centres the 640x640 layout horizontally, rests it on the window's bottom edge and scales it by
  // zoom.
  translate(width/2-x_window/2*zoom,height-y_window*zoom);
  scale(zoom);
  for(int j=0;j<nexttree;j++) {
    drawTree(j);
    fill(color(255,255,255));
    for(int r=0;r<8;r++) {
      // LED position is the board base plus the LED offset turned by treer*45 degrees; y subtracts
      // because screen y grows downward.
      if(ledOn[j*8+r])
        ellipse(treex[j]+PApplet.parseInt(ledd[r]*sin(radians(treer[j]*45)+leda[r])),
          treey[j]-PApplet.parseInt(ledd[r]*cos(radians(treer[j]*45)+leda[r])),
          10,10);
    }
  }
  boolean thismouse=mousePressed;
  boolean thiskey=keyPressed;
  // Acts only on the frame a key goes down, so holding a key fires once.
  if(thiskey && !lastkey) {
    printcode=keyCode;
    printkey=key;
    if(printkey=='h') showhelp=!showhelp;
    if(printkey=='c') generateOutput('c');
    if(printkey=='t') GClip.copy(serialOutput);
    if(printkey=='q') exit();
    // P3D can't resize the window while drawing, so the arrow keys resize it on another thread.
    if(printcode>=LEFT && printcode<=DOWN) thread("resizeWindow");
    if(printkey=='=') {
      zoom*=1.1f;
      if(zoom>3) zoom=3;
    }
    if(printkey=='-') {
      zoom/=1.1f;
      if(zoom<0.1f) zoom=0.1f;
    }
    if(printkey=='.' && !portConnect) {
      serialIndex++;
    }
    if(printkey==',' && !portConnect) {
      serialIndex--;
      if(serialIndex<0) serialIndex=0;
    }
    // With no ports, the first clamp gives -1 and the second restores 0.
    if(serialIndex>Serial.list().length-1) serialIndex=Serial.list().length-1;
    if(serialIndex<0) serialIndex=0;
    if(Serial.list().length>0) portName=Serial.list()[serialIndex];
    if(printkey=='s') {
      if(!portConnect) {
        try {
          // If opening fails, portConnect stays false, so the next 's' tries again.
          TreeControl=new Serial(this,portName,9600);
          portConnect=true;
        } catch(Exception e) {
          portConnect=false;
        }
      } else {
        TreeControl.stop();
        portConnect=false;
      }
    }
  }
  lastkey=thiskey;
  if(thismouse) color(0,0,0);
  else color(0,255,0);
  for(int j=0;j<nexttree;j++) {
    fill(color(0,255,0));
    // Maps the mouse back into sketch coordinates by undoing the translate and scale in draw. For
    // example, with zoom 2 on a 640x640 window, mouseX 480 gives (480-320)/2+320 = 400.
    int n=checkTree(PApplet.parseInt((mouseX-width/2)/zoom+x_window/2),PApplet.parseInt((mouseY-height)/zoom+y_window),j);
    // A tip that already holds a child is neither highlighted nor clickable.
    if(child1[j]!=0 && n==1) n=0;
    if(child2[j]!=0 && n==2) n=0;
    if(child3[j]!=0 && n==3) n=0;
    switch(n) {
      case 1:
        ellipse(treex[j]+PApplet.parseInt(d1*sin(radians(treer[j]*45)+a1)),
          treey[j]-PApplet.parseInt(d1*cos(radians(treer[j]*45)+a1)),
          30,30);
        break;
      case 2:
        ellipse(treex[j]+PApplet.parseInt(d2*sin(radians(treer[j]*45)+a2)),
          treey[j]-PApplet.parseInt(d2*cos(radians(treer[j]*45)+a2)),
          30,30);
        break;
      case 3:
        ellipse(treex[j]+PApplet.parseInt(d3*sin(radians(treer[j]*45)+a3)),
          treey[j]-PApplet.parseInt(d3*cos(radians(treer[j]*45)+a3)),
          30,30);
        break;
      case 4:
        ellipse(treex[j]+PApplet.parseInt(d4*sin(radians(treer[j]*45)+a4)),
          treey[j]-PApplet.parseInt(d4*cos(radians(treer[j]*45)+a4)),
          30,30);
        break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
         // Lit LEDs under the mouse show white; unlit ones show green.
         if(ledOn[j*8+n-5]) fill(color(255,255,255));
        ellipse(treex[j]+PApplet.parseInt(ledd[n-5]*sin(radians(treer[j]*45)+leda[n-5])),
          treey[j]-PApplet.parseInt(ledd[n-5]*cos(radians(treer[j]*45)+leda[n-5])),
          15,15);
        break;
    }
    // Each new board takes its position from the clicked tip. child1 turns one step left, child2
    // keeps the rotation and child3 turns one step right. For example, a root at (320,639) with
    // rotation 0 puts tip 2 at (320,490).
    if(thismouse && !lastmouse && mouseButton==LEFT && nexttree<99) {
      if(n==1) {
        treex[nexttree]=treex[j]+PApplet.parseInt(d1*sin(radians(treer[j]*45)+a1));
        treey[nexttree]=treey[j]-PApplet.parseInt(d1*cos(radians(treer[j]*45)+a1));
        treer[nexttree]=treer[j]-1;
        child1[j]=nexttree;
        parent[nexttree]=j;
        treedepth[nexttree]=treedepth[j]+1;
        nexttree++;
        rebuildTree();
      }
      if(n==2) {
        treex[nexttree]=treex[j]+PApplet.parseInt(d2*sin(radians(treer[j]*45)+a2));
        treey[nexttree]=treey[j]-PApplet.parseInt(d2*cos(radians(treer[j]*45)+a2));
        treer[nexttree]=treer[j];
        child2[j]=nexttree;
        parent[nexttree]=j;
        treedepth[nexttree]=treedepth[j]+1;
        nexttree++;
        rebuildTree();
      }
      if(n==3) {
        treex[nexttree]=treex[j]+PApplet.parseInt(d3*sin(radians(treer[j]*45)+a3));
        treey[nexttree]=treey[j]-PApplet.parseInt(d3*cos(radians(treer[j]*45)+a3));
        treer[nexttree]=treer[j]+1;
        child3[j]=nexttree;
        parent[nexttree]=j;
        treedepth[nexttree]=treedepth[j]+1;
        nexttree++;
        rebuildTree();
      }
      // Hits 5 to 12 toggle LED n-5 of board j.
      if(n>4 && n<13) {
        ledOn[j*8+n-5]=!ledOn[j*8+n-5];
      }
    }
  }
  // Remove the last added node
  if(thismouse && !lastmouse && mouseButton==RIGHT && nexttree>1) {
    // The last board is always a leaf, because a child always gets a higher index than its parent,
    // so only its parent's slot and its LEDs need clearing.
    if(child1[parent[nexttree-1]]==nexttree-1) child1[parent[nexttree-1]]=0;
    if(child2[parent[nexttree-1]]==nexttree-1) child2[parent[nexttree-1]]=0;
    if(child3[parent[nexttree-1]]==nexttree-1) child3[parent[nexttree-1]]=0;
    parent[nexttree-1]=0;
    for(int r=0;r<8;r++) ledOn[(nexttree-1)*8+r]=false;
    nexttree--;
    rebuildTree();
  }
  lastmouse=thismouse;
  if(showhelp) {
    fill(color(192,192,192),192);
    rect(10,10,620,620);
    fill(color(0,0,0));
    textSize(48);
    text("HELP and TIPS:",30,50);
    textSize(26);
    text("Hover over the top of a branch to see which",30,100);
    text("nodes are available.",30,130);
    text("Left click to add a node.",30,160);
    text("Right click to remove the last node.",30,190);
    text("The tree numbers are automatically updated.",30,220);
    text("Press 'h' to toggle help.",30,260);
    text("Press 'c' to copy Arduino code to the clipboard.",30,290);
    text("Use arrow keys to resize window.",30,320);
    text("Use +(=)/- to zoom.",30,350);
    text("Use <(,) and >(.) to cycle through serial ports.",30,390);
    text("Press 's' to start/stop a serial port connection.",30,420);
    text("Click on individual LEDs to toggle the LEDs off",30,450);
    text("and on (output using 9600 baud HEX mode).",30,480);
    text("Press 't' to copy serial command data",30,510);
    text("to the clipboard.",30,540);
    text("Press 'q' to quit.",30,570);
    text("If the layouts don't match, the LEDs won't!",30,610);
    textSize(32);
  }
  // Prepare an output for the serial port
  serialOutput="v0000000000000000";
  // Boards go out from the highest sequence number down to 1, two hex digits each. The first digit
  // covers LEDs 4 to 7 and the second covers LEDs 0 to 3, with weights 1, 2, 4 and 8. For example,
  // with only LEDs 4 and 6 on, the board gives "50".
  for(int j=nexttree;j>0;j--) {
    for(int n=0;n<nexttree;n++) {
      if(treeseq[n]==j) {
        serialOutput+=hex[(PApplet.parseInt(ledOn[n*8+4])*1+PApplet.parseInt(ledOn[n*8+5])*2+
          PApplet.parseInt(ledOn[n*8+6])*4+PApplet.parseInt(ledOn[n*8+7])*8)];
        serialOutput+=hex[PApplet.parseInt(ledOn[n*8+0])*1+PApplet.parseInt(ledOn[n*8+1])*2+
          PApplet.parseInt(ledOn[n*8+2])*4+PApplet.parseInt(ledOn[n*8+3])*8];
      }
    }
  }
  serialOutput+="V\r\n";
  // The string is rebuilt every frame but written at most once per 250 ms.
  if(millis()-lastt>250) { // Don't send data too often
    if(portConnect) {
      TreeControl.write(serialOutput);
    }
    lastt=millis();
  }
}

/**
 * Runs on its own thread; printcode holds the arrow from the last key press.
 */
public void resizeWindow() {
  if(printcode==RIGHT) surface.setSize(width+20,height);
  // Width and height are kept at 100 or more.
  if(printcode==LEFT) surface.setSize(max(width-20,100),height);
  if(printcode==UP) surface.setSize(width,max(height-20,100));
  if(printcode==DOWN) surface.setSize(width,height+20);
}

/**
 * Builds C-style #define and int array text with boards in sequence order through seqid. It lists
 * each board's rotation, depth and base x and y, then eight LED x and y values per board, computed
 * as in draw.
 */
public void generateOutput(int k) {
    String out="";
    out+="#define LED_BOARD_COUNT "+str(nexttree)+"\r\n";
    out+="int led_board_rotation[LED_BOARD_COUNT]={";
    int i=1;
    for(i=1;i<nexttree+1;i++) {
      out+=str(treer[seqid[i]])+",";
    }
    // Drops the trailing comma; nexttree is at least 1, so there is always one to drop.
    out=out.substring(0,out.length()-1);
    out+="};"+"\r\n";
    out+="int led_board_depth[LED_BOARD_COUNT]={";
    for(i=1;i<nexttree+1;i++) {
      out+=str(treedepth[seqid[i]])+",";
    }
    out=out.substring(0,out.length()-1);
    out+="};\r\n";
    out+="int led_board_x_coord[LED_BOARD_COUNT]={";
    for(i=1;i<nexttree+1;i++) {
      out+=str(treex[seqid[i]])+",";
    }
    out=out.substring(0,out.length()-1);
    out+="};\r\n";
    out+="int led_board_y_coord[LED_BOARD_COUNT]={";
    for(i=1;i<nexttree+1;i++) {
      out+=str(treey[seqid[i]])+",";
    }
    out=out.substring(0,out.length()-1);
    out+="};\r\n\r\n";
    out+="#define LED_PIXEL_COUNT "+str(nexttree*8)+"\r\n";
    out+="int led_pixel_x_coord[LED_PIXEL_COUNT]={";
    for(i=1;i<nexttree+1;i++) {
      // Starts a new line before each odd-numbered board, giving two boards (16 values) per line.
      if((i&1)==1) out+="\r\n\t";
      for(int j=0;j<8;j++)
        out+=str(treex[seqid[i]]+PApplet.parseInt(ledd[j]*sin(radians(treer[seqid[i]]*45)+leda[j])))+",";
    }
    out=out.substring(0,out.length()-1);
    out+="\r\n\t};\r\n";
    out+="int led_pixel_y_coord[LED_PIXEL_COUNT]={";
    for(i=1;i<nexttree+1;i++) {
      if((i&1)==1) out+="\r\n\t";
      for(int j=0;j<8;j++)
        out+=str(treey[seqid[i]]-PApplet.parseInt(ledd[j]*cos(radians(treer[seqid[i]]*45)+leda[j])))+",";
    }
    out=out.substring(0,out.length()-1);
    out+="\r\n\t};\r\n\r\n";
    // k 'c' copies to the clipboard and 'd' prints to the console.
    if(k=='c') GClip.copy(out);
    if(k=='d') print(out);
}

/**
 * Draws the board image with its base at the board's position, rotated about that point. It then
 * writes the board's sequence number, shifted 10 left when it has two digits.
 */
public void drawTree(int n) {
  pushMatrix();
  translate(treex[n],treey[n]);
  rotateZ(radians(treer[n]*45));
  image(tree,0-tree.width/2,0-tree.height);
  translate(60,110);
  if(treeseq[n]>9) translate(-10,0);
  fill(color(0,0,0));
  text(str(treeseq[n]),0-tree.width/2,0-tree.height);
  popMatrix();
}

/**
 * Walks down to the first unnumbered child in child1, child2, child3 order, or else climbs to the
 * parent, until all nexttree boards are numbered; k caps the walk at 300 steps.
 */
public void rebuildTree() {
  int n=1,node=0,k=0;
  // Clears every entry so all boards start unnumbered.
  for(int i=0;i<100;i++) treeseq[i]=0;
  treeseq[node]=n;
  // Depth-first walk numbering the boards in child1, child2, child3 order
  while(n<nexttree && k<300) {
    k++;
    if(child1[node]>0 && treeseq[child1[node]]==0) {
      n++;
      node=child1[node];
      treeseq[node]=n;
      seqid[n]=node;
      continue;
    }
    if(child2[node]>0 && treeseq[child2[node]]==0) {
      n++;
      node=child2[node];
      treeseq[node]=n;
      seqid[n]=node;
      continue;
    }
    if(child3[node]>0 && treeseq[child3[node]]==0) {
      n++;
      node=child3[node];
      treeseq[node]=n;
      seqid[n]=node;
      continue;
    }
    node=parent[node];
  }
}

/**
 * Returns which target of board n lies near (x,y): 1 to 3 for a branch tip within 15 pixels (225
 * is 15 squared), 5+r for LED r within about 7.5 pixels (thresh/4 is 56), else 0. Later tests
 * overwrite earlier ones, so an LED beats a tip and a higher LED beats a lower one.
 */
public int checkTree(int x,int y,int n) {
  long thresh=225L,x0,y0;
  int  retval=0;
  x0=treex[n]+PApplet.parseInt(d1*sin(radians(treer[n]*45)+a1));
  y0=treey[n]-PApplet.parseInt(d1*cos(radians(treer[n]*45)+a1));
  if((x-x0)*(x-x0)+(y-y0)*(y-y0)<thresh) retval=1;
  x0=treex[n]+PApplet.parseInt(d2*sin(radians(treer[n]*45)+a2));
  y0=treey[n]-PApplet.parseInt(d2*cos(radians(treer[n]*45)+a2));
  if((x-x0)*(x-x0)+(y-y0)*(y-y0)<thresh) retval=2;
  x0=treex[n]+PApplet.parseInt(d3*sin(radians(treer[n]*45)+a3));
  y0=treey[n]-PApplet.parseInt(d3*cos(radians(treer[n]*45)+a3));
  if((x-x0)*(x-x0)+(y-y0)*(y-y0)<thresh) retval=3;
  for(int r=0;r<8;r++) {
    x0=treex[n]+PApplet.parseInt(ledd[r]*sin(radians(treer[n]*45)+leda[r]));
    y0=treey[n]-PApplet.parseInt(ledd[r]*cos(radians(treer[n]*45)+leda[r]));
    if((x-x0)*(x-x0)+(y-y0)*(y-y0)<thresh/4) retval=5+r;
  }
  return retval;
}
  /**
   * Launches the sketch class with any passed arguments appended.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "LEDTreeDataMap" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
