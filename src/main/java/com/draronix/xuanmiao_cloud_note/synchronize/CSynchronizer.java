/*
 * Brings the local SQLite directory and file records into line with the server in a chain of
 * asynchronous steps, finishing in Synchronizing_over. Synchronize fetches the server's
 * directories and prunes local directories the server no longer has, keeping any with state 1 or
 * holding state-1 files. It then merges each server directory through synchronize_directory.
 * Start_synchronizing_new_directories posts new directories and state-2 deletions, clears those
 * states when the server accepts them, and start_synchronizing_files walks a snapshot of every
 * file row. Each step of that walk is one upload (state 1) or download (state 0), advanced by
 * Uploading_file_over or Downloading_file_over. Set_context must be called before Synchronize, and
 * m_is_synchronizing, the dialog and the file list with its iterator are shared across these
 * callbacks.
 */
package com.draronix.xuanmiao_cloud_note.synchronize;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.draronix.xuanmiao_cloud_note.file.CFileListFragment;
import com.draronix.xuanmiao_cloud_note.http.CHttpUtility;
import com.draronix.xuanmiao_cloud_note.http.IHttpCallback;
import com.draronix.xuanmiao_cloud_note.login.CLoginManager;
import com.draronix.xuanmiao_cloud_note.note.CNotesManager;
import com.draronix.xuanmiao_cloud_note.note_book.CNoteBookListFragment;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import percy.utilities.id_allocator.CUniqueIdGenerator;
import percy.utilities.sqlite.CSqliteUtility;

public class CSynchronizer {

	/**
	 * Eager singleton: the HTTP and downloader callbacks reach back into this same instance
	 * through Get_instance.
	 */
	static private CSynchronizer s_instance = new CSynchronizer();
	/**
	 * Blocks overlapping runs; only Synchronizing_over clears it, so any path that stops without
	 * calling it leaves later Synchronize calls returning at once.
	 */
	private boolean m_is_synchronizing;
	/**
	 * Shown in Synchronize and dismissed in Synchronizing_over, so Synchronizing_over relies on a
	 * run having been started.
	 */
	private ProgressDialog m_progress_dialog;
	private Context m_context;
	private CFileUploader m_file_uploader = new CFileUploader();
	private CFileDownloader m_file_downloader = new CFileDownloader("files");

	
	// local_file records the files which need to synchronize
	private LinkedList<HashMap<String, String>> m_local_files;
	/**
	 * Index into m_local_files of the row now being transferred; Uploading_file_over,
	 * Downloading_file_over and the skip step in synchronize_file are what move it forward.
	 */
	private int m_local_files_iterator;
	
	public static CSynchronizer Get_instance(){
		
		return s_instance;
		
	}
	

	/**
	 * Returns at once; the outcome arrives later through the HTTP callback and always ends in
	 * Synchronizing_over with 0 for success or an error code.
	 */
	public void Synchronize() {
		
		if (m_is_synchronizing) {
			return;
		}
		
		
		m_is_synchronizing = true;
		

		// Uses m_context, so Set_context must have been called with a context able to host a
		// dialog.
		m_progress_dialog = ProgressDialog.show(m_context, "同步中", "请等待");
		
		
		CHttpUtility.Get_instance().Get("CDirectoryServletGetDirectories", new IHttpCallback() {
			
			@Override
			public void Response(JSONObject json, Object user_data) {
				
				// A null response ends the run with code 1, and a response without a readable
				// "result" ends it with code 2.
				if (json == null) {
					
					Synchronizing_over(1);
					
				} else {

					int result;
					
					try {
						result = json.getInt("result");
					} catch (JSONException e) {
						e.printStackTrace();
						Synchronizing_over(2);
						return;
					}
					
					
					// Only 0 continues; any other server result is passed through unchanged as the
					// run's failure code.
					if (result == 0) {
						
						SQLiteDatabase readable_database = CNotesManager.Get_instance().Get_data_base().getReadableDatabase();
						
						
						JSONArray directories = null;

						
						try {
							directories = json.getJSONArray("directories");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						
						// delete local directories that are not in the server and do not have modified files
						Cursor cursor = readable_database.rawQuery("select * from directory", null);
						LinkedList<HashMap<String, String> > local_directories = CSqliteUtility.Fetch_results(cursor);
						
						
						
						// First pass: each local directory is looked up by id through a linear
						// scan of the server list.
						for (HashMap<String, String> row : local_directories) {
							
							String local_directory_id = row.get("id");
							JSONObject directory;
							
							// find local_directory_id in server
							boolean found = false;
							for (int i = 0; i < directories.length(); i++) {
								
								directory = null;
								
								try {
									directory = directories.getJSONObject(i);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								String directory_id = null;
								
								try {
									directory_id = directory.getString("id");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								
								if (local_directory_id.equals(directory_id)) {
									
									found = true;
									break;
									
								}
								
							}
							
							
							if (!found) {
								
								//
								// local_directory is not in the server
								// normal files in local_directory are deleted
								// 1. local_directory does not have modified files and
								// local_directory.state != 1
								//    delete local_directory
								// 2. local_directory has modified files or
								// local_directory.state == 1
								//    keep local_directory
								//
								
								int directory_state = Integer.valueOf(row.get("state"));
								
								String sql = "select * from file where directory_id=?";
								
								Cursor c = readable_database.rawQuery(sql, new String[] { local_directory_id });
								
								LinkedList<HashMap<String, String> > files = CSqliteUtility.Fetch_results(c);
								
								boolean modified_file_exists = false;
								
								// Inside a directory the server dropped, state-1 files survive and
								// every other row, including state 2, is deleted along with its
								// content file.
								for (HashMap<String, String> local_file : files) {
									
									int state = Integer.valueOf(local_file.get("state"));
									
									if (state == 1) {
										
										// local_file is a modified file
										modified_file_exists = true;

									} else {
										
										// local_file is not a modified file
										// delete local_file
										delete_file(local_file.get("id"));
									}
									
									
									
								}
									
								// Example: a state-0 directory whose files have states 0 and 2
								// loses both files and then its own row; if one file had state 1,
								// that file and the directory would both stay.
								if ( !modified_file_exists && directory_state != 1) {
									
									// delete local_directory
									delete_directory(local_directory_id);
									
								}
								
							}
							
							
							
						}
						
						
						
						// traverse every directory in the server
						for (int i = 0; i < directories.length(); i++) {
							
							JSONObject directory = null;
							
							try {
								directory = directories.getJSONObject(i);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
							// synchronize directory with local database
							synchronize_directory(directory);
							
						}

						
						
						// Closes this handle before the next phase, which opens a writable one of
						// its own.
						readable_database.close();
						
						
						// Moves on to the upload phase; the run stays open until that request's
						// callback arrives.
						Start_synchronizing_new_directories();
						
						
					} else {
						// result != 0
						
						Synchronizing_over(result);
						
					}		
					
				}
				
				
				
			}
		}, "get_directories");
		
	}


	
	/**
	 * Must be set before Synchronize, since the progress dialog and the result toasts both use
	 * this context.
	 */
	public void Set_context(Context context) {
		m_context = context;
	}


	

	/**
	 * Single exit of a run: it clears the busy flag and dismisses the dialog. On 0 it reloads the
	 * open file lists and the notebook list and shows a success toast; any other code only shows
	 * the failure toast.
	 */
	public void Synchronizing_over(int result) {

		m_is_synchronizing = false;
		
		
		m_progress_dialog.dismiss();

		
		if (result == 0) {
			
			
			// Each registered file list fragment rereads its data, so the screen shows the rows
			// just written.
			HashSet<CFileListFragment> file_fragments = CFileListFragment.Get_instances();
			
			for (CFileListFragment fragment : file_fragments) {
				
				fragment.Reload_files();
				
			}
			
			
			CNoteBookListFragment note_book_fragment = CNoteBookListFragment.Get_instance();
			
			if (note_book_fragment != null) {
				
				note_book_fragment.Reload_note_books();
				
			}
			
			Toast.makeText(m_context, "同步成功", Toast.LENGTH_LONG).show();
			
			
		} else {
			
			Toast.makeText(m_context, "同步失败", Toast.LENGTH_LONG).show();

		}
		

	}

	
	/**
	 * Called when the upload of the current row has finished, with the version the upload
	 * returned. A state-1 row is set to state 0 and that version so the next run does not send it
	 * again, and then the walk continues.
	 */
	public void Uploading_file_over(int version) {

		SQLiteDatabase writable_database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
		
		String sql;
		
		
		HashMap<String, String> file = m_local_files.get(m_local_files_iterator);
		
		// The state comes from the snapshot taken in start_synchronizing_files, not from a fresh
		// database read.
		int file_state = Integer.valueOf(file.get("state"));
		
		
		if (file_state == 1) {
			
			sql = "update file set state=0,version=? where id=?";
			
			writable_database.execSQL(sql, new Object[] { version, file.get("id") });
			
		}
		
		m_local_files_iterator++;
		
		
		// go on to synchronize the next file
		synchronize_file();

	}


	

	/**
	 * Called by the download observer on success; the database is left untouched and the walk
	 * continues with the next row.
	 */
	public void Downloading_file_over() {

		m_local_files_iterator++;

		// go on to synchronize the next file
		synchronize_file();

	}


	private void delete_file(String id) {
		
		//remove local file
		if (is_file_name(id)) {
			// Only reached when is_file_name has accepted the id, so the path stays inside the
			// user's files folder.
			String file_path = CNotesManager.Get_instance().Get_user_folder() + "files/" + id;
			File file = new File(file_path);
			file.delete();
		}

		
		// remove local file record from local database
		String sql = "delete from file where id=?";
		SQLiteDatabase writable_database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
		writable_database.execSQL(sql, new Object[] { id });
	
		
	}


	/**
	 * True only for a single plain path component. For example, "a/b" fails because getName gives
	 * "b", and "", "." and ".." are rejected outright.
	 */
	private static boolean is_file_name(String id) {
		return id != null && !id.isEmpty() && !id.equals(".") && !id.equals("..")
				&& new File(id).getName().equals(id);
	}


	/**
	 * Removes only the directory row; its file rows are handled by the callers before this point.
	 */
	private void delete_directory(String id) {
		
		
		// remove local directory record from local database
		String sql = "delete from directory where id=?";
		SQLiteDatabase writable_database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
		writable_database.execSQL(sql, new Object[] { id });
		
		
	}


	/**
	 * Merges one server directory object (id, name, files) into the database in order. It ensures
	 * the row exists and copies the server name unless the local state is 1. It drops unmodified
	 * local files missing on the server, then reconciles every server file by version, and finally
	 * cancels a pending deletion when live files remain.
	 */
	private void synchronize_directory(JSONObject directory) {

		String sql;

		String directory_id = null;

		try {
			directory_id = directory.getString("id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		sql = "select * from directory where id=?";

		// The same argument array is reused below for every file query keyed by directory_id.
		String[] select_args = new String[] { String.valueOf(directory_id) };

		SQLiteDatabase writable_database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();

		Cursor cursor = writable_database.rawQuery(sql, select_args);

		HashMap<String, String> local_directory = CSqliteUtility.Fetch_one_row(cursor);

		// A missing row is inserted with is_default 0 and state 0 and then read back, so later
		// code sees the same map shape as for an existing row.
		if (local_directory == null) {

			//
			// local_database do not have this directory
			// insert this directory
			//

			String insert_sql = "insert into directory(id,name,is_default,state) values(?,?,0,0)";

			String directory_name = null;

			try {
				directory_name = directory.getString("name");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			writable_database.execSQL(insert_sql, new Object[] { directory_id, directory_name });

			cursor = writable_database.rawQuery(sql, select_args);

			local_directory = CSqliteUtility.Fetch_one_row(cursor);
			
		}

		// Captured before any file changes and used again at the end for the state-2 check.
		int directory_state = Integer.valueOf(local_directory.get("state"));
		
		boolean directory_modified = false;
		
		if (directory_state == 1) {
			
			// local_directory is a new directory
			directory_modified = true;

		}

		
		// The server name wins unless the local directory is a new one (state 1).
		if (!directory_modified) {

			try {
				sql = "update directory set name=? where id=?";
				writable_database.execSQL(sql, new Object[] { directory.getString("name"), directory_id });
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		

		
		
		sql = "select * from file where directory_id=?";
		
		LinkedList<HashMap<String, String> > local_files = CSqliteUtility.Fetch_results(writable_database.rawQuery(sql, select_args));
		
		
		boolean file_modified;
		
		
		for (HashMap<String, String> local_file : local_files) {
			
			// Only state 1 protects a row here; rows in state 0 and in state 2 are both checked
			// against the server.
			int file_state = Integer.valueOf(local_file.get("state"));
			
			if (file_state == 1) {
				
				file_modified = true;
				
			} else {
				file_modified = false;
			}
			
			
			if ( !file_modified ) {
				
				// local_file is not a modified file
				String local_file_id = local_file.get("id");
				
				JSONArray server_files = null;
				
				try {
					server_files = directory.getJSONArray("files");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				boolean found = false;
				
				for (int i = 0; i < server_files.length(); i++) {
					
					JSONObject server_file = null;
					
					try {
						server_file = server_files.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String server_file_id = null;
					try {
						server_file_id = server_file.getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
										
					if (local_file_id.equals(server_file_id)) {

						// local_file is in server
						found = true;
						break;

					}
					
					
				}
				
				
				// Example: a local state-0 file with id X in a server directory listing only Y is
				// removed along with its content file.
				if (found == false) {
					
					// local_file is not in server and local_file is not a modified file
					delete_file(local_file_id);
										
				}
				
				
			}//if ( !file_modified )
			
			
		}//for (HashMap<String, String> local_file : local_files)
		
		
	
		
		
		
		// Reread because the pass above may have deleted rows; reusing the old list would match
		// against rows that no longer exist.
		sql = "select * from file where directory_id=?";

		local_files = CSqliteUtility.Fetch_results(writable_database.rawQuery(sql, select_args));

		
		
		JSONArray server_files = null;
		
		try {
			server_files = directory.getJSONArray("files");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		String server_file_id;
		int server_file_version;
						
		for (int i = 0; i < server_files.length(); i++) {
			
			JSONObject server_file = null;

			try {
				server_file = server_files.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			server_file_id = null;
			try {
				server_file_id = server_file.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			boolean found = false;

			// Left at 0 when the server file has no readable version.
			server_file_version = 0;
			try {
				server_file_version = server_file.getInt("version");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			for (HashMap<String, String> local_file : local_files) {
				
				String local_file_id = local_file.get("id");
				
				if (local_file_id.equals(server_file_id)) {
					
					// local_file is in server
					found = true;
					
					int file_state = Integer.valueOf(local_file.get("state"));
					
					if (file_state == 1) {
						
						file_modified = true;
						
					} else {
						file_modified = false;
					}
					
					int local_file_version = Integer.valueOf(local_file.get("version"));
					
										
					if (file_modified) {
												
						// Conflict case. Example: local version 3 in state 1 against server
						// version 5 moves the content to a new id with a row named name plus
						// "_backup", version 1 and state 1. It then deletes the original row, and
						// the server file is inserted fresh below. Equal versions change nothing
						// here, and the row is uploaded later.
						if (local_file_version != server_file_version) {
						
							// * local_file is a modified file and local_file.version != server_file.version
							// keep the local changes as a backup copy
							
							String new_id = CUniqueIdGenerator.Generate_id();
							
							if (is_file_name(local_file_id) && is_file_name(new_id)) {
								String old_file_path = CNotesManager.Get_instance().Get_user_folder() + "files/" + local_file_id;
								String new_file_path = CNotesManager.Get_instance().Get_user_folder() + "files/" + new_id;
								
								File old_file = new File(old_file_path);
								File new_file = new File(new_file_path);
								
								// The content is moved before the old row is deleted, so the local
								// edits survive under the backup id.
								old_file.renameTo(new_file);
							}
							
							
							
							// create_time and is_public are copied from the local row by
							// concatenating them into the SQL text.
							sql = "insert into file(id,name,version,state,directory_id,create_time,is_public) values(?,?,1,1,?," + 
								local_file.get("create_time") + "," + local_file.get("is_public") + ")";
							
							writable_database.execSQL(sql, new Object[] { new_id, local_file.get("name") + "_backup", directory_id });
							
							
							
							sql = "delete from file where id=?";
							
							writable_database.execSQL(sql, new Object[] { server_file_id });

							
							// Clearing found routes this server file into the insert below, which
							// recreates it as a clean state-0 row.
							found = false;
							
						}					
												
					} else {
						
						// local_file is not a modified file
						if (local_file_version != server_file_version) {

							// local_file is not a modified file and local_file.version != server_file.version
							
							if (is_file_name(local_file_id)) {
								String old_file_path = CNotesManager.Get_instance().Get_user_folder() + "files/" + local_file_id;
								
								File old_file = new File(old_file_path);
								old_file.delete();
							}
							
							// A stale unmodified row loses its content file and takes the server's
							// version, name and is_public, with state 0, so the file phase
							// downloads it again. A row in state 2 also lands here, which cancels
							// its pending deletion.
							try {
								sql = "update file set version=" + server_file_version + ",name=?,state=0,is_public=" + 
										(server_file.getBoolean("is_public")? "1": "0") + " where id=?";
								writable_database.execSQL(sql, new Object[] { server_file.getString("name"), server_file_id });
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
						
					}
										
										
					
					// Ids are treated as unique, so the scan stops at the first match.
					break;
				}
			
				
			}// for (HashMap<String, String> local_file : local_files)
			
			
			// Server files with no local row are inserted as state 0 and fetched during the file
			// phase.
			if (found == false) {
				
				// server_file is not in local_files
				
				// server_file should be a new file
				try {
					sql = "insert into file(id,name,version,state,directory_id,create_time,is_public) values(?,?," + 
							server_file_version + ",0,?,?," + 
							(server_file.getBoolean("is_public")?"1":"0") + ")";
					writable_database.execSQL(sql, new Object[] { server_file_id, server_file.getString("name"),
							directory_id, server_file.getString("create_time") });
				} catch (JSONException e) {
					e.printStackTrace();
				}

				
			}
			
			
		}// for (int i = 0; i < server_files.length(); i++)

		
		// A directory waiting for deletion (state 2) is kept if any of its files is not in state
		// 2, for example a file the server just added. Resetting it to 0 keeps it out of the
		// deletion list sent next.
		if (directory_state == 2) {
			
			// directory is marked for deletion
			
			// count the files in this directory that are not marked for deletion
			sql = "select count(*) from file where directory_id=? and state<>2";
			
			String count = CSqliteUtility.Fetch_one_field(writable_database.rawQuery(sql, select_args));
			
			int st_count = Integer.valueOf(count);
			
			if (st_count != 0) {
				
				// files remain in this directory, so keep it
				// by resetting directory.state to 0
				
				sql = "update directory set state=0 where id=?";
				
				writable_database.execSQL(sql, new Object[] { directory_id });
				
			}
			
			
		}
		
		
		
	}


	
	
	/**
	 * Sends one POST carrying three JSON strings: id and name of state-1 directories, ids of
	 * state-2 files, and ids of state-2 directories. Local states are cleared only after the
	 * server answers 0, so a failed request leaves them for the next run.
	 */
	private void Start_synchronizing_new_directories() {
		
		
		// transfer directories whose state value is 1 to the server
		SQLiteDatabase writable_database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();
		
		
		Cursor cursor = writable_database.rawQuery("select * from directory where state=1", null);
		
		LinkedList<HashMap<String, String>> local_directories = CSqliteUtility.Fetch_results(cursor);
		
		
		JSONArray directories = new JSONArray();
		
		for (HashMap<String, String> row : local_directories) {
			
			JSONObject directory = new JSONObject();
			
			try {
				directory.put("id", row.get("id"));
				directory.put("name", row.get("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			directories.put(directory);
			
		}
		
		
		String d_directories = directories.toString();
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		
		// Example: two new directories serialize to a two-element array of objects, each with id
		// and name.
		parameters.put("directories_to_create",  d_directories);
		
		
		
		
		// files to be deleted(logically)
		// from file where state=2
		LinkedList<HashMap<String, String>> files_to_delete = 
				CSqliteUtility.Fetch_results(writable_database.rawQuery("select * from file where state=2", null));
		
		
		JSONArray j_files_to_delete = new JSONArray();
		
		
		for (HashMap<String, String> row : files_to_delete) {
			
			j_files_to_delete.put(row.get("id"));
			
		}
		
		
		String d_files_to_delete = j_files_to_delete.toString();
		
		parameters.put("files_to_delete", d_files_to_delete);
		
		
		
		
		// directories to be deleted(logically)
		// from directory where state=2		
		LinkedList<HashMap<String, String>> directories_to_delete = 
				CSqliteUtility.Fetch_results(writable_database.rawQuery("select * from directory where state=2", null));
		
		JSONArray j_directories_to_delete = new JSONArray();				
		
		for (HashMap<String, String> row : directories_to_delete) {
			
			j_directories_to_delete.put(row.get("id"));
			
		}
		
		
		
		String d_directories_to_delete = j_directories_to_delete.toString();
		
		parameters.put("directories_to_delete", d_directories_to_delete);
		
		
		CHttpUtility.Get_instance().Post("CDirectoryServletCreateDirectories", parameters, new IHttpCallback() {
			
			
			@Override
			public void Response(JSONObject json, Object user_data) {
				
				if (json == null) {
					
					Synchronizing_over(1);
					
				} else {


					
					// Stays 2 when the reply has no readable result, which ends the run as a
					// failure.
					int result = 2;
					
					try {
						result = json.getInt("result");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					
					if (result != 0) {
						
						Synchronizing_over(result);
						
					} else {
						
						SQLiteDatabase writable_database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();

						// Created directories are marked clean, and rows marked for deletion are
						// removed only after the server has accepted the request.
						writable_database.execSQL("update directory set state=0 where state=1");
						
						
						// delete files from file where state=2
						writable_database.execSQL("delete from file where state=2");
						
						
						writable_database.execSQL("delete from directory where state=2");
						
						
						start_synchronizing_files();

						
					}				
					
					
				}
				
			}
		});
		
	}



	/**
	 * Snapshots every file row after the directory phase, so backups and newly inserted server
	 * files are included, and restarts the walk at index 0.
	 */
	private void start_synchronizing_files(){

		// upload modified files and download unmodified files
		SQLiteDatabase writable_database = CNotesManager.Get_instance().Get_data_base().getWritableDatabase();

		String sql = "select * from file";

		Cursor cursor = writable_database.rawQuery(sql, null);

		m_local_files = CSqliteUtility.Fetch_results(cursor);
		
		m_local_files_iterator = 0;


		// start synchronize these files
		synchronize_file();
		

	}


	
	/**
	 * Advances past rows that need no transfer, starts at most one transfer and returns; the
	 * callbacks call back in to continue. Example: states [2, 0, 1] skip index 0, download index
	 * 1, then Downloading_file_over moves to 2 and starts its upload. Uploading_file_over then
	 * reaches 3, the list size, and the run ends with 0.
	 */
	private void synchronize_file() {

		
		// find the next file which needs to be uploaded or downloaded
		while (true) {
			
			if (m_local_files_iterator == m_local_files.size()) {
				
				Synchronizing_over(0);
				break;
				
			}
			
			
			// get the file
			HashMap<String, String> file = m_local_files.get(m_local_files_iterator);

			
			int file_state = Integer.valueOf(file.get("state"));
			
			if (file_state == 1) {

				// Only the name is URL-encoded; the id and directory id go into the query string
				// as stored.
				String uri = "CFileServletUpload?file_id=" + file.get("id") + 
						"&file_name=" + CLoginManager.url_encode(file.get("name")) + 
						"&directory_id=" + file.get("directory_id") + 
						"&is_public=" + (file.get("is_public").equals("1") ? "true" : "false");
				
				String user_folder = CNotesManager.Get_instance().Get_user_folder();

				String file_path = user_folder + "/files/" + file.get("id");


				int i = m_file_uploader.Start(uri, file_path);
				
				
				// A non-zero start code ends the run with that code.
				if (i != 0) {
					
					Synchronizing_over(i);
					
				}
				
				
				// The walk pauses here and resumes from Uploading_file_over.
				break;

				
			} else if (file_state == 0 && is_file_name(file.get("id"))) {
				
			
				String uri = "CFileServletDownload?file_id=" + file.get("id");
				
				
				// The observer goes through the singleton, so success continues the same walk and
				// failure ends the run with the downloader's code.
				int i = m_file_downloader.Start(uri, file.get("id"), new IFileDownloaderObserver() {
					
					
					@Override
					public void Downloading_result(int result) {
						
						
						if (result != 0) {
							
				
							CSynchronizer.Get_instance().Synchronizing_over(result);
							
						} else {
							
							CSynchronizer.Get_instance().Downloading_file_over();
							
						}
						
						
					}
				});
				
				if (i != 0) {
					
					Synchronizing_over(i);
					
				}
				
				
				
				break;
				
				
			}
		
			
			
			
			// skip files in other states or whose ids are not plain file names
			++m_local_files_iterator;

			
		}

		
	}
	

}
