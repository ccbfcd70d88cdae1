/*
 * Runs the app once as a demo and prints what happens, asserting nothing. It registers the player
 * from the "email" system property with "jogos" games (default 0) on a local ServidorJogo and
 * prepares the phone state. It then creates the activity and starts the service from the alarm's
 * saved intent. Finally it waits for the service to stop itself and prints notification 0, or its
 * absence.
 */
package br.com.dalvorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorJogo;

/** Inicia o app como o seu anfitrião, o Robolectric (não é um teste; ver o README). */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp
{
	@Test
	public void iniciar() throws Exception
	{
		String email = System.getProperty("email");
		ServidorJogo servidor = new ServidorJogo();
		if (email != null)
		{
			// A "jogos" value that is not an integer throws NumberFormatException here.
			servidor.jogador(email, Integer.parseInt(System.getProperty("jogos", "0")));
		}
		// With no "email" property no account is added.
		Telefone.preparar(email);
		Telefone.primeiroPlano("br.com.dalvorio");
		DalvoRioActivity atividade = Robolectric.buildActivity(DalvoRioActivity.class).setup().get();
		System.out.println("Tela principal: " + shadowOf((WebView) atividade.findViewById(R.id.webview)).getLastLoadedUrl());
		System.out.println("Carregando: " + (atividade.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE ? "sim" : "não"));

		// The launcher goes to the front before the service runs; NotificationServiceTest shows no
		// request is made while this app's package is in front.
		Telefone.primeiroPlano("com.android.launcher");
		Intent alarme = shadowOf(shadowOf((AlarmManager) atividade.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
		Telefone.esperar(Robolectric.buildService(NotificationService.class, alarme).create().startCommand(0, 1).get());
		Notification notificacao = shadowOf((NotificationManager) atividade.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// Telefone.esperar returns after about ten seconds even if the service never stopped, so a
		// null here can also mean the wait ran out.
		System.out.println(notificacao == null ? "Nenhuma notificação" : "Notificação: " + shadowOf(notificacao).getContentTitle() + " / " + shadowOf(notificacao).getContentText());
	}
}
