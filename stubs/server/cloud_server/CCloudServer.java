/*
 * Stand-in for the cloud notes server, which can't be had here: a small working replacement that
 * answers the requests the app sends (CHttpUtility, CFileUploader, CFileDownloader). It keeps the
 * users, their notebooks and their notes in memory, ties requests to the logged-in user through a
 * session cookie, and listens on 127.0.0.1 only, at the port it is given.
 * Run by itself: cloud_server.CCloudServer <port>
 */
package cloud_server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCloudServer implements HttpHandler
{
	private static class SNote
	{
		String Directory_id;
		String Name;
		int Version;
		boolean Is_public;
		long Create_time;
		byte[] Content;
	}
	
	private static class SUser
	{
		String Pass_word;
		LinkedHashMap<String, String> Directories = new LinkedHashMap<String, String>();
		LinkedHashMap<String, SNote> Notes = new LinkedHashMap<String, SNote>();
	}
	
	private HttpServer m_server;
	private HashMap<String, SUser> m_users = new HashMap<String, SUser>();
	private HashMap<String, SUser> m_sessions = new HashMap<String, SUser>();
	
	public CCloudServer(int port) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/", this);
		m_server.start();
	}
	
	public int Get_port()
	{
		return m_server.getAddress().getPort();
	}
	
	public void Stop()
	{
		m_server.stop(0);
	}
	
	public static void main(String[] args) throws IOException
	{
		CCloudServer server = new CCloudServer(Integer.parseInt(args[0]));
		System.out.println("cloud server stand-in on http://127.0.0.1:" + server.Get_port() + "/Cloud_note/");
	}
	
	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String servlet = path.substring(path.lastIndexOf('/') + 1);
		HashMap<String, String> query = parse_form(exchange.getRequestURI().getRawQuery());
		byte[] body = read_all(exchange.getRequestBody());
		SUser user = m_sessions.get(get_session(exchange));
		JSONObject reply = new JSONObject();
		try
		{
			reply.put("result", 0);
			if(servlet.equals("CUserServletRegister") || servlet.equals("CUserServletLogin"))
			{
				String user_name = query.get("user_name");
				user = m_users.get(user_name);
				if(servlet.equals("CUserServletRegister") && user == null && user_name != null && !user_name.isEmpty())
				{
					user = new SUser();
					user.Pass_word = query.get("pass_word");
					user.Directories.put("1", "我的笔记本");
					m_users.put(user_name, user);
				}
				else if(servlet.equals("CUserServletRegister") || user == null || !user.Pass_word.equals(query.get("pass_word")))
				{
					reply.put("result", 1);
					user = null;
				}
				if(user != null)
				{
					String session = UUID.randomUUID().toString();
					m_sessions.put(session, user);
					exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
				}
			}
			else if(servlet.equals("CFileServletGetPublicFiles"))
			{
				JSONArray files = new JSONArray();
				for(SUser each : m_users.values())
				{
					for(String id : each.Notes.keySet())
					{
						if(each.Notes.get(id).Is_public)
						{
							files.put(new JSONObject().put("id", id).put("name", each.Notes.get(id).Name).put("is_public", true));
						}
					}
				}
				reply.put("files", files);
			}
			else if(servlet.equals("CFileServletDownload"))
			{
				SNote note = user == null ? null : user.Notes.get(query.get("file_id"));
				for(SUser each : m_users.values())
				{
					SNote other = each.Notes.get(query.get("file_id"));
					if(note == null && other != null && other.Is_public)
					{
						note = other;
					}
				}
				send(exchange, note == null ? 404 : 200, note == null ? new byte[0] : note.Content);
				return;
			}
			else if(user == null)
			{
				reply.put("result", 2);
			}
			else if(servlet.equals("CDirectoryServletGetDirectories"))
			{
				JSONArray directories = new JSONArray();
				for(String directory_id : user.Directories.keySet())
				{
					JSONArray files = new JSONArray();
					for(String id : user.Notes.keySet())
					{
						SNote note = user.Notes.get(id);
						if(note.Directory_id.equals(directory_id))
						{
							files.put(new JSONObject().put("id", id).put("name", note.Name).put("version", note.Version)
									.put("is_public", note.Is_public).put("create_time", note.Create_time));
						}
					}
					directories.put(new JSONObject().put("id", directory_id).put("name", user.Directories.get(directory_id)).put("files", files));
				}
				reply.put("directories", directories);
			}
			else if(servlet.equals("CDirectoryServletCreateDirectories"))
			{
				HashMap<String, String> form = parse_form(new String(body, StandardCharsets.ISO_8859_1));
				JSONArray to_create = new JSONArray(form.get("directories_to_create"));
				for(int i = 0; i < to_create.length(); i++)
				{
					user.Directories.put(to_create.getJSONObject(i).getString("id"), to_create.getJSONObject(i).getString("name"));
				}
				JSONArray files_to_delete = new JSONArray(form.get("files_to_delete"));
				for(int i = 0; i < files_to_delete.length(); i++)
				{
					user.Notes.remove(files_to_delete.getString(i));
				}
				JSONArray directories_to_delete = new JSONArray(form.get("directories_to_delete"));
				for(int i = 0; i < directories_to_delete.length(); i++)
				{
					String directory_id = directories_to_delete.getString(i);
					user.Directories.remove(directory_id);
					for(Iterator<SNote> notes = user.Notes.values().iterator(); notes.hasNext();)
					{
						if(notes.next().Directory_id.equals(directory_id))
						{
							notes.remove();
						}
					}
				}
			}
			else if(servlet.equals("CFileServletUpload"))
			{
				SNote note = user.Notes.get(query.get("file_id"));
				if(note == null)
				{
					note = new SNote();
					note.Create_time = System.currentTimeMillis() / 1000;
					user.Notes.put(query.get("file_id"), note);
				}
				note.Directory_id = query.get("directory_id");
				note.Name = query.get("file_name");
				note.Is_public = "true".equals(query.get("is_public"));
				note.Content = file_part(body, exchange.getRequestHeaders().getFirst("Content-Type"));
				note.Version++;
				reply.put("version", note.Version);
			}
			else
			{
				send(exchange, 404, new byte[0]);
				return;
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			send(exchange, 400, new byte[0]);
			return;
		}
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	private static String get_session(HttpExchange exchange)
	{
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if(cookies != null)
		{
			for(String cookie : cookies.split(";"))
			{
				if(cookie.trim().startsWith("SESSION="))
				{
					return cookie.trim().substring("SESSION=".length());
				}
			}
		}
		return "";
	}
	
	private static HashMap<String, String> parse_form(String form)
	{
		HashMap<String, String> values = new HashMap<String, String>();
		if(form != null && !form.isEmpty())
		{
			for(String pair : form.split("&"))
			{
				int equals = pair.indexOf('=');
				values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}
	
	/**
	 * The bytes of the multipart part named "file".
	 */
	private static byte[] file_part(byte[] body, String content_type)
	{
		String boundary = "\r\n--" + content_type.substring(content_type.indexOf("boundary=") + "boundary=".length());
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
		return Arrays.copyOfRange(body, start, text.indexOf(boundary, start));
	}
	
	private static byte[] read_all(InputStream is) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for(int i = is.read(buffer); i != -1; i = is.read(buffer))
		{
			bytes.write(buffer, 0, i);
		}
		return bytes.toByteArray();
	}
	
	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException
	{
		exchange.sendResponseHeaders(status, 0);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
