/*
 * The start, the host's part only: it starts the cloud server's stand-in (stubs/server) on
 * 127.0.0.1, points the app's server setting at it, launches the app under Robolectric (Android's
 * host here) from the launcher activity that the manifest declares, through CApplication, and
 * prints what the screen shows. Run: mvn -q test -Dtest=CStart [-Dport=N]
 */
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud_server.CCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CStart
{
	@Test
	public void Start() throws Exception
	{
		CCloudServer server = new CCloudServer(Integer.getInteger("port", 0));
		System.setProperty("cloud_note.server", "http://127.0.0.1:" + server.Get_port() + "/Cloud_note/");
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		System.out.println("Server stand-in: " + System.getProperty("cloud_note.server"));
		System.out.println("Screen of " + launcher.getSimpleName() + ":");
		print(activity.getWindow().getDecorView(), "  ");
		server.Stop();
	}
	
	private static void print(View view, String indent)
	{
		if(view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		String id = view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		if(view instanceof TextView)
		{
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + id + " \"" + text.getText() + "\""
					+ (text.getHint() == null ? "" : " hint \"" + text.getHint() + "\""));
		}
		else if(!id.isEmpty() || view.isClickable())
		{
			System.out.println(indent + view.getClass().getSimpleName() + id);
		}
		if(view instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
