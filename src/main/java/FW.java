import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it sets up the game canvas, listens for its commands and runs M.

public class FW extends MIDlet implements CommandListener {
    public static FW fw;                // the running MIDlet
    public static Displayable CD;       // the game canvas, which holds Pause and Exit
    public static volatile Command LC;  // last command chosen; M takes it and clears it
    public static Alert A;              // its type's sound plays on a miss

    public void startApp() {
        // The phone calls startApp again after pauseApp; the game is only set up once.
        if(fw == this) {
            return;
        }
        fw = this;
        M.canvas = new M();
        M.image = Image.createImage(M.canvas.getWidth(), M.canvas.getHeight());
        M.gfx = M.image.getGraphics();
        A = new Alert(null, null, null, AlertType.ERROR);
        CD = M.canvas;
        CD.setCommandListener(this);
        Display.getDisplay(this).setCurrent(CD);
        new Thread(M.canvas).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // tell the phone, so the MIDlet really leaves
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        LC = c;
    }
}
