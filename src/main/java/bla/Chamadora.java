package bla;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.ChamadaWorker;

public class Chamadora extends MIDlet implements CommandListener {

    private Display display;
    private Form form;
    private Command sairCommand = new Command("sair", Command.EXIT, 1);
    public String[] conexoes = null;
    public boolean ativadoPorPush = false;
    public int indice = 0;

    public Chamadora() {
        display = Display.getDisplay(this);
    }

    public void startApp() {
        form = new Form("Chamadora");
        form.addCommand(sairCommand);
        form.setCommandListener(this);
        display.setCurrent(form);

        // With true, only connections holding pending input are listed, so a normal launch gets an
        // empty array.
        conexoes = PushRegistry.listConnections(true);
        indice = 0;

        while (indice < conexoes.length) {

            // Stays true after the loop, which keeps the non-push worker below from starting.
            ativadoPorPush = true;
            // One worker per pending connection. Each makes its own form current, so the last one
            // built is shown.
            Thread t2 = new Thread(new ChamadaWorker(this, conexoes[indice], ativadoPorPush));
            t2.start();
            indice++;

        }
        // No pending push: a single worker reconnects to the stored host.
        if (!ativadoPorPush) {
            Thread t = new Thread(new ChamadaWorker(this));
            t.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == sairCommand) {
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
