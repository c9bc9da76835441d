package com.draronix.xuanmiao_cloud_note;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cloud_server.CCloudServer;

import com.draronix.xuanmiao_cloud_note.file.CFileEditActivity;
import com.draronix.xuanmiao_cloud_note.file.CFileListActivity;
import com.draronix.xuanmiao_cloud_note.file.CFileListFragment;
import com.draronix.xuanmiao_cloud_note.home_page.CHomePageActivity;
import com.draronix.xuanmiao_cloud_note.login.CLoginActivity;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;
import com.draronix.xuanmiao_cloud_note.register.CRegisterActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import percy.utilities.sqlite.CSqliteUtility;

/**
 * Runs the app under Robolectric against the server's stand-in on 127.0.0.1, driving it through
 * its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CAppTestBase
{
	protected CCloudServer m_server;
	
	@Before
	public void Start_server() throws Exception
	{
		m_server = new CCloudServer(0);
		System.setProperty("cloud_note.server", "http://127.0.0.1:" + m_server.Get_port() + "/Cloud_note/");
		CFileListFragment.Get_instances().clear();
	}
	
	/**
	 * Points the app's server setting at a port where nothing listens.
	 */
	protected static void No_server() throws Exception
	{
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("cloud_note.server", "http://127.0.0.1:" + closed.getLocalPort() + "/Cloud_note/");
	}
	
	@After
	public void Stop_server()
	{
		m_server.Stop();
	}
	
	/**
	 * Runs the main looper until condition holds, while requests go on in the background.
	 */
	protected static void Wait_until(Callable<Boolean> condition) throws Exception
	{
		for(int i = 0; i < 1000; i++)
		{
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if(condition.call())
			{
				return;
			}
			Thread.sleep(5);
		}
		fail("timed out");
	}
	
	/**
	 * Waits until a toast with text has been shown, and forgets the toasts shown so far.
	 */
	protected static void Wait_for_toast(final String text) throws Exception
	{
		Wait_until(() -> ShadowToast.showedToast(text));
		ShadowToast.reset();
	}
	
	protected static <T extends Activity> T Open(Class<T> activity, Intent intent)
	{
		return Robolectric.buildActivity(activity, intent).setup().get();
	}
	
	/**
	 * Opens the activity that from started last.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T Follow(Activity from, Class<T> expected) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if(!intent.getComponent().getClassName().equals(expected.getName()))
		{
			fail("started " + intent.getComponent().getClassName());
		}
		return Open(expected, intent);
	}
	
	protected static void Type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}
	
	protected static void Click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}
	
	/**
	 * The list by its id; the notebooks' fragment root has the id of the list that it ends with.
	 */
	private static ListView list(Activity activity, int list_id)
	{
		View view = activity.findViewById(list_id);
		while(!(view instanceof ListView))
		{
			view = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1);
		}
		return (ListView) view;
	}
	
	/**
	 * The names that the list's rows show, in order.
	 */
	protected static ArrayList<String> Rows(Activity activity, int list_id)
	{
		ListView list = list(activity, list_id);
		ArrayList<String> names = new ArrayList<String>();
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}
	
	/**
	 * The row of the list that shows text.
	 */
	protected static View Row(Activity activity, int list_id, String text)
	{
		ListView list = list(activity, list_id);
		return list.getAdapter().getView(Rows(activity, list_id).indexOf(text), null, list);
	}
	
	/**
	 * Opens the home page, which synchronizes, and waits for the sync's toast.
	 */
	protected static CHomePageActivity Open_home(String toast) throws Exception
	{
		ShadowToast.reset();
		CHomePageActivity home = Open(CHomePageActivity.class, new Intent());
		Wait_for_toast(toast);
		return home;
	}
	
	/**
	 * Writes a note from the home page's create button, in the default notebook, or from a
	 * notebook's notes list.
	 */
	protected static void Write_note(Activity list, String name, String content) throws Exception
	{
		Click(list, R.id.create_file);
		CFileEditActivity edit = Follow(list, CFileEditActivity.class);
		Type(edit, R.id.name, name);
		Type(edit, R.id.content, content);
		edit.onBackPressed();
	}
	
	protected static void Edit_note(String name, String content) throws Exception
	{
		CFileEditActivity edit = Open(CFileEditActivity.class, new Intent().putExtra("file_id", Id_of(name)).putExtra("file_name", name));
		Type(edit, R.id.content, content);
		edit.onBackPressed();
	}
	
	protected static String Id_of(String note_name)
	{
		return Query("select id from file where name=?", note_name).get(0).get("id");
	}
	
	/**
	 * Creates a notebook from the notebooks' edit mode.
	 */
	protected static String Create_note_book(CHomePageActivity home, String name)
	{
		home.Show_note_book_list();
		Click(home, R.id.edit);
		Click(home, R.id.create_note_book);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.name)).setText(name);
		dialog.findViewById(R.id.ok).performClick();
		Click(home, R.id.edit);
		return Query("select id from directory where name=?", name).get(0).get("id");
	}
	
	protected static CFileListActivity Open_note_book(CHomePageActivity home, String name) throws Exception
	{
		home.Show_note_book_list();
		Row(home, R.id.note_book_list, name).performClick();
		return Follow(home, CFileListActivity.class);
	}
	
	/**
	 * Registers from the register screen and waits for the home page's first sync.
	 */
	protected static CHomePageActivity Register(String user_name, String pass_word) throws Exception
	{
		CRegisterActivity register = Open(CRegisterActivity.class, new Intent());
		Type(register, R.id.user_name, user_name);
		Type(register, R.id.pass_word, pass_word);
		Type(register, R.id.pass_word_confirm, pass_word);
		Click(register, R.id.register);
		Wait_for_toast("注册成功");
		CHomePageActivity home = Follow(register, CHomePageActivity.class);
		Wait_for_toast("同步成功");
		return home;
	}
	
	/**
	 * Logs in from the login screen and waits for the home page's first sync.
	 */
	protected static CHomePageActivity Log_in(String user_name, String pass_word) throws Exception
	{
		CLoginActivity login = Open(CLoginActivity.class, new Intent());
		Type(login, R.id.user_name, user_name);
		Type(login, R.id.pass_word, pass_word);
		Click(login, R.id.login);
		Wait_for_toast("登录成功");
		CHomePageActivity home = Follow(login, CHomePageActivity.class);
		Wait_for_toast("同步成功");
		return home;
	}
	
	/**
	 * Swaps the app's data folders with those of a second device of the same app.
	 */
	protected static void Swap_device()
	{
		CNotesManager.Get_instance().Get_data_base().close();
		Context context = RuntimeEnvironment.getApplication();
		File[] folders = { context.getFilesDir(), context.getDatabasePath("any").getParentFile() };
		for(int i = 0; i < folders.length; i++)
		{
			File other = new File(context.getDataDir(), "other_device_" + i);
			File swap = new File(context.getDataDir(), "swap");
			other.mkdirs();
			folders[i].renameTo(swap);
			other.renameTo(folders[i]);
			swap.renameTo(other);
		}
	}
	
	protected static String Read(String file_id) throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(CNotesManager.Get_instance().Get_user_folder(), "files", file_id)), "UTF-8");
	}
	
	protected static LinkedList<HashMap<String, String>> Query(String sql, String... args)
	{
		SQLiteDatabase database = CNotesManager.Get_instance().Get_data_base().getReadableDatabase();
		LinkedList<HashMap<String, String>> rows = CSqliteUtility.Fetch_results(database.rawQuery(sql, args));
		database.close();
		return rows;
	}
}
