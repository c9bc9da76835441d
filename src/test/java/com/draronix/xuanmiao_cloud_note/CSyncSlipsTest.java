/*
 * Drives the app's sync the way a user would: it registers or logs in, writes or edits notes, and
 * opens the home page expecting "同步成功", calling Swap_device in between. It then reads back what
 * the notes and the file table hold.
 */
package com.draronix.xuanmiao_cloud_note;

import static org.junit.Assert.assertEquals;

import com.draronix.xuanmiao_cloud_note.home_page.CHomePageActivity;

import java.util.Arrays;

import org.junit.Test;

/**
 * The sync's note paths and the encoding of query values (the home page's list of saved notes is
 * CNotesTest's).
 */
public class CSyncSlipsTest extends CAppTestBase
{
	@Test
	public void A_note_changed_on_both_sides_keeps_the_local_text_in_a_backup_copy() throws Exception
	{
		CHomePageActivity home = Register("甲", "pw");
		Write_note(home, "共", "原");
		Open_home("同步成功");
		Swap_device();
		Log_in("甲", "pw");
		Edit_note("共", "别处改");
		Open_home("同步成功");
		
		// This edit is not synced before the next open, so both sides have changed 共 since the
		// last sync.
		Swap_device();
		Edit_note("共", "本地改");
		home = Open_home("同步成功");
		assertEquals("别处改", Read(Id_of("共")));
		assertEquals("本地改", Read(Id_of("共_backup")));
		// A min and a max that are both 0 mean that every row of file ends in state 0.
		assertEquals("0 0", Query("select min(state)||' '||max(state) as s from file").get(0).get("s"));
	}
	
	@Test
	public void A_user_name_and_a_note_name_with_a_space_and_chinese_survive_register_and_upload() throws Exception
	{
		Write_note(Register("张 三&", "密 码+#"), "笔记 一&二", "内容");
		Open_home("同步成功");
		Swap_device();
		CHomePageActivity home = Log_in("张 三&", "密 码+#");
		assertEquals(Arrays.asList("笔记 一&二"), Rows(home, R.id.files));
		assertEquals("内容", Read(Id_of("笔记 一&二")));
	}
}
