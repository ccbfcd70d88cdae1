/*
 * Shows the game's web page in a WebView, hides the background view and progress bar once a page
 * finishes loading, and schedules NotificationService to start about every fifteen minutes.
 * Ofuscar turns text into URL-safe, unwrapped Base64 of its UTF-8 bytes.
 */
package br.com.dalvorio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DalvoRioActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		final View fundo = findViewById(R.id.fundo);
		final View carregando = findViewById(R.id.progressBar1);
		WebView webview = findViewById(R.id.webview);
		// JavaScript is enabled so the page's scripts can run.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// onPageFinished runs after every page load, so later loads set GONE again, which
				// has no further effect.
				fundo.setVisibility(View.GONE);
				carregando.setVisibility(View.GONE);
			}
		});
		webview.loadUrl("https://www.game-service.example/");

		// Verifica a cada quinze minutos se há jogos na vez do jogador
		PendingIntent servico = PendingIntent.getService(this, 0, new Intent(this, NotificationService.class), 0);
		AlarmManager alarme = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires one interval from now. The elapsed-realtime clock keeps counting
		// while the device sleeps, and WAKEUP wakes it. Each onCreate builds an equal
		// PendingIntent (request code 0, same intent), so the alarm is replaced rather than added
		// twice.
		alarme.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, servico);
	}

	public static String Ofuscar(String texto) throws Exception
	{
		// Example: "a" gives "YQ==". URL_SAFE writes '-' and '_' instead of '+' and '/'. The
		// checked exception comes from getBytes(String).
		return Base64.encodeToString(texto.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
