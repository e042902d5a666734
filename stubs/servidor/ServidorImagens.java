/*
 * Stand-in do servidor de imagens cujo endereço o SMS leva ao telefone (o programa real não faz parte
 * do projeto). Escuta a porta 9999 e manda a cada telefone que se conecta os arquivos dados, em ordem:
 * o tamanho em 15 dígitos decimais, depois cada byte em dois dígitos hexadecimais; espera uns 2 s
 * entre imagens e mantém a conexão até o telefone fechá-la.
 * Uso: java stubs/servidor/ServidorImagens.java foto1.png foto2.png
 */
package servidor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ServidorImagens {

    public static void main(String[] arquivos) throws IOException {
        ServerSocket servidor = new ServerSocket(9999);
        System.out.println("servidor de imagens na porta 9999");
        while (true) {
            final Socket telefone = servidor.accept();
            new Thread(() -> atender(telefone, arquivos)).start();
        }
    }

    /** Manda as imagens ao telefone e volta quando ele fecha a conexão. */
    public static void atender(Socket telefone, String[] arquivos) {
        try (Socket conexao = telefone) {
            System.out.println("telefone conectado: " + conexao.getRemoteSocketAddress());
            OutputStream saida = conexao.getOutputStream();
            for (int i = 0; i < arquivos.length; i++) {
                if (i > 0) {
                    Thread.sleep(2000);
                }
                byte[] dados = Files.readAllBytes(Paths.get(arquivos[i]));
                StringBuilder texto = new StringBuilder(String.format("%015d", dados.length));
                for (byte b : dados) {
                    texto.append(String.format("%02x", b & 0xff));
                }
                saida.write(texto.toString().getBytes(StandardCharsets.US_ASCII));
                saida.flush();
                System.out.println("enviada " + arquivos[i] + " (" + dados.length + " bytes)");
            }
            while (conexao.getInputStream().read() != -1) {
                // o telefone só lê; espera ele fechar
            }
            System.out.println("telefone desconectado");
        } catch (IOException | InterruptedException e) {
            System.out.println("conexão perdida: " + e);
        }
    }
}
