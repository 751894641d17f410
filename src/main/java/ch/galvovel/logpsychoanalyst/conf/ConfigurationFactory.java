/*
 * Runs the setup flow. main sets the HTTP user agent and loads the free geolocation database,
 * refreshing it when it is more than 28 days old, then registers it as the geography provider.
 * create then loads plugin classes from lib, asks for host settings and, if the user confirmed,
 * writes them inside a Config root element to global_config.xml in the application data directory.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.ConfigParser;
import ch.galvovel.logpsychoanalyst.Echo;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.geography.MaxMindGeoIPFree;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class ConfigurationFactory {

	public static void create(){
		Echo.loadPackageClassFiles(new File("lib"),"ch.galvovel.logpsychoanalyst.logformat");
		Echo.loadPackageClassFiles(new File("lib"),"ch.galvovel.logpsychoanalyst.plugins");
		Echo.loadPackageClassFiles(new File("lib"),"ch.galvovel.logpsychoanalyst.plugins.advisor");
		Echo.loadPackageClassFiles(new File("lib"),"ch.galvovel.logpsychoanalyst.plugins.visit");
		Echo.loadPackageClassFiles(new File("lib"),"ch.galvovel.logpsychoanalyst.plugins.report");
		HostsConfigurator hosts = new HostsConfigurator();
		boolean ok = true;
		// ok starts true and is ANDed with the answer, so the file is written only when ask
		// returns true.
		ok &= hosts.ask();
		if(ok){
			try{
				PrintWriter out = new PrintWriter(
						new FileWriter(new File(ConfigParser.app_data_dir,"global_config.xml")));
				out.println("<Config>");
				hosts.write(out);
				out.println("</Config>");
				out.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public static final void main(String[] args) {
		String ua_string = "LogPsychoAnalyst/0.1 ("+System.getProperty("os.name")+" "
		+System.getProperty("os.version")+"; +http://www.analyzer-bot.example/bot.html)";
		// Set before any download so URL connections send this User-Agent.
		System.setProperty("http.agent",ua_string);

		System.out.println("Geolocation database loading and updating...");
		MaxMindGeoIPFree geoip = new MaxMindGeoIPFree(new File("data/maxmind_geoip_free"));
		// update the database when it is older than 28 days
		if((geoip.getLastDatabaseDate() + (60000L * 60 * 24 * 28)) < System.currentTimeMillis()){
			geoip.downloadUpdate();
		}
		IPGeographyUtil.registerProvider(geoip);

		Echo.updateProgram("ConfigureHosts");
		create();
	}
}
