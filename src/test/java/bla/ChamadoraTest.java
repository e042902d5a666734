package bla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** A suite como o telefone a roda: bla.Chamadora no MicroEmulator sem tela (Headless). */
public class ChamadoraTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A caixa de SMS do stand-in do telefone (stubs/telefone/SmsPush) começa vazia. */
    @Before
    public void caixaVazia() throws IOException {
        System.setProperty("sms.caixa", temp.newFolder("sms").getPath());
    }

    /** Um SMS com o texto à espera na porta de push da suite. */
    static File enviarSms(String texto) throws IOException {
        File pasta = new File(System.getProperty("sms.caixa"), "50000");
        pasta.mkdirs();
        return Files.write(new File(pasta, "1").toPath(), texto.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** O servidor de imagens em 127.0.0.1:9999. */
    static ServerSocket servidor() throws IOException {
        ServerSocket servidor = new ServerSocket(9999, 50, InetAddress.getByName("127.0.0.1"));
        servidor.setSoTimeout(5000);
        return servidor;
    }

    /** Inicia a suite com o descritor dela, como o lançador do telefone; cada início tem o seu RMS vazio. */
    static MIDlet iniciar() {
        Headless.main(new String[] {"--propertiesjad", "src/main/jad/Chamadora.jad",
            "--impl", "telefone.SmsPush", "bla.Chamadora"});
        return MIDletBridge.getCurrentMIDlet();
    }

    static Form tela(MIDlet midlet) {
        return (Form) Display.getDisplay(midlet).getCurrent();
    }

    /** O texto do status do worker; null enquanto a tela dele não aparece. */
    static String status(MIDlet midlet) {
        Form tela = tela(midlet);
        return tela == null ? null : ((StringItem) tela.get(0)).getText();
    }

    /** Espera a condição até o limite e devolve quantos ms ela levou. */
    static long esperar(String oQue, Callable<Boolean> condicao, long limite) throws Exception {
        long inicio = System.currentTimeMillis();
        while (!condicao.call()) {
            if (System.currentTimeMillis() - inicio > limite) {
                fail("não aconteceu em " + limite + " ms: " + oQue);
            }
            Thread.sleep(50);
        }
        return System.currentTimeMillis() - inicio;
    }

    /** Os workers de um teste terminam antes do próximo, para não fecharem a suite dele. */
    @After
    public void esperarWorkers() throws Exception {
        esperar("fim dos workers", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("MIDletThread-")), 12000);
    }

    @Test
    public void semEnderecoNemServidorAvisaEFechaASuite5sDepois() throws Exception {
        MIDlet chamadora = iniciar();
        esperar("aviso", () -> "Servidor está fora do ar.".equals(status(chamadora)), 3000);
        assertEquals("Chamada", tela(chamadora).getTitle());
        long ate = esperar("destroyApp", () -> MIDletBridge.getMIDletContext(chamadora) == null, 8000);
        assertTrue("fechou cedo, em " + ate + " ms", ate > 4000);
    }

    @Test
    public void partidaPorPushGuardaOEnderecoDoSmsEOWorkerSeConectaAEle() throws Exception {
        File sms = enviarSms("127.0.0.1");
        try (ServerSocket servidor = servidor()) {
            iniciar();
            servidor.accept().close();
        }
        assertFalse("o SMS ficou na caixa", sms.exists());
    }
}
