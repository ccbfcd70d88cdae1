/*
 * Stand-in for the game's server: an HTTPS server on port 443 for GET /android_servico.php?c=<code>
 * (Ofuscar's Base64 of "email|||android_id|||mac"); answers "OK:<games>" for a player it was given.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorJogo
{
	private static final char[] SENHA = "servidor".toCharArray();
	private final Map<String, Integer> jogadores = new ConcurrentHashMap<>();
	private final AtomicInteger pedidos = new AtomicInteger();
	private final HttpsServer servidor;

	public ServidorJogo() throws Exception
	{
		KeyStore chaves = KeyStore.getInstance("PKCS12");
		try (InputStream arquivo = new FileInputStream("stubs/servidor.p12"))
		{
			chaves.load(arquivo, SENHA);
		}
		KeyManagerFactory gerente = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		gerente.init(chaves, SENHA);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(gerente.getKeyManagers(), null, null);
		servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
		servidor.createContext("/android_servico.php", this::responder);
		servidor.start();
	}

	public void jogador(String email, int jogos_na_vez)
	{
		jogadores.put(email, jogos_na_vez);
	}

	public int pedidos()
	{
		return pedidos.get();
	}

	public void parar()
	{
		servidor.stop(0);
	}

	private void responder(HttpExchange troca) throws IOException
	{
		pedidos.incrementAndGet();
		// c=<código>: o e-mail é o primeiro campo
		String codigo = new String(Base64.getUrlDecoder().decode(troca.getRequestURI().getRawQuery().substring(2)), StandardCharsets.UTF_8);
		Integer jogos = jogadores.get(codigo.split("\\|\\|\\|")[0]);
		byte[] corpo = (jogos == null ? "ERRO" : "OK:" + jogos).getBytes(StandardCharsets.UTF_8);
		troca.sendResponseHeaders(200, corpo.length);
		try (OutputStream saida = troca.getResponseBody())
		{
			saida.write(corpo);
		}
	}
}
