package br.com.dalvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import servidor.ServidorJogo;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest
{
	private ServidorJogo servidor;
	private ShadowNotificationManager notificacoes;

	@Before
	public void preparar() throws Exception
	{
		servidor = new ServidorJogo();
		Telefone.preparar("ana@exemplo.com");
		notificacoes = shadowOf((NotificationManager) Telefone.contexto().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void parar()
	{
		servidor.parar();
	}

	private NotificationService iniciar()
	{
		// startCommand(0, 1) passes flags 0 and start id 1.
		return Robolectric.buildService(NotificationService.class, new Intent()).create().startCommand(0, 1).get();
	}

	private NotificationService verificar() throws InterruptedException
	{
		NotificationService servico = iniciar();
		// Polls until the service stops itself. The assert on the next line then fails the test if
		// the wait ran out instead.
		Telefone.esperar(servico);
		assertTrue(shadowOf(servico).isStoppedBySelf());
		return servico;
	}

	@Test
	public void notificaOsJogosNaVez() throws Exception
	{
		servidor.jogador("ana@exemplo.com", 3);
		verificar();
		Notification notificacao = notificacoes.getNotification(0);
		assertEquals("É a sua vez no WOL", shadowOf(notificacao).getContentTitle());
		// The count from the server is put into the text: 3 gives "Há 3 jogos na sua vez!"; the
		// next test shows 1 takes the singular "jogo".
		assertEquals("Há 3 jogos na sua vez!", shadowOf(notificacao).getContentText());
		assertEquals("android.resource://br.com.dalvorio/raw/sua_vez", notificacao.sound.toString());
		assertEquals(R.mipmap.ic_notificacao, notificacao.getSmallIcon().getResId());
		assertEquals(DalvoRioActivity.class.getName(), shadowOf(notificacao.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void umJogoNoSingularECancelamento() throws Exception
	{
		servidor.jogador("ana@exemplo.com", 1);
		NotificationService servico = verificar();
		assertEquals("Há 1 jogo na sua vez!", shadowOf(notificacoes.getNotification(0)).getContentText());
		servico.cancelNotification(0);
		// cancelNotification(0) removes the notification posted under id 0.
		assertNull(notificacoes.getNotification(0));
	}

	@Test
	public void jogadorDesconhecidoNaoNotifica() throws Exception
	{
		// No player is registered, so the server answers "ERRO". One request is counted, but no
		// notification is posted.
		verificar();
		assertEquals(1, servidor.pedidos());
		assertEquals(0, notificacoes.size());
	}

	@Test
	public void semPedidoComOJogoNaFrenteSemRedeOuSemDadosEmSegundoPlano() throws Exception
	{
		servidor.jogador("ana@exemplo.com", 3);
		Telefone.primeiroPlano("br.com.dalvorio");
		// With this app's package in front the service stops without asking the server.
		verificar();
		Telefone.primeiroPlano("com.android.launcher");
		Telefone.rede(ConnectivityManager.TYPE_WIFI, "WIFI", false);
		// Wi-Fi is now disconnected and preparar left mobile disconnected, so no network is
		// connected.
		verificar();
		Telefone.rede(ConnectivityManager.TYPE_WIFI, "WIFI", true);
		Telefone.conexao().setBackgroundDataSetting(false);
		NotificationService servico = iniciar();
		PowerManager.WakeLock trava = ShadowPowerManager.getLatestWakeLock();
		// With background data off, a second start (null intent, start id 2) and then onDestroy
		// must leave the service stopped by itself and the latest wake lock released.
		servico.onStartCommand(null, 0, 2);
		servico.onDestroy();
		assertTrue(shadowOf(servico).isStoppedBySelf());
		assertFalse(trava.isHeld());
		// The count covers all three runs above, so none of them reached the server.
		assertEquals(0, servidor.pedidos());
		assertEquals(0, notificacoes.size());
	}
}
