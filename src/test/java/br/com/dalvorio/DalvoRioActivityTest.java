/*
 * Launches the activity from the package's launcher intent under Robolectric. It checks the loaded
 * URL and that the overlay stays visible until onPageFinished is called by hand, then is gone. It
 * also checks that a fifteen-minute repeating alarm targets NotificationService.
 */
package br.com.dalvorio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DalvoRioActivityTest
{
	@Test
	public void mostraOJogoEAgendaAVerificacao()
	{
		Intent lancar = Telefone.contexto().getPackageManager().getLaunchIntentForPackage("br.com.dalvorio");
		// Proves the manifest makes this activity the launcher entry; if it doesn't, lancar is
		// null and the next line throws.
		assertEquals(DalvoRioActivity.class.getName(), lancar.getComponent().getClassName());
		DalvoRioActivity atividade = Robolectric.buildActivity(DalvoRioActivity.class, lancar).setup().get();

		WebView webview = atividade.findViewById(R.id.webview);
		ShadowWebView sombra = shadowOf(webview);
		assertEquals("https://www.game-service.example/", sombra.getLastLoadedUrl());
		// Robolectric's WebView fetches nothing, so the overlay stays until the test calls
		// onPageFinished itself.
		assertEquals(View.VISIBLE, atividade.findViewById(R.id.fundo).getVisibility());
		assertEquals(View.VISIBLE, atividade.findViewById(R.id.progressBar1).getVisibility());
		sombra.getWebViewClient().onPageFinished(webview, sombra.getLastLoadedUrl());
		assertEquals(View.GONE, atividade.findViewById(R.id.fundo).getVisibility());
		assertEquals(View.GONE, atividade.findViewById(R.id.progressBar1).getVisibility());

		ShadowAlarmManager.ScheduledAlarm alarme = shadowOf((AlarmManager) atividade.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarme.interval);
		// The alarm's PendingIntent keeps the Intent built in onCreate, so its component names the
		// service class.
		assertEquals(NotificationService.class.getName(), shadowOf(alarme.operation).getSavedIntent().getComponent().getClassName());
	}
}
