package unnamed;

import bla.Chamadora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Same flow as Chamada, but with a single status line and numbered image screens.
 */
public final class ChamadaWorker extends Thread implements CommandListener {

    public InputStream entrada;
    public OutputStream saida;
    public SocketConnection conexaoSocket;
    private Chamadora chamadora;
    private Display display;
    private Form form;
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    public String conexao;
    public Message msg = null;
    public StringItem statusItem;
    public String textoRecebido;
    public boolean ativadoPorPush = false;
    private RecordStore rs = null;
    private boolean rsAberto = false;
    public String lidoString = null;
    public String rsLido;
    private boolean saindo = false;

    /**
     * conexao is a connection string from PushRegistry. The SMS text read from it becomes the
     * server host.
     */
    public ChamadaWorker(Chamadora chamadora, String conexao, boolean ativadoPorPush) {
        this.conexao = conexao;
        this.ativadoPorPush = ativadoPorPush;
        statusItem = new StringItem("--> ", "");
        this.chamadora = chamadora;
        display = Display.getDisplay(this.chamadora);
        form = new Form("Chamada");
        form.append(statusItem);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public ChamadaWorker(Chamadora chamadora) {
        statusItem = new StringItem("-> ", "");
        this.chamadora = chamadora;
        display = Display.getDisplay(this.chamadora);
        form = new Form("Chamada");
        form.append(statusItem);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void run() {
        try {
            if (ativadoPorPush) {
                MessageConnection conn = (MessageConnection) Connector.open(conexao);
                msg = conn.receive();
                if (msg instanceof TextMessage) {
                    TextMessage tmsg = (TextMessage) msg;
                    textoRecebido = tmsg.getPayloadText();
                }
            }

            // Record 1 of "RSIP" holds the last host received by SMS.
            abrirRS();
            rsAberto = true;
            // Without a push textoRecebido is null and writeUTF throws. The catch in salvarRS
            // fires, so the host stored by an earlier run stays.
            salvarRS(textoRecebido);
            rsLido = lerRS();
            // Null only when nothing was ever stored or reading failed.
            if (rsLido == null) {
                statusItem.setText("Nenhum endereço guardado.");
                return;
            }

            statusItem.setText("Conectando-se ao servidor...");
            conexaoSocket = (SocketConnection) Connector.open("socket://" + rsLido + ":9999");
            statusItem.setText("** Connectado **");
            entrada = conexaoSocket.openInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int pegaTamFig = 0;
            Image img = null;
            StringBuffer sb;
            int tamFig = 0;
            int posicao = 0;
            int dadosEntrada = 0;
            int numImagem = 0;
            // One image per pass, until a read or parse throws.
            while (true) {
                baos.reset();
                pegaTamFig = 0;
                img = null;
                sb = new StringBuffer();
                posicao = 0;
                dadosEntrada = 0;
                tamFig = 0;
                // tamanho da imagem: 15 digitos decimais
                while (pegaTamFig != 15) {
                    int c = entrada.read();
                    sb.append((char) c);
                    pegaTamFig++;
                    tamFig = Integer.parseInt(sb.toString());
                }

                int contadorDados = 0;
                int contadorBytes = 0;
                int valor = 0;
                String hex = null;
                int vetor[] = new int[2];

                // cada byte da imagem chega como dois digitos hexadecimais
                while (tamFig != 0) {
                    dadosEntrada = entrada.read();
                    char hi;
                    char lo;
                    String sHi;
                    String sLo;
                    // vetor[0] is the high digit and vetor[1] the low: '0','A' give 10. N bytes
                    // take 2N characters.
                    if (posicao == 1) {
                        vetor[posicao] = dadosEntrada;
                        hi = ((char) vetor[0]);
                        lo = ((char) vetor[1]);
                        sHi = String.valueOf(hi);
                        sLo = String.valueOf(lo);
                        hex = sHi.concat(sLo);
                        valor = Integer.parseInt(hex, 16);
                        baos.write(valor);
                        tamFig--;
                        contadorDados++;
                        contadorBytes++;
                        posicao = 0;
                    } else {
                        vetor[posicao] = dadosEntrada;
                        posicao++;
                    }
                }

                tamFig = 0;
                byte[] dadosImagem = baos.toByteArray();
                // Data the platform cannot decode makes createImage throw
                // IllegalArgumentException, which neither catch handles.
                img = Image.createImage(dadosImagem, 0, dadosImagem.length);
                if (img != null) {
                    ImageItem imagem = new ImageItem("", img, ImageItem.LAYOUT_CENTER, null);
                    // Counts shown images for the title: "Imagem 1", "Imagem 2", and so on.
                    numImagem++;
                    Form tela = new Form("Imagem " + numImagem);
                    tela.append(imagem);
                    display.setCurrent(tela);
                    tela.addCommand(exitCommand);
                    tela.setCommandListener(this);
                }
            }
        } catch (IOException ex) {
            // Set by commandAction, whose parar() closes the stream under a blocked read. That
            // IOException is expected and not reported.
            if (saindo) {
                return;
            }
            ex.printStackTrace();
            statusItem.setText("Servidor está fora do ar.");
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                statusItem.setText("catch do segundo sleep 5000");
            }
            // The message stays up 5 s, then everything is closed and the MIDlet exits.
            parar();
            chamadora.notifyDestroyed();
            chamadora.destroyApp(true);
        } catch (NumberFormatException e) {
            statusItem.setText("catch do tryzao NumberFormatException");
        }
    }

    private void abrirRS() {
        try {
            rs = RecordStore.openRecordStore("RSIP", true);
        } catch (Exception e) {
            statusItem.setText("catch do abrirRS");
        }
    }

    private void salvarRS(String recebido) {
        try {
            // At most one record: the first save adds id 1, later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(recebido);
                byte[] bytes = baos.toByteArray();
                rs.addRecord(bytes, 0, bytes.length);
                dos.close();
                baos.close();
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(recebido);
                byte[] bytes = baos.toByteArray();
                rs.setRecord(1, bytes, 0, bytes.length);
                dos.close();
                baos.close();
            }
        } catch (Exception e) {
            statusItem.setText("catch do salvarRS");
        }
    }

    private String lerRS() {
        try {
            // Empty store: returns lidoString, which is null unless an earlier call on this
            // instance read a value.
            if (rs.getNumRecords() == 0) {
                return lidoString;
            }
            byte[] lido = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(lido);
            DataInputStream dis = new DataInputStream(bais);
            lidoString = dis.readUTF();
            dis.close();
            bais.close();
        } catch (Exception e) {
            statusItem.setText("catch do lerRS");
        }
        return lidoString;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            saindo = true;
            parar();
            chamadora.notifyDestroyed();
            chamadora.destroyApp(true);
        }
    }

    /**
     * Streams close before the socket, and the store closes only when flagged open. The null
     * checks allow a call before connecting.
     */
    private void parar() {
        try {
            if (entrada != null) {
                entrada.close();
            }
            if (saida != null) {
                saida.close();
            }
            if (conexaoSocket != null) {
                conexaoSocket.close();
            }
            if (rsAberto) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                    statusItem.setText("catch do closeRecordStore");
                }
            }
        } catch (IOException ioe) {
            statusItem.setText("catch do stop()");
        }
    }
}
