package ch.galvovel.logpsychoanalyst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: a host www.shop.test whose one FileDataSource reads the given Apache combined log. */
public class LogHosts {

	/** Writes the log to dir/logs/access.log and returns the host of dir. */
	public static Host hostWithLog(File dir, String log) throws IOException {
		new File(dir, "logs").mkdir();
		FileOutputStream out = new FileOutputStream(new File(dir, "logs/access.log"));
		out.write(log.getBytes("ISO-8859-1"));
		out.close();
		FileDataSource ds = new FileDataSource();
		ds.setDirectory("logs");
		ds.setCountry("ch");
		ds.setTimeZone("Europe/Zurich");
		ds.setLogFormat("ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3");
		Host host = new Host("www.shop.test", dir);
		host.addDataSource(ds);
		return host;
	}
}
