/*
 * Stand-in do telefone: o SMS e o registro de push do aparelho, que o MicroEmulator 2.0.4 não tem
 * (o PushRegistry dele não lista nada e a conexão sms: do microemu-jsr-120 abre null).
 * Entra no emulador pela extensão dele: --impl telefone.SmsPush.
 * A rede de SMS é uma pasta: a caixa de entrada é target/sms, ou a que a propriedade sms.caixa der;
 * um SMS para a porta P é um arquivo em CAIXA/P/ cujo conteúdo é o texto.
 */
package telefone;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsPush implements ImplementationInitialization, PushRegistryDelegate, Implementation {

    public void registerImplementation(Map parametros) {
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String conexao, int modo, boolean timeouts) {
                return new ConexaoSms(pasta(conexao));
            }
        });
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** A pasta dos SMS que chegam à porta de "sms://:P". */
    static File pasta(String conexao) {
        return new File(System.getProperty("sms.caixa", "target/sms"), conexao.substring(conexao.lastIndexOf(':') + 1));
    }

    /** O SMS mais antigo da pasta, ou null se ela não tem nenhum. */
    static File maisAntigo(File pasta) {
        File antigo = null;
        File[] arquivos = pasta.listFiles();
        for (int i = 0; arquivos != null && i < arquivos.length; i++) {
            File f = arquivos[i];
            if (antigo == null || f.lastModified() < antigo.lastModified()
                    || (f.lastModified() == antigo.lastModified() && f.getName().compareTo(antigo.getName()) < 0)) {
                antigo = f;
            }
        }
        return antigo;
    }

    /** As conexões MIDlet-Push-N da suite; com disponiveis, só as que têm SMS à espera. */
    public String[] listConnections(boolean disponiveis) {
        List<String> conexoes = new ArrayList<String>();
        String push;
        for (int n = 1; (push = MIDletBridge.getMicroEmulator().getAppProperty("MIDlet-Push-" + n)) != null; n++) {
            String conexao = push.substring(0, push.indexOf(',')).trim();
            if (!disponiveis || maisAntigo(pasta(conexao)) != null) {
                conexoes.add(conexao);
            }
        }
        return conexoes.toArray(new String[0]);
    }

    public void registerConnection(String conexao, String midlet, String filtro) throws IOException {
        throw new IOException("só MIDlet-Push-N do descritor");
    }

    public boolean unregisterConnection(String conexao) {
        return false;
    }

    public String getMIDlet(String conexao) {
        return null;
    }

    public String getFilter(String conexao) {
        return null;
    }

    public long registerAlarm(String midlet, long hora) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException("sem alarmes");
    }

    static class ConexaoSms implements MessageConnection {

        private final File pasta;

        ConexaoSms(File pasta) {
            this.pasta = pasta;
        }

        /** Espera o SMS mais antigo da pasta, lê o texto (UTF-8), apaga o arquivo e o entrega. */
        public Message receive() throws IOException {
            File sms;
            while ((sms = maisAntigo(pasta)) == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            final String texto = new String(Files.readAllBytes(sms.toPath()), StandardCharsets.UTF_8);
            Files.delete(sms.toPath());
            return new TextMessage() {
                public String getPayloadText() {
                    return texto;
                }

                public void setPayloadText(String payload) {
                }

                public String getAddress() {
                    return null;
                }

                public void setAddress(String endereco) {
                }

                public Date getTimestamp() {
                    return null;
                }
            };
        }

        /**
         * Returns null instead of a message, unlike JSR 120, where newMessage builds a new Message
         * of the given type.
         */
        public Message newMessage(String tipo) {
            return null;
        }

        public Message newMessage(String tipo, String endereco) {
            return null;
        }

        public int numberOfSegments(Message msg) {
            return 0;
        }

        public void send(Message msg) throws IOException {
            throw new IOException("só recebe");
        }

        /**
         * The listener is ignored, so arrivals are never notified; in JSR 120 it is called when a
         * message comes in.
         */
        public void setMessageListener(MessageListener l) {
        }

        public void close() {
        }
    }
}
