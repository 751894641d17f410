package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test support: runs the web stand-in stubs/webstub.py on a free port with a copy of its seed in
 * a temporary folder, and sends the phpBB and spam-service requests through it (http.proxy*).
 */
public class WebStub {
	public final int port;
	public final String forum_url;
	private final Process process;

	public WebStub(File tmp_dir) throws Exception {
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		File seed = new File(tmp_dir, "webstub_seed.json");
		Files.copy(new File("stubs/webstub_seed.json").toPath(), seed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		process = new ProcessBuilder("python3", "stubs/webstub.py", String.valueOf(port), seed.getPath())
				.redirectErrorStream(true).redirectOutput(new File(tmp_dir, "webstub.out")).start();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		forum_url = "http://127.0.0.1:" + port + "/forum/";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public void stop() {
		// later host runs read their own forum settings
		PhpBbUtils.phpbb_url = null;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		process.destroy();
	}

	/** The forum administrator deletes a user (the page the report's delete link opens). */
	public void deleteUser(String admin_sid, String user_id) throws Exception {
		URLConnection c = new URL(forum_url + "admin/admin_users.php?mode=edit&u=" + user_id + "&sid=" + admin_sid).openConnection();
		c.setDoOutput(true);
		OutputStreamWriter out = new OutputStreamWriter(c.getOutputStream());
		out.write("deleteuser=1&submit=Submit");
		out.close();
		c.getInputStream().close();
	}
}
