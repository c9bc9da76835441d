/*
 * Each test starts logged in locally as "local" and drives the app through the helpers of
 * CAppTestBase. It then checks the views and also the SQLite rows and note files under the user
 * folder. In these tests a note's file.state reads 1 after a local save and 2 after a delete; one
 * test sets it to 0 by hand so that the edit's change is visible. The side-menu test drives raw
 * touch events through the window's decor view.
 */
package com.draronix.xuanmiao_cloud_note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronix.xuanmiao_cloud_note.file.CFileEditActivity;
import com.draronix.xuanmiao_cloud_note.file.CFileListActivity;
import com.draronix.xuanmiao_cloud_note.file.CFileListFragment;
import com.draronix.xuanmiao_cloud_note.file.CFilePreviewActivity;
import com.draronix.xuanmiao_cloud_note.home_page.CHomePageActivity;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;

import garsazo.function_object.Function;
import garsazo.timer.Timer;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's jobs that need no server: the looper, notes, notebooks and the side menu. The user
 * is not registered, so the home page's sync fails.
 */
public class CNotesTest extends CAppTestBase
{
	@Before
	public void Log_in()
	{
		CNotesManager.Get_instance().User_logged_in(RuntimeEnvironment.getApplication(), "local");
	}
	
	@Test
	public void A_timer_fires_through_the_application_looper() throws Exception
	{
		final AtomicInteger fired = new AtomicInteger();
		Runnable count = () -> fired.incrementAndGet();
		// Function calls run on the lambda by reflection. The test passes only if the timer's
		// callback is delivered while Wait_until idles the main looper; a second firing before the
		// first check would also fail it, since the count would then never equal 1.
		Timer once = new Timer(new Function(count, Runnable.class.getMethod("run")));
		once.Set_interval(20);
		once.Start();
		Wait_until(() -> fired.get() == 1);
	}
	
	@Test
	public void Home_page_lists_a_saved_note_newest_first_and_opens_its_preview() throws Exception
	{
		CHomePageActivity home = Open_home("同步失败");
		Write_note(home, "第一篇", "甲");
		// Keeps the two notes' saved times more than a second apart, which the newest-first order
		// asserted below relies on.
		Thread.sleep(1100);
		Write_note(home, "第二篇", "乙");
		// A note written from the home page goes to directory 1 with state 1.
		String id = Query("select id from file where name='第一篇' and directory_id='1' and state=1").get(0).get("id");
		assertEquals("甲", Read(id));
		// Reopening the home page rebuilds its list from the database so that both notes appear.
		home = Open_home("同步失败");
		assertEquals(Arrays.asList("第二篇", "第一篇"), Rows(home, R.id.files));
		Row(home, R.id.files, "第一篇").performClick();
		CFilePreviewActivity preview = Follow(home, CFilePreviewActivity.class);
		assertEquals("第一篇", ((TextView) preview.findViewById(R.id.name)).getText().toString());
		assertEquals("甲", ((TextView) preview.findViewById(R.id.content)).getText().toString());
	}
	
	@Test
	public void Preview_edits_toggles_public_and_deletes_a_note() throws Exception
	{
		CHomePageActivity home = Open_home("同步失败");
		Write_note(home, "笔记", "旧");
		// Marks the note as synced (state 0), so the check after the edit shows that saving set it
		// back to 1.
		Query("update file set state=0");
		String id = Query("select id from file").get(0).get("id");
		home = Open_home("同步失败");
		Row(home, R.id.files, "笔记").performClick();
		CFilePreviewActivity preview = Follow(home, CFilePreviewActivity.class);
		Click(preview, R.id.edit);
		CFileEditActivity edit = Follow(preview, CFileEditActivity.class);
		assertEquals("旧", ((TextView) edit.findViewById(R.id.content)).getText().toString());
		Type(edit, R.id.content, "新");
		// The back button saves the content to the note's file before the check that follows.
		Click(edit, R.id.back);
		assertEquals("新", Read(id));
		assertEquals("1", Query("select state from file").get(0).get("state"));
		
		Row(home, R.id.files, "笔记").performClick();
		preview = Follow(home, CFilePreviewActivity.class);
		// After the first tap is_public is 1 while the label reads 私有 and the icon is i_private;
		// the second tap switches the label and icon back.
		Click(preview, R.id.public_private);
		assertEquals("私有", ((TextView) preview.findViewById(R.id.public_private_label)).getText().toString());
		assertEquals(R.drawable.i_private, shadowOf(((ImageView) preview.findViewById(R.id.public_private_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("1", Query("select is_public from file").get(0).get("is_public"));
		Click(preview, R.id.public_private);
		assertEquals("公开", ((TextView) preview.findViewById(R.id.public_private_label)).getText().toString());
		assertEquals(R.drawable.i_public, shadowOf(((ImageView) preview.findViewById(R.id.public_private_icon)).getDrawable()).getCreatedFromResId());
		
		// Deleting finishes the preview, sets state 2 and removes the note's file from the user
		// folder's files directory.
		Click(preview, R.id.delete);
		assertTrue(preview.isFinishing());
		assertEquals("2", Query("select state from file").get(0).get("state"));
		assertFalse(new File(CNotesManager.Get_instance().Get_user_folder() + "files/" + id).exists());
	}
	
	@Test
	public void Notebooks_are_created_renamed_opened_and_deleted() throws Exception
	{
		CHomePageActivity home = Open_home("同步失败");
		home.Show_note_book_list();
		Click(home, R.id.edit);
		assertEquals("完成", ((TextView) home.findViewById(R.id.edit)).getText().toString());
		Click(home, R.id.create_note_book);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Pressing OK with an empty name only raises an alert; the dialog stays usable, so the
		// name can still be typed and confirmed.
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("请输入名称", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((TextView) dialog.findViewById(R.id.name)).setText("工作");
		dialog.findViewById(R.id.ok).performClick();
		// The new notebook is listed between the default notebook and 朋友圈.
		assertEquals(Arrays.asList("我的笔记本", "工作", "朋友圈"), Rows(home, R.id.note_book_list));
		
		Row(home, R.id.note_book_list, "工作").findViewById(R.id.rename).performClick();
		dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.name)).setText("学习");
		dialog.findViewById(R.id.ok).performClick();
		String id = Query("select id from directory where name='学习' and state=1").get(0).get("id");
		
		// Leaves edit mode before tapping the row to open the notebook.
		Click(home, R.id.edit);
		Row(home, R.id.note_book_list, "学习").performClick();
		CFileListActivity list = Follow(home, CFileListActivity.class);
		assertEquals("学习", ((TextView) list.findViewById(R.id.name)).getText().toString());
		Write_note(list, "计划", "明天");
		assertEquals(id, Query("select directory_id from file where name='计划'").get(0).get("directory_id"));
		// Opens the notebook again to get a fresh list that includes the note just written.
		Row(home, R.id.note_book_list, "学习").performClick();
		final CFileListActivity shown = Follow(home, CFileListActivity.class);
		assertEquals(Arrays.asList("计划"), Rows(shown, R.id.files));
		CFileListFragment fragment = (CFileListFragment) shown.getFragmentManager().findFragmentById(R.id.file_list);
		// The public notebook's rows arrive asynchronously, hence the wait. The local notebook's
		// rows are checked straight after switching back, with no wait.
		fragment.Set_directory_id("public");
		Wait_until(() -> Rows(shown, R.id.files).isEmpty());
		fragment.Set_directory_id(id);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.create_file).getVisibility());
		assertEquals(Arrays.asList("计划"), Rows(shown, R.id.files));
		
		Click(home, R.id.edit);
		// Deleting the notebook sets state 2 on the notebook and also on the note it holds.
		Row(home, R.id.note_book_list, "学习").findViewById(R.id.delete).performClick();
		assertEquals(Arrays.asList("我的笔记本", "朋友圈"), Rows(home, R.id.note_book_list));
		assertEquals("2", Query("select state from directory where id=?", id).get(0).get("state"));
		assertEquals("2", Query("select state from file where name='计划'").get(0).get("state"));
	}
	
	@Test
	public void Side_menu_switches_between_notes_and_notebooks() throws Exception
	{
		CHomePageActivity home = Open_home("同步失败");
		View decor = home.getWindow().getDecorView();
		View file_list = home.findViewById(R.id.file_list);
		View note_book_list = home.findViewById(R.id.note_book_list);
		// A swipe from right to left does not open the side menu; a swipe from left to right opens
		// it, showing the user name.
		swipe(decor, 300, 20);
		assertNull(find(decor, "笔记本"));
		swipe(decor, 20, 300);
		assertTrue(find(decor, "local").isShown());
		// Choosing 笔记本 swaps which list is visible and closes the menu.
		find(decor, "笔记本").performClick();
		assertEquals(View.GONE, file_list.getVisibility());
		assertEquals(View.VISIBLE, note_book_list.getVisibility());
		assertNull(find(decor, "笔记本"));
		Click(home, R.id.menu);
		find(decor, "全部笔记").performClick();
		assertEquals(View.VISIBLE, file_list.getVisibility());
		assertEquals(View.GONE, note_book_list.getVisibility());
	}
	
	/**
	 * A down event, one move and an up event at 0, 10 and 20 ms, all at y 100.
	 */
	private static void swipe(View view, float from_x, float to_x)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from_x, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to_x, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to_x, 100, 0));
	}
	
	/**
	 * The shown view whose text is text, or null.
	 */
	private static View find(View view, String text)
	{
		// Searches depth first in child order and skips hidden subtrees, so text that exists only
		// in a closed menu is not found.
		if(!view.isShown())
		{
			return null;
		}
		if(view instanceof TextView && ((TextView) view).getText().toString().equals(text))
		{
			return view;
		}
		for(int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}
}
