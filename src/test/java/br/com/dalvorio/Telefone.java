/*
 * Sets the device state that the service and tests read under Robolectric: the background-data
 * flag, Wi-Fi and mobile network info, the running task that decides which package is in front,
 * and an optional account. Calls to rede or primeiroPlano after preparar overwrite only their own
 * part. esperar drives the main looper while a service works.
 */
package br.com.dalvorio;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** O estado do telefone que o Robolectric não dá por padrão. */
public class Telefone
{
	static Context contexto()
	{
		return RuntimeEnvironment.getApplication();
	}

	static ShadowConnectivityManager conexao()
	{
		return shadowOf((ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/** Wi-Fi, dados em segundo plano, o lançador à frente e a conta, se houver. */
	public static void preparar(String email)
	{
		// The test shows that with this flag false the service makes no request.
		conexao().setBackgroundDataSetting(true);
		rede(ConnectivityManager.TYPE_WIFI, "WIFI", true);
		// Mobile is disconnected so that turning Wi-Fi off leaves no connected network at all.
		rede(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
		primeiroPlano("com.android.launcher");
		if (email != null)
		{
			// The account has type "com.google" and is named after the e-mail.
			AccountManager.get(contexto()).addAccountExplicitly(new Account(email, "com.google"), null, null);
		}
	}

	public static void rede(int tipo, String nome, boolean conectada)
	{
		// Arguments are detailed state, type, subtype 0, available true, and state; both states
		// follow conectada.
		NetworkInfo rede = ShadowNetworkInfo.newInstance(conectada ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, tipo, 0, true, conectada ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// newInstance takes no type name, so the name is written to the field by reflection, for
		// example "WIFI".
		ReflectionHelpers.setField(rede, "mTypeName", nome);
		conexao().setNetworkInfo(tipo, rede);
	}

	public static void primeiroPlano(String pacote)
	{
		ActivityManager.RunningTaskInfo tarefa = new ActivityManager.RunningTaskInfo();
		tarefa.topActivity = new ComponentName(pacote, pacote + ".Principal");
		// A single-element task list makes this package's component the only top activity. Its
		// class name is just the package plus ".Principal".
		shadowOf((ActivityManager) contexto().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(tarefa));
	}

	/** Espera o pedido e entrega o resultado à linha principal, até o serviço parar. */
	public static void esperar(Service servico) throws InterruptedException
	{
		// Up to 200 rounds of 50 ms, about ten seconds. It returns quietly on timeout, so callers
		// must check isStoppedBySelf themselves.
		for (int i = 0; i < 200 && ! shadowOf(servico).isStoppedBySelf(); i++)
		{
			Thread.sleep(50);
			// Runs whatever has been posted to the main looper, so results posted back from other
			// threads get handled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
