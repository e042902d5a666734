package bla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** A suite como o telefone a roda: bla.Chamadora no MicroEmulator sem tela (Headless). */
public class ChamadoraTest {

    /** Inicia a suite com o descritor dela, como o lançador do telefone; cada início tem o seu RMS vazio. */
    static MIDlet iniciar() {
        Headless.main(new String[] {"--propertiesjad", "src/main/jad/Chamadora.jad", "bla.Chamadora"});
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
}
