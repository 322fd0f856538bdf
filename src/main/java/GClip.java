import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

// Puts text on the system clipboard (keys 'c' and 't').
public class GClip {
  /**
   * StringSelection is its own ClipboardOwner, whose lostOwnership does nothing.
   */
  public static void copy(String text) {
    StringSelection selection=new StringSelection(text);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection,selection);
  }
}
