package bla;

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
 * Worker thread that takes a host from a push SMS, or the host stored earlier. It connects to that
 * host on port 9999 and shows each image the server streams, one screen per image.
 */
public class Chamada extends Thread implements CommandListener {

    InputStream is;
    OutputStream os;
    SocketConnection sc;
    private Chamadora parent;
    private Display display;
    private Form f;
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    String conexao;
    Message msg = null;
    StringItem si;
    StringItem si2;
    StringItem si3;
    String receivedText;
    String receive = null;
    boolean ativadoPorPush = false;
    private RecordStore RS = null;
    private boolean RSaberto = false;
    String lidoString;
    String RSlido;
    boolean saindo = false;

    public Chamada(Chamadora m, String conexaoa, boolean ativado) {
        conexao = conexaoa;
        ativadoPorPush = ativado;
        si = new StringItem("--> ", "");
        si2 = new StringItem("--> ", "");
        si3 = new StringItem("--> ", "");
        parent = m;
        display = Display.getDisplay(parent);
        f = new Form("Chamada");
        f.append(si);
        f.append(si2);
        f.append(si3);
        f.addCommand(exitCommand);
        f.setCommandListener(this);
        display.setCurrent(f);
    }

    /**
     * Without push only si is appended to the form, so the text run puts in si2 and si3 is never
     * on screen.
     */
    public Chamada(Chamadora m) {
        si = new StringItem("-> ", "");
        si2 = new StringItem("-> ", "");
        si3 = new StringItem("-> ", "");
        parent = m;
        display = Display.getDisplay(parent);
        f = new Form("Chamada");
        f.append(si);
        f.addCommand(exitCommand);
        f.setCommandListener(this);
        display.setCurrent(f);
    }

    public void run() {
        try {
            if (ativadoPorPush) {
                MessageConnection conn = (MessageConnection) Connector.open(conexao);
                msg = conn.receive();
                if (msg instanceof TextMessage) {
                    TextMessage tmsg = (TextMessage) msg;
                    receivedText = tmsg.getPayloadText();
                    receive = receivedText;
                }
            }
            // Record 1 of store "RSIP" keeps the last host received, so a later start without push
            // can reconnect.
            abrirRS();
            RSaberto = true;
            // Without a push receivedText is null and writeUTF throws. salvarRS's catch then fires
            // and record 1 keeps its earlier host.
            salvarRS(receivedText);
            RSlido = lerRS();


            si.setText("RSlido = " + RSlido);
            si2.setText("receivedText = " + receivedText);
            si3.setText("receive = " + receive);

            f.append("receive = " + receive);
            f.append("receivedText = " + receivedText);

            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                si.setText("catch primeiro sleep 5000");
            }
            // Null when record 1 could not be read, as on a first run without push.
            if (RSlido == null) {
                si.setText("Nenhum endereço guardado.");
                return;
            }
            si.setText("antes do socket");
            sc = (SocketConnection) Connector.open("socket://" + RSlido + ":9999");

            si.setText("Connected to server");
            is = sc.openInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int pegaTamFig = 0;
            Image img = null;
            StringBuffer sb;
            int tamFig = 0;
            int posicao = 0, dadosEntrada = 0;
            // One image per pass. The loop only ends when a read or parse throws and one of the
            // catches below runs.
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
                    int c = is.read();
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
                    dadosEntrada = is.read();
                    char hi;
                    char lo;
                    
                    String sHi;
                    String sLo;
                    // vetor holds one pair, high digit first: '4','F' give 0x4F = 79. A length of
                    // N bytes means 2N characters are read.
                    if (posicao == 1) {
                        vetor[posicao] = dadosEntrada;
                        hi = ((char) vetor[0]);
                        lo = ((char) vetor[1]);
                        sHi = String.valueOf(hi);
                        sLo = String.valueOf(lo);
                        hex = sHi.concat(sLo);
                        valor = Integer.parseInt(hex, 16);
                        baos.write(valor);
                        // Counts bytes, not characters.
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
                // Bytes the platform cannot decode make createImage throw
                // IllegalArgumentException, which neither catch below handles.
                img = Image.createImage(dadosImagem, 0, dadosImagem.length);

                if (img != null) {
                    ImageItem imagem = new ImageItem("novaImagem", img, ImageItem.LAYOUT_CENTER, null);
                    int largura = img.getWidth();
                    int altura = img.getHeight();
                    // The title carries the size, e.g. "Nova Imagem120X160".
                    Form tela = new Form("Nova Imagem" + largura + "X" + altura);
                    tela.append(imagem);
                    display.setCurrent(tela);
                    tela.addCommand(exitCommand);
                    tela.setCommandListener(this);
                }
            }
        } catch (IOException ex) {
            // Set by commandAction, whose parar() closes the stream under a blocked read. The
            // IOException that follows is expected and not reported.
            if (saindo) {
                return;
            }
            ex.printStackTrace();
            si.setText("Servidor está fora do ar.");
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                si.setText("catch do segundo sleep 5000");
            }
            // The server message stays up 5 s, then resources are closed and the MIDlet exits.
            parar();
            parent.notifyDestroyed();
            parent.destroyApp(true);
        } catch (NumberFormatException e) {
            si.setText("catch do tryzao NumberFormatException");
        }
    }

    private void abrirRS() {
        try {
            RS = RecordStore.openRecordStore("RSIP", true);
        } catch (Exception e) {
            si.setText("catch do abrirRS");
        }
    }

    private void salvarRS(String recebido) {
        try {
            // The store holds at most one record: the first save adds it as id 1, later saves
            // overwrite it.
            if (RS.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream DOS = new DataOutputStream(baos);

                DOS.writeUTF(recebido);
                byte[] byteSaida = baos.toByteArray();
                RS.addRecord(byteSaida, 0, byteSaida.length);

                DOS.close();
                baos.close();
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream DOS = new DataOutputStream(baos);

                DOS.writeUTF(recebido);
                byte[] byteSaida = baos.toByteArray();
                RS.setRecord(1, byteSaida, 0, byteSaida.length);

                DOS.close();
                baos.close();
            }
        } catch (Exception e) {
            si.setText("catch do salvarRS");
        }
    }

    public String lerRS() {
        try {
            // On an empty store getRecord throws and lidoString stays null, which run treats as no
            // stored host.
            byte[] lido = RS.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(lido);
            DataInputStream DIS = new DataInputStream(bais);

            lidoString = DIS.readUTF();

            DIS.close();
            bais.close();
        } catch (Exception e) {
            si.setText("catch do lerRS");
        }
        return lidoString;
    }

    public void fecharRS() {
        try {
            RS.closeRecordStore();
            RSaberto = false;
        } catch (Exception e) {
            si.setText("catch do fecharRS");
        }
    }

    /**
     * Exit from either the status form or an image screen ends the whole MIDlet.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            saindo = true;
            parar();
            parent.notifyDestroyed();
            parent.destroyApp(true);
        }
    }

    /**
     * Streams close before the socket, and the store closes last. The null checks allow a call
     * before any connection was made.
     */
    public void parar() {
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (sc != null) {
                sc.close();
            }
            if (RSaberto) {
                try {
                    RS.closeRecordStore();
                } catch (Exception e) {
                    si.setText("catch do closeRecordStore");
                }
            }
        } catch (IOException ioe) {
            si.setText("catch do stop()");
        }
    }
}
