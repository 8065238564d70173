/*
 * Opens a non-resizable AWT window, places a Falling_Sand_Game component inside its insets with no
 * layout manager, sizes it from twidth and theight, then calls init; closing the window exits the
 * program.
 */
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class StartingApp {

    public static void main(String[] args) {
        StartingApp t = new StartingApp();
        t.start();
    }

    public void start(){
        Frame fr = new Frame("Pyro Sand");
        fr.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent we){
                System.exit(0);
            }
        });
        fr.setSize(525, 490);
        fr.setVisible(true);
        Falling_Sand_Game xsand = new Falling_Sand_Game();
        fr.setLayout(null);
        fr.add(xsand);
        // Insets are only known once the frame is shown, which is why setVisible runs first.
        xsand.setLocation(fr.getInsets().left, fr.getInsets().top);
        fr.setResizable(false);
        xsand.setSize(xsand.twidth, xsand.theight);
        xsand.init();
    }

}
