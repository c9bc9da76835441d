/*
 * Each test gets a fresh test server from the base class and drives the register, login, home and
 * preview screens against it. It checks toasts, the session cookie, SQLite rows and note files.
 * Swap_device exchanges the data folders, so one account can act as two devices that meet only
 * through the server. A sync here is opening the home page and waiting for 同步成功.
 */
package com.draronix.xuanmiao_cloud_note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draronix.xuanmiao_cloud_note.file.CFileListActivity;
import com.draronix.xuanmiao_cloud_note.file.CFilePreviewActivity;
import com.draronix.xuanmiao_cloud_note.home_page.CHomePageActivity;
import com.draronix.xuanmiao_cloud_note.http.CHttpUtility;
import com.draronix.xuanmiao_cloud_note.login.CLoginActivity;
import com.draronix.xuanmiao_cloud_note.login.CLoginManager;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;
import com.draronix.xuanmiao_cloud_note.register.CRegisterActivity;

import garsazo.timer.Timer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that go through the server, run from the app's screens against the stand-in.
 */
public class CServerJobsTest extends CAppTestBase
{
	@Test
	public void Register_refuses_bad_forms_then_opens_the_home_page() throws Exception
	{
		CRegisterActivity register = Open(CRegisterActivity.class, new Intent());
		Click(register, R.id.register);
		// Form checks run in order (account, password, then matching confirmation) and their
		// toasts appear at once, because nothing has been sent yet.
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		Type(register, R.id.user_name, "甲");
		Click(register, R.id.register);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		Type(register, R.id.pass_word, "1");
		Type(register, R.id.pass_word_confirm, "2");
		Click(register, R.id.register);
		assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
		Type(register, R.id.pass_word_confirm, "1");
		Click(register, R.id.register);
		Wait_for_toast("注册成功");
		Follow(register, CHomePageActivity.class);
		Wait_for_toast("同步成功");
		assertEquals("甲", CNotesManager.Get_instance().get_user_name());
		
		// The register screen is still open with the same form, so a second attempt reaches the
		// server and is refused as a duplicate.
		Click(register, R.id.register);
		Wait_for_toast("账号已被注册");
		// With nothing listening, the reply is null and the screen reports a network error.
		No_server();
		Type(register, R.id.user_name, "乙");
		Click(register, R.id.register);
		Wait_for_toast("网络错误");
		Click(register, R.id.back);
		assertTrue(register.isFinishing());
	}
	
	@Test
	public void Log_in_saves_the_account_and_the_next_start_logs_in_again() throws Exception
	{
		Register("甲", "pw");
		CLoginActivity login = Open(CLoginActivity.class, new Intent());
		// Registering alone saves no account, so the login screen does not forward by itself.
		assertNull(shadowOf(login).getNextStartedActivity());
		Click(login, R.id.login);
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		Type(login, R.id.user_name, "甲");
		Click(login, R.id.login);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		Type(login, R.id.pass_word, "wrong");
		Click(login, R.id.login);
		Wait_for_toast("账号或密码错误");
		Log_in("甲", "pw");
		assertEquals("甲", CLoginManager.Get_user_name());
		
		final String session = session();
		// After Log_in the account is saved, so opening the login screen goes straight to the home
		// page and logs in again, which changes the session cookie.
		Follow(Open(CLoginActivity.class, new Intent()), CHomePageActivity.class);
		Wait_until(() -> !session.equals(session()));
		Wait_for_toast("同步成功");
		
		// Clearing the saved account stops the automatic forward, so the form must be filled in
		// again.
		CLoginManager.Clear_user_name_and_pass_word();
		login = Open(CLoginActivity.class, new Intent());
		assertNull(shadowOf(login).getNextStartedActivity());
		No_server();
		Type(login, R.id.user_name, "甲");
		Type(login, R.id.pass_word, "pw");
		Click(login, R.id.login);
		Wait_for_toast("网络错误");
	}
	
	@Test
	public void Logs_in_again_every_ten_minutes_through_the_looper() throws Exception
	{
		Log_in_saved_account();
		Field field = CLoginManager.class.getDeclaredField("m_timer_login");
		field.setAccessible(true);
		Timer timer = (Timer) field.get(CLoginManager.Get_instance());
		// The interval is read from the login manager's private timer through reflection: 10 min ×
		// 60 s × 1000 ms = 600000 ms.
		assertEquals(10 * 60 * 1000, timer.Get_interval());
		final String session = session();
		// Brings the next login forward instead of waiting ten minutes.
		timer.Set_interval(100);
		Wait_until(() -> !session.equals(session()));
		// Puts the interval back so that the shared timer is left as it was found.
		timer.Set_interval(10 * 60 * 1000);
	}
	
	/**
	 * Registers, then logs in so the account is saved, then opens the login screen, which forwards
	 * to the home page.
	 */
	private void Log_in_saved_account() throws Exception
	{
		Register("甲", "pw");
		Log_in("甲", "pw");
		Follow(Open(CLoginActivity.class, new Intent()), CHomePageActivity.class);
		Wait_for_toast("同步成功");
	}
	
	private static String session()
	{
		CookieStore cookies = (CookieStore) CHttpUtility.Get_instance().Get_client_context().getAttribute(HttpClientContext.COOKIE_STORE);
		// Takes the value of the first cookie in the shared store; an empty store makes get(0)
		// throw.
		return cookies.getCookies().get(0).getValue();
	}
	
	@Test
	public void Sync_sends_notes_and_notebooks_up_and_brings_them_to_a_second_device() throws Exception
	{
		CHomePageActivity home = Register("甲", "pw");
		Write_note(home, "默认", "一");
		Create_note_book(home, "工作");
		Write_note(Open_note_book(home, "工作"), "计划", "二");
		Open_home("同步成功");
		// After a sync the note reads state 0 and version 1; after one more edit and sync it reads
		// state 0 and version 2.
		assertEquals("0 1", Query("select state||' '||version as v from file where name='计划'").get(0).get("v"));
		Edit_note("计划", "改");
		Open_home("同步成功");
		assertEquals("0 2", Query("select state||' '||version as v from file where name='计划'").get(0).get("v"));
		
		Swap_device();
		// Logging in on the second device pulls the notebooks and the note contents from the
		// server.
		home = Log_in("甲", "pw");
		home.Show_note_book_list();
		assertEquals(Arrays.asList("我的笔记本", "工作", "朋友圈"), Rows(home, R.id.note_book_list));
		assertEquals("改", Read(Id_of("计划")));
		assertEquals("一", Read(Id_of("默认")));
	}
	
	@Test
	public void Sync_sends_renames_and_deletions_to_the_other_device() throws Exception
	{
		CHomePageActivity home = Register("甲", "pw");
		Write_note(home, "留", "1");
		Write_note(home, "删", "2");
		Create_note_book(home, "旧名");
		Create_note_book(home, "去");
		Write_note(Open_note_book(home, "去"), "随去", "3");
		Open_home("同步成功");
		Swap_device();
		// Visits the second device only to learn the id that the note 删 has there, then returns to
		// the first device.
		Log_in("甲", "pw");
		String deleted = Id_of("删");
		Swap_device();
		
		home = Open_home("同步成功");
		home.Show_note_book_list();
		Click(home, R.id.edit);
		Row(home, R.id.note_book_list, "旧名").findViewById(R.id.rename).performClick();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("新名");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Deletes notebook 去, which also takes its note 随去, and then deletes the note 删 from its
		// preview.
		Row(home, R.id.note_book_list, "去").findViewById(R.id.delete).performClick();
		Row(home, R.id.files, "删").performClick();
		Click(Follow(home, CFilePreviewActivity.class), R.id.delete);
		Open_home("同步成功");
		
		Swap_device();
		home = Open_home("同步成功");
		home.Show_note_book_list();
		assertEquals(Arrays.asList("我的笔记本", "新名", "朋友圈"), Rows(home, R.id.note_book_list));
		// On the second device only 留 is left: 随去 went with its notebook and 删 was deleted, so its
		// file is gone too.
		assertEquals(Arrays.asList("留"), Rows(home, R.id.files));
		assertFalse(new File(CNotesManager.Get_instance().Get_user_folder() + "files/" + deleted).exists());
	}
	
	@Test
	public void Sync_keeps_a_local_change_when_the_server_drops_its_notebook() throws Exception
	{
		CHomePageActivity home = Register("甲", "pw");
		Create_note_book(home, "工作");
		Write_note(Open_note_book(home, "工作"), "计划", "原");
		Open_home("同步成功");
		Swap_device();
		home = Log_in("甲", "pw");
		home.Show_note_book_list();
		Click(home, R.id.edit);
		// The second device deletes 工作 and syncs. The first device, which still has the notebook,
		// then edits 计划 before syncing.
		Row(home, R.id.note_book_list, "工作").findViewById(R.id.delete).performClick();
		Open_home("同步成功");
		
		Swap_device();
		Edit_note("计划", "本地改");
		home = Open_home("同步成功");
		assertEquals(Arrays.asList("计划"), Rows(Open_note_book(home, "工作"), R.id.files));
		assertEquals("本地改", Read(Id_of("计划")));
	}
	
	@Test
	public void Sync_keeps_a_deleted_notebook_that_still_holds_notes() throws Exception
	{
		CHomePageActivity home = Register("甲", "pw");
		Create_note_book(home, "工作");
		home = Open_home("同步成功");
		Swap_device();
		// The second device writes a note into 工作 and syncs. The first device has not synced since
		// then when it deletes the notebook.
		Write_note(Open_note_book(Log_in("甲", "pw"), "工作"), "新", "别处写的");
		Open_home("同步成功");
		
		Swap_device();
		home.Show_note_book_list();
		Click(home, R.id.edit);
		Row(home, R.id.note_book_list, "工作").findViewById(R.id.delete).performClick();
		// After two syncs the notebook is still there and holds the note written on the other
		// device.
		Open_home("同步成功");
		home = Open_home("同步成功");
		assertEquals(Arrays.asList("新"), Rows(Open_note_book(home, "工作"), R.id.files));
		assertEquals("别处写的", Read(Id_of("新")));
	}
	
	@Test
	public void A_public_note_shows_read_only_in_another_users_public_notebook() throws Exception
	{
		CHomePageActivity home = Register("甲", "pw");
		Write_note(home, "分享", "大家好");
		String note_id = Id_of("分享");
		home = Open_home("同步成功");
		Row(home, R.id.files, "分享").performClick();
		Click(Follow(home, CFilePreviewActivity.class), R.id.public_private);
		Open_home("同步成功");
		
		home = Register("乙", "pw");
		final CFileListActivity list = Open_note_book(home, "朋友圈");
		// 朋友圈 offers no create button, and its rows arrive from the server asynchronously.
		assertEquals(View.GONE, list.findViewById(R.id.create_file).getVisibility());
		Wait_until(() -> Rows(list, R.id.files).equals(Arrays.asList("分享")));
		Row(list, R.id.files, "分享").performClick();
		// Peeked before Follow consumes it, so that the same preview can be reopened later as 乙.
		Intent tap = shadowOf(list).peekNextStartedActivity();
		final CFilePreviewActivity preview = Follow(list, CFilePreviewActivity.class);
		Wait_until(() -> ((TextView) preview.findViewById(R.id.content)).getText().toString().equals("大家好"));
		assertFalse(preview.findViewById(R.id.content).isFocusable());
		for(int id : new int[] { R.id.edit, R.id.delete, R.id.public_private })
		{
			assertEquals(View.GONE, preview.findViewById(id).getVisibility());
		}
		
		home = Log_in("甲", "pw");
		Row(home, R.id.files, "分享").performClick();
		Click(Follow(home, CFilePreviewActivity.class), R.id.public_private);
		Open_home("同步成功");
		// Clears 甲's saved account so that the login screen waits for 乙's name instead of
		// forwarding.
		CLoginManager.Clear_user_name_and_pass_word();
		Log_in("乙", "pw");
		final Path copy = Paths.get(CNotesManager.Get_instance().Get_user_folder(), "public_files", note_id);
		final File temp = new File(CNotesManager.Get_instance().Get_user_folder(), "TEMP");
		Open(CFilePreviewActivity.class, tap);
		// The copy under public_files must still hold 大家好 after the preview is reopened for a note
		// that 甲 has made private again.
		Wait_until(() -> temp.exists() || Files.size(copy) == 0);
		assertEquals("大家好", new String(Files.readAllBytes(copy), "UTF-8"));
	}
}
