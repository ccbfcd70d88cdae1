/*
 * Each start command takes a partial wake lock and, if background data is allowed, runs a
 * background task that asks a remote server how many games are waiting on the user's turn. The
 * task skips the request when this app's own package is in front or no Wi-Fi, mobile or Bluetooth
 * tether network is connected, leaving the count at zero. When the task ends, a positive count
 * posts a notification, the service stops itself, and onDestroy releases the wake lock.
 */
package br.com.dalvorio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NotificationService extends Service
{
	/**
	 * Created lazily on the first start and kept for the service's lifetime, so later starts reuse
	 * it.
	 */
	private PowerManager.WakeLock mWakeLock;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind, so the service is driven only by start
		// commands.
		return null;
	}

	private void handleIntent(Intent intent)
	{
		// Any failure here is printed and shown as a long toast, and the service is not stopped on
		// that path.
		try
		{
			if (mWakeLock == null)
				mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WOL");
			mWakeLock.acquire();
			// Reference counting is turned off after the first acquire, so a restart reuses the
			// held lock and the one release in onDestroy frees it.
			mWakeLock.setReferenceCounted(false);
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// With background data disabled the service stops at once without a network task, and
			// stopping still runs onDestroy, which releases the lock taken above.
			if (! cm.getBackgroundDataSetting())
			{
				stopSelf();
			} else {
					// On this branch the task's onPostExecute is what stops the service.
					new RequestTask().execute();
				   }
		} catch (Exception e)
			   {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),"Erro: " + e.toString(), Toast.LENGTH_LONG ).show();
			   }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handleIntent(intent);
		// If the process is killed, the system does not recreate the service until a new start
		// arrives.
		return START_NOT_STICKY;
	}

	public void onDestroy()
	{
		super.onDestroy();
		mWakeLock.release();
	}

	public void showNotification(int jogos_na_vez)
	{
		Uri som_arq_uri = Uri.parse("android.resource://br.com.dalvorio/raw/" + "sua_vez");
		Intent intent = new Intent(this, DalvoRioActivity.class);
		// Tapping the notification opens DalvoRioActivity, and request code 0 with flags 0 reuses
		// the same PendingIntent each time.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

		NotificationCompat.Builder mNotification = new NotificationCompat.Builder(this);
		mNotification.setSmallIcon(R.mipmap.ic_notificacao);
		mNotification.setContentTitle("É a sua vez no WOL");

		String descricao;
		// A count of 3 gives "Há 3 jogos na sua vez!", and any count of 1 or less gets the
		// singular text.
		if(jogos_na_vez > 1)
		{
			descricao = "Há " + jogos_na_vez + " jogos na sua vez!";
		} else {
					descricao = "Há 1 jogo na sua vez!";
			   }

		mNotification.setContentText(descricao);
		mNotification.setContentIntent(pIntent);
		mNotification.setSound(som_arq_uri);
		mNotification.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one.
		notificationManager.notify(0, mNotification.build());
	}

	public void cancelNotification(int notificationId)
	{
		if (Context.NOTIFICATION_SERVICE!=null)
		{
			NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancel(notificationId);
		}
	}

	class RequestTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground finishes. It stays 0 when the request is skipped or fails.
		 */
		int jogos_na_vez = 0;

		/**
		 * Returns true at the first connected network whose type name is WIFI, MOBILE or
		 * BLUETOOTH_TETHER, ignoring case. Other types, such as Ethernet, do not count.
		 */
		private boolean Internet_Conectada()
		{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni[] = cm.getAllNetworkInfo();
			for(NetworkInfo nio : ni)
			{
				if(nio.isConnected())
					if((nio.getTypeName().equalsIgnoreCase("WIFI")) || (nio.getTypeName().equalsIgnoreCase("MOBILE")) || (nio.getTypeName().equalsIgnoreCase("BLUETOOTH_TETHER")))
					{
						return true;
					}
			}
			return false;
		}

	    private String URL_Codigo()
		{
	    	String email = "";
	    	Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();
			// Takes the first account name that matches the email pattern. If none matches, email
			// stays empty.
			for (Account account : accounts)
			{
				if (emailPattern.matcher(account.name).matches())
				{
					email = account.name;
					break;
				}
			}
	        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        WifiInfo info = manager.getConnectionInfo();
	        String mac_address = info.getMacAddress();
	        String codigo = "";
	        try {
	        	// The three values are joined with "|||". If DalvoRioActivity.Ofuscar throws, the
	        	// parameter is sent as just "c=".
	        	codigo = DalvoRioActivity.Ofuscar(email + "|||" + android_id + "|||" + mac_address);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return "c=" + codigo;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Reads the package of the top activity in the most recent task.
			ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
			// Se o WOL está em primeiro plano descarta
			if(componentInfo.getPackageName().equalsIgnoreCase("br.com.dalvorio") || (! Internet_Conectada()))
			{
				jogos_na_vez = 0;
			} else {
						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse response;
				        try
				        {
				            response = httpclient.execute(new HttpGet("https://www.game-service.example/android_servico.php?" + URL_Codigo()));
				            StatusLine statusLine = response.getStatusLine();
				            if(statusLine.getStatusCode() == HttpStatus.SC_OK)
				            {
				                ByteArrayOutputStream out = new ByteArrayOutputStream();
				                response.getEntity().writeTo(out);
				                out.close();
				                // The body is read as "OK:<count>". For example, "OK:2" gives 2,
				                // while "OK:0" or any other first field gives 0. Malformed bodies
				                // throw into the generic catch and leave 0.
				                String[] resp = out.toString().split(":");
				                if((resp[0].equals("OK")) && (Integer.parseInt(resp[1]) > 0))
				                {
				                	jogos_na_vez = Integer.parseInt(resp[1]);
				                } else {
				                			jogos_na_vez = 0;
				                		}
				            } else {
				                    		// A non-200 status closes the body stream and becomes
				                    		// an IOException carrying the reason phrase, which is
				                    		// logged below while the count stays 0.
				                    		response.getEntity().getContent().close();
				                    		throw new IOException(statusLine.getReasonPhrase());
				                    }
				        } catch (ClientProtocolException e) {}
				          catch (IOException ex) {Log.i("InAppHHH", "doInBackground IOException: " + ex.toString()); }
				          catch (Exception e) { }
						// Runs after every request outcome, since each exception is caught above.
						httpclient.getConnectionManager().shutdown();
				   }
			return null;
		}

		/**
		 * Runs on the main thread, so it can post the notification and stop the service.
		 */
		protected void onPostExecute(Void result)
		{
			// Mostra notificação
			super.onPostExecute(result);
			// The service stops after each check, whatever its result, so onDestroy releases the
			// wake lock.
			if(jogos_na_vez > 0)
			{
				showNotification(jogos_na_vez);
			}
			stopSelf();
		}
	}
}
