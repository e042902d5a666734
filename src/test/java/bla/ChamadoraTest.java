package bla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import servidor.ServidorImagens;

/** A suite como o telefone a roda: bla.Chamadora no MicroEmulator sem tela (Headless). */
public class ChamadoraTest {

    /**
     * TemporaryFolder gives each test a new folder and deletes it afterwards, so SMS files and
     * PNGs never carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A caixa de SMS do stand-in do telefone (stubs/telefone/SmsPush) começa vazia. */
    @Before
    public void caixaVazia() throws IOException {
        // SmsPush reads sms.caixa on every lookup, so pointing it at a fresh folder here is what
        // makes each test start with no waiting SMS.
        System.setProperty("sms.caixa", temp.newFolder("sms").getPath());
    }

    /** Um SMS com o texto à espera na porta de push da suite. */
    static File enviarSms(String texto) throws IOException {
        // The folder name must equal the text after the last ':' of the suite's push connection,
        // because SmsPush.pasta derives the folder that way.
        File pasta = new File(System.getProperty("sms.caixa"), "50000");
        pasta.mkdirs();
        // The file is always named "1", so a second call in the same test overwrites the first SMS
        // instead of queueing another.
        return Files.write(new File(pasta, "1").toPath(), texto.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** O servidor de imagens em 127.0.0.1:9999. */
    static ServerSocket servidor() throws IOException {
        // The port is fixed, so each test must close its ServerSocket (try-with-resources) before
        // the next test can bind it again.
        ServerSocket servidor = new ServerSocket(9999, 50, InetAddress.getByName("127.0.0.1"));
        // Without the timeout, accept() would block forever if the suite never connects; with it,
        // the test fails with SocketTimeoutException after 5 s.
        servidor.setSoTimeout(5000);
        return servidor;
    }

    /** Inicia a suite com o descritor dela, como o lançador do telefone; cada início tem o seu RMS vazio. */
    static MIDlet iniciar() {
        Headless.main(new String[] {"--propertiesjad", "src/main/jad/Chamadora.jad",
            "--impl", "telefone.SmsPush", "bla.Chamadora"});
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Uma partida anterior por push, sem servidor, deixa "127.0.0.1" em "RSIP"; a suite se fecha. */
    static void guardarEndereco() throws Exception {
        enviarSms("127.0.0.1");
        iniciar();
        esperarFimDosWorkers();
    }

    /** Inicia a suite de novo no mesmo telefone (o mesmo RMS), sem SMS. */
    static MIDlet iniciarDeNovo() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    static Form tela(MIDlet midlet) {
        return (Form) Display.getDisplay(midlet).getCurrent();
    }

    /** O status do worker na tela "Chamada"; null enquanto ela não é a atual. */
    static String status(MIDlet midlet) {
        Form tela = tela(midlet);
        return tela != null && "Chamada".equals(tela.getTitle()) ? ((StringItem) tela.get(0)).getText() : null;
    }

    /** Espera a tela "Imagem n" e devolve a imagem dela. */
    static Image imagem(MIDlet midlet, int n) throws Exception {
        // getCurrent() is null until the suite sets its first screen, so the null check must come
        // before getTitle().
        esperar("Imagem " + n, () -> tela(midlet) != null && ("Imagem " + n).equals(tela(midlet).getTitle()), 5000);
        return ((ImageItem) tela(midlet).get(0)).getImage();
    }

    /** Um PNG da largura e altura dadas. */
    String png(int largura, int altura) throws IOException {
        File png = temp.newFile();
        ImageIO.write(new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.getPath();
    }

    /** Espera a condição até o limite e devolve quantos ms ela levou. */
    static long esperar(String oQue, Callable<Boolean> condicao, long limite) throws Exception {
        long inicio = System.currentTimeMillis();
        while (!condicao.call()) {
            // The condition is checked before the limit, so it always runs at least once. The
            // returned time can exceed the limit by one 50 ms sleep plus one call.
            if (System.currentTimeMillis() - inicio > limite) {
                fail("não aconteceu em " + limite + " ms: " + oQue);
            }
            Thread.sleep(50);
        }
        return System.currentTimeMillis() - inicio;
    }

    /** Os workers de um teste terminam antes do próximo, para não fecharem a suite dele. */
    @After
    public void depois() throws Exception {
        esperarFimDosWorkers();
    }

    static void esperarFimDosWorkers() throws Exception {
        // Workers are recognised only by the "MIDletThread-" name prefix. 12 s leaves room for the
        // suite's 5 s delayed shutdown.
        esperar("fim dos workers", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("MIDletThread-")), 12000);
    }

    @Test
    public void semEnderecoGuardadoNaoSeConectaNemFechaASuite() throws Exception {
        MIDlet chamadora = iniciar();
        esperar("aviso", () -> "Nenhum endereço guardado.".equals(status(chamadora)), 3000);
    }

    @Test
    public void servidorForaDoArAvisaEFechaASuite5sDepois() throws Exception {
        enviarSms("127.0.0.1");
        MIDlet chamadora = iniciar();
        esperar("aviso", () -> "Servidor está fora do ar.".equals(status(chamadora)), 3000);
        assertEquals("Chamada", tela(chamadora).getTitle());
        long ate = esperar("destroyApp", () -> MIDletBridge.getMIDletContext(chamadora) == null, 8000);
        // 4000 rather than 5000 leaves slack for polling and startup, while still failing if the
        // suite closes right away.
        assertTrue("fechou cedo, em " + ate + " ms", ate > 4000);
    }

    @Test
    public void partidaPorPushGuardaOEnderecoDoSmsEOWorkerSeConectaAEle() throws Exception {
        File sms = enviarSms("127.0.0.1");
        try (ServerSocket servidor = servidor()) {
            MIDlet chamadora = iniciar();
            try (Socket telefone = servidor.accept()) {
                esperar("conexão", () -> "** Connectado **".equals(status(chamadora)), 3000);
                // A second connection arriving within 1 s would mean a second worker; a timeout is
                // the expected result.
                servidor.setSoTimeout(1000);
                try {
                    servidor.accept();
                    fail("a partida por push rodou mais de um worker");
                } catch (SocketTimeoutException soOWorkerDoPush) {
                }
            }
        }
        // SmsPush deletes the file when it delivers the message, so a file that is gone proves the
        // suite received the SMS.
        assertFalse("o SMS ficou na caixa", sms.exists());
    }

    @Test
    public void mostraCadaImagemDoServidorNumaTelaNova() throws Exception {
        String[] fotos = {png(40, 30), png(16, 64)};
        // The first run stores the address and closes. The new start has no SMS, so its connection
        // can only come from the stored address.
        guardarEndereco();
        try (ServerSocket servidor = servidor()) {
            MIDlet chamadora = iniciarDeNovo();
            try (Socket telefone = servidor.accept()) {
                new Thread(() -> ServidorImagens.atender(telefone, fotos)).start();
                Image primeira = imagem(chamadora, 1);
                assertEquals(40, primeira.getWidth());
                assertEquals(30, primeira.getHeight());
                Image segunda = imagem(chamadora, 2);
                assertEquals(16, segunda.getWidth());
                assertEquals(64, segunda.getHeight());
            }
        }
    }

    @Test
    public void exitFechaOStreamEOSocketEDestroiOMidlet() throws Exception {
        String[] fotos = {png(8, 8)};
        guardarEndereco();
        try (ServerSocket servidor = servidor()) {
            MIDlet chamadora = iniciarDeNovo();
            Socket telefone = servidor.accept();
            // The task completes only when atender returns, that is, when the phone closes the
            // connection. get() with 3 s therefore proves that Exit closed the socket.
            FutureTask<Void> servidorViuOFim = new FutureTask<Void>(() -> ServidorImagens.atender(telefone, fotos), null);
            new Thread(servidorViuOFim).start();
            imagem(chamadora, 1);
            Command exit = ((CommandUI) MIDletBridge.getMIDletAccess(chamadora).getDisplayAccess()
                    .getCurrentUI().getCommandsUI().get(0)).getCommand();
            assertEquals("Exit", exit.getLabel());
            MIDletBridge.getMIDletAccess(chamadora).getDisplayAccess().commandAction(exit, tela(chamadora));
            servidorViuOFim.get(3, TimeUnit.SECONDS);
            esperar("destroyApp", () -> MIDletBridge.getMIDletContext(chamadora) == null, 1000);
            MIDlet outra = iniciarDeNovo();
            // The new suite's connection is closed at once. The 6 s sleep outlasts the 5 s
            // shutdown delay, so any late close triggered by the old suite would show up here.
            servidor.accept().close();
            Thread.sleep(6000);
            assertEquals("a suite iniciada logo depois do Exit se fechou", outra, MIDletBridge.getCurrentMIDlet());
        }
    }

    @Test
    public void tamanhoQueNaoTem15DigitosEncerraOStream() throws Exception {
        guardarEndereco();
        try (ServerSocket servidor = servidor()) {
            MIDlet chamadora = iniciarDeNovo();
            try (Socket telefone = servidor.accept()) {
                // "12x" is neither 15 digits nor numeric. The expected status is the exact text
                // the suite shows for the resulting NumberFormatException.
                telefone.getOutputStream().write("12x".getBytes(StandardCharsets.US_ASCII));
                esperar("fim do stream", () -> "catch do tryzao NumberFormatException".equals(status(chamadora)), 3000);
            }
        }
    }
}
