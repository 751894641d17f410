package ch.galvovel.logpsychoanalyst.plugins.visit;

import ch.galvovel.logpsychoanalyst.PluginProperties;
import ch.galvovel.logpsychoanalyst.Property;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpBbUtils {
	// users for which we've already collected the information (cache)
	private static Hashtable ht_phpbb_existing_users = null;
	private static Hashtable ht_phpbb_existing_users_by_username = null;
	
	// IDs of the posts which exist
	private static Hashtable ht_phpbb_post_exists = null;
	
	// files in which to store the user_list and post_exists objects on the hard disc
	private static File FILENAME_PHPBB_UTILS_PARAMS_SER = null; // File object for the file "phpbb_utils_params.ser"
	private static File FILENAME_PHPBB_EXISTING_USERS_SER = null; // File object for the file "phpbb_existing_users.ser"
	private static File FILENAME_PHPBB_EXISTING_POSTS_SER = null; // File object for the file "phpbb_existing_posts.ser"
	
	// how long do we keep a user's information in cache before rechecking it on the phpbb forum
	// how long do we keep a post information on cache before rechecking it on the phpbb forum
	private static long EXISTING_USER_TIMEOUT = 2 * 30l * 24l * 3600l * 1000l; // 2 months
	private static long EXISTING_POST_TIMEOUT = 2 * 30l * 24l * 3600l * 1000l; // 2 months
	
	// how many milliseconds we wait between each URL request (to avoid submitting too many HTTP requests to the same server)
	private static long DELAI_BETWEEN_REQUESTS = 300l; // 300 ms
	
	public static String sid = null;
	public static String phpbb_url = null;
	
	static URLConnection conn = null;
	
	// last date and time an HTTP request was submitted (used to avoid flooding a given server with requests)
	static long last_call_date = 0;
	
	// parameters of connection to the spam report server
	static String spamReportId = "";
	static String spamReportPassword = "";
	
	// last date of IP spam report submission, used in order to avoid submitting the same report twice
	static long last_call_reportSpamIpAddress_date = 0;
	
	public static Hashtable ipWhiteList = new Hashtable(); // whitelisted IP addresses, read from the "ipWhiteList" property
	
	// whether we're in debug mode or not
	public static boolean debug = true;
	
	
	public static void init(PluginProperties pp, File config_directory) {
		init(pp == null ? null : pp.getProperty(), config_directory);
	}
	
	public static void init(Vector pp, File config_directory) {
		HashMap props = new HashMap();
		
		if (pp != null) {
			Enumeration propertyElements = pp.elements();
			while (propertyElements.hasMoreElements()) {
				Property p = (Property) propertyElements.nextElement();
				props.put(p.getName(), p.getValue());
			}
		}
		
		phpbb_url = (String) props.get("forumUrl");
		
		// logout the current SID if it exists
		if (PhpBbUtils.sid != null) {
			PhpBbUtils.logout();
		}
		
		// set Session ID
		sid = PhpBbUtils.login((String) props.get("adminUsername"), (String) props.get("adminPassword"));
		
		spamReportId = (String) props.get("spamReportId");
		spamReportPassword = (String) props.get("spamReportPassword");
		
		try {
			EXISTING_USER_TIMEOUT = Long.parseLong((String) props.get("userTimeout"));
		} catch (Exception e) { System.out.println("WARNING: could not parse 'userTimeout'. Defaulted to " + EXISTING_USER_TIMEOUT); }

		try {
			EXISTING_POST_TIMEOUT = Long.parseLong((String) props.get("postTimeout"));
		} catch (Exception e) { System.out.println("WARNING: could not parse 'postTimeout'. Defaulted to " + EXISTING_POST_TIMEOUT); }
		
		// init the whitelist of IP adresses
		ipWhiteList = new Hashtable();
		String ip_white_list = (String) props.get("ipWhiteList");
		if (ip_white_list != null) {
			String[] ip_white_list_elems = ip_white_list.split(", ?");
			for(int i=0; i < ip_white_list_elems.length; i++) {
				ipWhiteList.put(ip_white_list_elems[i], Boolean.TRUE);
			}
		}
		
		if (config_directory != null) {
			PhpBbUtils.FILENAME_PHPBB_EXISTING_USERS_SER = new File(config_directory, "phpbb_existing_users.ser");
			PhpBbUtils.FILENAME_PHPBB_EXISTING_POSTS_SER = new File(config_directory, "phpbb_existing_posts.ser");
			PhpBbUtils.FILENAME_PHPBB_UTILS_PARAMS_SER = new File(config_directory, "phpbb_utils_params.ser");
		}
		
		ht_phpbb_existing_users = null;
		ht_phpbb_existing_users_by_username = null;
		ht_phpbb_post_exists = null;
		
		// read the params like date of last spam report
		readPhpBbUtilsParams();
	}
	
	
	
	public static void waitIfRequired() {
		long wait_time = PhpBbUtils.last_call_date + PhpBbUtils.DELAI_BETWEEN_REQUESTS - System.currentTimeMillis();
		if (wait_time > 0l) {
			try {
				Thread.sleep(wait_time);
			} catch (Exception e) {
			}
		}
		
		PhpBbUtils.last_call_date = System.currentTimeMillis();
	}

	
	
	/**
	 * Build the ht_phpbb_existing_users_by_username data from the ht_phpbb_existing_users data (for optimization when looking for users and posts, so we find them without using the HTTP connection)
	 */
	public static void buildUserByUsernameCacheFromUserCache() {
		ht_phpbb_existing_users_by_username = new Hashtable();
		for(Iterator iter = ht_phpbb_existing_users.values().iterator(); iter.hasNext(); ) {
			PhpBbUser user = (PhpBbUser) iter.next();
			ht_phpbb_existing_users_by_username.put(user.getName(), user);
		}
	}
	
	
	
	public static Collection getUsers() {
		return (ht_phpbb_existing_users == null ? Collections.EMPTY_LIST : ht_phpbb_existing_users.values()); 
	}
	
	
	
	public static PhpBbUser getUserFromCache(String user_id) {
		if (PhpBbUtils.ht_phpbb_existing_users == null) {
			ObjectInputStream ois;
			
			if (PhpBbUtils.FILENAME_PHPBB_EXISTING_USERS_SER != null) {
				try {
					ois = new ObjectInputStream(new FileInputStream(PhpBbUtils.FILENAME_PHPBB_EXISTING_USERS_SER));
					PhpBbUtils.ht_phpbb_existing_users = (Hashtable) ois.readObject();
					ois.close();
				} catch (FileNotFoundException e) {
					// no cache file yet
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			if (PhpBbUtils.ht_phpbb_existing_users == null) {
				PhpBbUtils.ht_phpbb_existing_users = new Hashtable();
			}
			
			// create the ht_phpbb_existing_users_by_username cache from this ht_phpbb_existing_users data
			buildUserByUsernameCacheFromUserCache();
		}
		
		return (PhpBbUser) PhpBbUtils.ht_phpbb_existing_users.get(user_id);
	}
	
	
	
	public static PhpBbPost doesPhpBbPostExistsInCache(String post_id) {
		if (PhpBbUtils.ht_phpbb_post_exists == null) {
			ObjectInputStream ois;
			
			if (PhpBbUtils.FILENAME_PHPBB_EXISTING_POSTS_SER != null) {
				try {
					ois = new ObjectInputStream(new FileInputStream(PhpBbUtils.FILENAME_PHPBB_EXISTING_POSTS_SER));
					PhpBbUtils.ht_phpbb_post_exists = (Hashtable) ois.readObject();
					ois.close();
				} catch (FileNotFoundException e) {
					// no cache file yet
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			if (PhpBbUtils.ht_phpbb_post_exists == null) {
				PhpBbUtils.ht_phpbb_post_exists = new Hashtable();
			}
		}
		
		return (PhpBbPost) PhpBbUtils.ht_phpbb_post_exists.get(post_id);
	}
	
	
	
	/**
	 * Write the phpbb utils params : date of last IP spam report
	 */
	public static void writePhpBbUtilsParams() {
		if (PhpBbUtils.FILENAME_PHPBB_UTILS_PARAMS_SER == null) {
			return;
		}
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(PhpBbUtils.FILENAME_PHPBB_UTILS_PARAMS_SER));
			oos.writeLong(System.currentTimeMillis());
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Read the phpbb utils params : last date of IP spam report submission
	 */
	public static void readPhpBbUtilsParams() {
		if (PhpBbUtils.FILENAME_PHPBB_UTILS_PARAMS_SER == null) {
			return;
		}
		
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(PhpBbUtils.FILENAME_PHPBB_UTILS_PARAMS_SER));
			last_call_reportSpamIpAddress_date = ois.readLong();
			ois.close();
		} catch (FileNotFoundException e) {
			// no params file yet
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Write the phpbb existing users (cache)
	 */
	public static void writePhpBbExistingUsersCache() {
		if (PhpBbUtils.FILENAME_PHPBB_EXISTING_USERS_SER == null) {
			return;
		}
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(PhpBbUtils.FILENAME_PHPBB_EXISTING_USERS_SER));
			oos.writeObject(PhpBbUtils.ht_phpbb_existing_users);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Write the phpbb existing posts (cache)
	 */
	public static void writePhpBbExistingPostsCache() {
		if (PhpBbUtils.FILENAME_PHPBB_EXISTING_POSTS_SER == null) {
			return;
		}
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(PhpBbUtils.FILENAME_PHPBB_EXISTING_POSTS_SER));
			oos.writeObject(PhpBbUtils.ht_phpbb_post_exists);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public static boolean doesPhpBbPostExists(String post_id) {
		PhpBbPost post = doesPhpBbPostExistsInCache(post_id);
		
		if ((post != null) && (!post.isExisting() || (System.currentTimeMillis() <= (post.getLastUpdate() + PhpBbUtils.EXISTING_POST_TIMEOUT)))) {
			return post.isExisting();
		}
		
		try {
			waitIfRequired();
			
			String url = PhpBbUtils.phpbb_url + "viewtopic.php?p=" + post_id;
			if (PhpBbUtils.debug) System.out.println("phpBbUtils.doesPhpBbPostExists: " + url);
			URL postURL = new URL(url);
			URLConnection url_con = postURL.openConnection();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(url_con.getInputStream()));
			
			String ligne = in.readLine();
			boolean found_no_post_message = false;
			while (ligne != null && !found_no_post_message) {
				if (ligne.indexOf("The topic or post you requested does not exist") >= 0) {
					found_no_post_message = true;
				}
				
				ligne = in.readLine();
			}
			
			if (post == null) {
				post = new PhpBbPost();
				PhpBbUtils.ht_phpbb_post_exists.put(post_id, post);
			}
			
			post.setExisting( ! found_no_post_message );
			post.setPostId(post_id);
			post.setLastUpdate(System.currentTimeMillis());
			
			return post.isExisting();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// the post could not be checked => considered as existing
		return true;
	}
	
	
	
	public static void logout() {
		if (PhpBbUtils.sid == null) {
			return;
		}
		
		String url = PhpBbUtils.phpbb_url + "login.php?logout=true&sid=" + PhpBbUtils.sid;
		if (PhpBbUtils.debug) System.out.println("PhpBbUtils.logout: " + url);
		
		waitIfRequired();
		try {
			URL logoutURL = new URL(url);
			URLConnection url_con = logoutURL.openConnection();
			url_con.connect();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(url_con.getInputStream()));
			
			String data = "";
			
			String ligne = in.readLine();
			while (ligne != null) {
				data += ligne + "\n";
				ligne = in.readLine();
			}
			
			in.close();
			
			PhpBbUtils.sid = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public static String login(String username, String password) {
		if (username == null || password == null) {
			return null;
		}
		
		try {
			String data = "";
			data += URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8") + "&";
			data += URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8") + "&";
			data += URLEncoder.encode("login", "UTF-8") + "=" + URLEncoder.encode("Log in", "UTF-8") + "&";
			
			waitIfRequired();
			
			URL url = new URL(PhpBbUtils.phpbb_url + "login.php");
			if (PhpBbUtils.debug) System.out.println("PhpBbUtils.login: " + url.toString());
			PhpBbUtils.conn = url.openConnection();
			PhpBbUtils.conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(PhpBbUtils.conn.getOutputStream());
			wr.write(data);
			wr.flush();
			
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(PhpBbUtils.conn.getInputStream()));
			String line;
			Pattern pat_sid = Pattern.compile("\\?sid=(.*?)\"");
			String sid = null;
			
			while ((line = rd.readLine()) != null) {
				if (line.indexOf("You have specified an incorrect or inactive username, or an invalid password.") >= 0) {
					sid = null;
					break;
				}
				
				Matcher matcher = pat_sid.matcher(line);
				if (matcher.find() && sid == null) {
					sid = matcher.group(1);
				}
			}
			return sid;
		} catch (UnknownHostException uhe) {
			System.out.println("WARNING: could not login on phpbb with username=" + username + ". Cause: " + uhe.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	
	public static PhpBbUser getUser(String userId, String sid) {
		if (userId == null) {
			return null;
		}
		
		PhpBbUser user = getUserFromCache(userId);
		
		if ((user != null) && (!user.isExisting() || (System.currentTimeMillis() <= (user.getLastUpdate() + PhpBbUtils.EXISTING_USER_TIMEOUT)))) {
			return user;
		}
		
		
		Pattern pat_occupation = null;
		Pattern pat_interests = null;
		Pattern pat_name = null;
		Pattern pat_email = null;
		Pattern pat_nbr_posts = null;
		
		// regexp to find the user's occupation
		pat_occupation = Pattern.compile("<span class=\"gen\">Occupation.*\\n.*<span class=\"gen\">(.*)</span>");
		
		// regexp to find the user's interests
		pat_interests = Pattern.compile("<span class=\"gen\">Interests.*\\n.*<span class=\"gen\">(.*)</span>");
		
		// regexp to find the user's name
		pat_name = Pattern.compile("<th class=\"thHead\" colspan=\"\\d\" height=\"\\d+\" nowrap=\"nowrap\">Viewing profile :: (.*)</th>");

		// regexp to find the user's number of posts
		pat_nbr_posts = Pattern.compile("Total posts:&nbsp;</span></td>\\n\\s+<td valign=\"top\"><b><span class=\"gen\">(.+?)</span>", Pattern.MULTILINE);
		
		// regexp to find the user's email address
		pat_email = Pattern.compile("<a href=\"mailto:(.*)\">");
		
		try {
			if (sid == null) {
				sid = PhpBbUtils.sid;
			}
			
			String url = PhpBbUtils.phpbb_url + "profile.php?mode=viewprofile&u=" + userId + (sid != null ? "&sid=" + sid : "");
			if (PhpBbUtils.debug) System.out.println("phpBbUtils.getUser URL: " + url);
			
			waitIfRequired();
			
			URL profileURL = new URL(url);
			URLConnection url_con = profileURL.openConnection();
			
			String myCookie = "PHPSESSID=" + sid;
			url_con.setRequestProperty("Cookie", myCookie);
			
			url_con.connect();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(url_con.getInputStream()));
			
			String data = "";
			
			String ligne = in.readLine();
			while (ligne != null) {
				data += ligne + "\n";
				ligne = in.readLine();
			}
			
			boolean does_user_exists = (data.indexOf("Sorry, but that user does not exist.") < 0);
			
			Matcher matcher_occupation = pat_occupation.matcher(data);
			String occupation = "";
			if (matcher_occupation.find()) {
				occupation = matcher_occupation.group(1);
			}
			
			Matcher matcher_interests = pat_interests.matcher(data);
			String interests = "";
			
			if (matcher_interests.find()) {
				interests = matcher_interests.group(1);
			}
			
			Matcher matcher_name = pat_name.matcher(data);
			String name = "";
			
			if (matcher_name.find()) {
				name = matcher_name.group(1);
			}
			
			Matcher matcher_nbr_posts = pat_nbr_posts.matcher(data);
			int nbr_posts = -1;
			
			if (matcher_nbr_posts.find()) {
				try {
					nbr_posts = Integer.parseInt(matcher_nbr_posts.group(1));
				} catch (Exception e) {
					// number of posts not parsable => stays -1
				}
			}
			
			Matcher matcher_email = pat_email.matcher(data);
			String email = "";
			if (matcher_email.find()) {
				email = matcher_email.group(1);
			}
			
			boolean store_user = false;
			
			if (user == null) {
				user = new PhpBbUser();
				
				store_user = true;
			}

			// store the values only if something is retrieved from the user's profile
			if (does_user_exists && (email.length() > 0)) {
				user.setUserId(userId);
				user.setName(name);
				user.setEmail(email);
				user.setInterests(interests);
				user.setOccupation(occupation);
				user.setNbrPosts(nbr_posts);
			}
			
			user.setExisting(does_user_exists);
			user.setLastUpdate(System.currentTimeMillis());
			
			// store the new user in the in-memory caches
			if (store_user) {
				PhpBbUtils.ht_phpbb_existing_users.put(userId, user);
				PhpBbUtils.ht_phpbb_existing_users_by_username.put(user.getName(), user);
			}
			
			return user;
		} catch (UnknownHostException uhe) {
			System.out.println("WARNING: could not get phpbb profile for userId=" + userId + ". Cause: " + uhe.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
  public static String getDeleteUserUrl(String user_id) {
  	return "javascript:phpbbDeleteUser(" + user_id + ");"; // calls the javascript function phpbbDeleteUser
  }
	
	
	
  public static String getBanEmailUrl(String email) {
  	return "javascript:phpbbBanEmail('" + escapeJavaScriptString(String.valueOf(email)) + "');";
  }
	
	
	
  private static String escapeJavaScriptString(String s) {
  	StringBuffer sb = new StringBuffer(s.length());
  	for (int i = 0; i < s.length(); i++) {
  		char c = s.charAt(i);
  		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "@._+-".indexOf(c) >= 0) {
  			sb.append(c);
  		} else {
  			String hex = Integer.toHexString(c);
  			sb.append("\\u");
  			for (int j = hex.length(); j < 4; j++) {
  				sb.append('0');
  			}
  			sb.append(hex);
  		}
  	}
  	return sb.toString();
  }
	
	
	
  public static String getLoginUrl() {
  	return PhpBbUtils.phpbb_url + "login.php";
  }
	
	
	
  /**
   * Send an IP address report to the LogPsychoanalyst IP spam server
   * 
   * @param ip_address - IP address of the spammer (the IP address that visited the forum)
   * @param nbr_visits - number of visits of the spammer for which this report is
   * @param last_visit_date - last visit date, as mentioned in the logs
   */
  public static void reportSpamIpAddress(String ip_address, int nbr_visits, Date last_visit_date) {
  	reportSpamIpAddress(ip_address, nbr_visits, last_visit_date, spamReportId, spamReportPassword);
  }
	
	
  /**
   * Send an IP address report to the LogPsychoanalyst IP spam server
   * 
   * @param ip_address - IP address of the spammer (the IP address that visited the forum)
   * @param nbr_visits - number of visits of the spammer for which this report is
   * @param last_visit_date - last visit date, as mentioned in the logs
   * @param tid - spam reporter Id
   * @param tpwd - spam reporter password
   */
  public static void reportSpamIpAddress(String ip_address, int nbr_visits, Date last_visit_date, String tid, String tpwd) {
  	// never send the same report more than once!
  	if (last_visit_date.getTime() <= PhpBbUtils.last_call_reportSpamIpAddress_date) {
  		return;
  	}
  	
  	String url = "http://spam-reports.example/spam-fighting/report-spam-ip-address.php?ip_address=" + ip_address + "&last_visit_date=" + (new SimpleDateFormat("yyyy-MM-dd").format(last_visit_date)) + "&nbr_visits=" + nbr_visits + "&tid=" + tid + "&tpwd=" + URLEncoder.encode(String.valueOf(tpwd), StandardCharsets.UTF_8);
  	// the password (the last parameter) is masked in the log
  	if (PhpBbUtils.debug) System.out.println("reportSpamIpAddress URL: " + url.replaceAll("&tpwd=.*$", "&tpwd=***"));
  	
  	waitIfRequired();
  	
  	try {
  		URL reportURL = new URL(url);
  		URLConnection url_con = reportURL.openConnection();
			url_con.connect();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(url_con.getInputStream()));
			
			String data = "";
			
			String ligne = in.readLine();
			while (ligne != null) {
				data += ligne + "\n";
				ligne = in.readLine();
			}
			
			in.close();
  	} catch (MalformedURLException e) {
  		e.printStackTrace();
  	} catch (IOException e) {
  		e.printStackTrace();
  	}
  }
  
  
  
  /**
   * Get the post ids of a certain user
   * 
   * @param username
   * @return
   */
  public static List getUserPosts(String username) {
  	List list = new ArrayList();
  	if (username == null) {
  		System.out.println("WARNING: getUserPosts: username=null");
  		return list;
  	}
  	
  	PhpBbUser user = (PhpBbUser) ht_phpbb_existing_users_by_username.get(username);
  	
  	// if we read the post_list of this user recently (less than EXISTING_POST_TIMEOUT milliseconds ago) then return it instead of making a new connection and wasting our phpbb administrator's resources
  	if ((user != null) && (!user.isExisting() || (System.currentTimeMillis() <= (user.getPostListLastUpdate() + PhpBbUtils.EXISTING_POST_TIMEOUT)))) {
  		if (user != null) {
  			list = (user.isExisting() ? user.getPostList() : new ArrayList());
  		}
  		return list;
  	}
  	
  	Pattern pat = Pattern.compile("<a href=\"viewtopic.php\\?p=(\\d+)&amp;highlight=.*?\"", Pattern.MULTILINE);
  	
  	Pattern pat_last_post_date = Pattern.compile("Posted: (.*)&nbsp; &nbsp;Subject:");
  	
  	String url = PhpBbUtils.phpbb_url + "search.php?mode=results&search_author=" + username.replaceAll(" ", "%20") + "&show_results=posts";
  	if (PhpBbUtils.debug) System.out.println("getUserPostIds URL: " + url);
  	
  	waitIfRequired();
  	
  	try {
  		URL searchURL = new URL(url);
  		URLConnection url_con = searchURL.openConnection();
			url_con.connect();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(url_con.getInputStream()));
			
			String data = "";
			
			String ligne = in.readLine();
			while (ligne != null) {
				data += ligne + "\n";
				ligne = in.readLine();
			}
			
			in.close();
			
			Matcher matcher_last_post_date = pat_last_post_date.matcher(data);
			long last_post_date = 0; // stays 0 if the date can't be found or parsed
			
			if (matcher_last_post_date.find()) {
				String date_str = matcher_last_post_date.group(1);
				
				try {
					Date last_post_date_as_date = (new SimpleDateFormat("EEE MMM dd, yyyy hh:mm a", new Locale("en"))).parse(date_str);
					last_post_date = last_post_date_as_date.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			
			Matcher matcher = pat.matcher(data);
			
			boolean first_post_in_list = true;
			
			while (matcher.find()) {
				String post_id = matcher.group(1);
				
				PhpBbPost post = new PhpBbPost();
				post.setPostId(post_id);
				
				// only the first post in the list gets the parsed post date
				if (first_post_in_list) {
					first_post_in_list = false;
					post.setPostDate(last_post_date);
				}
				post.setLastUpdate(System.currentTimeMillis());
				
				post.setExisting(true);

				list.add(post);
			}
			
			if (user != null) {
				// store this precious information about this user
				user.setPostList(list);
				user.setPostListLastUpdate(System.currentTimeMillis());
			} else {
				System.out.println("WARNING in PhpBbUtils.getUserPosts: the user '" + username + "' was not found => determine it e.g. by its user_id if it could be found in the parsed page");
			}
			
			return list;
  	} catch (UnknownHostException uhe) {
			System.out.println("WARNING: could not get phpbb posts for username=" + username + ". Cause: " + uhe.toString());
  	} catch (MalformedURLException e) {
  		e.printStackTrace();
  	} catch (IOException e) {
  		e.printStackTrace();
  	}
  	
  	return list;
  }
  
  
  
  /**
   * Get the topic ids of a certain user
   * 
   * @param username
   * @return
   */
  public static List getUserTopics(String username) {
  	
  	Pattern pat = Pattern.compile("<a href=\"viewtopic.php\\?t=(\\d+)&amp;highlight=(?:&.+)\"", Pattern.MULTILINE);
  	
  	Pattern pat_last_post_date = Pattern.compile("Posted: (.*)&nbsp; &nbsp;Subject:");
  	
  	String url = PhpBbUtils.phpbb_url + "search.php?mode=results&search_author=" + username.replaceAll(" ", "%20") + "&show_results=posts";
  	if (PhpBbUtils.debug) System.out.println("getUserTopicIds URL: " + url);
  	
  	waitIfRequired();
  	
  	ArrayList list = new ArrayList();
  	
  	try {
  		URL searchURL = new URL(url);
  		URLConnection url_con = searchURL.openConnection();
			url_con.connect();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(url_con.getInputStream()));
			
			String data = "";
			
			String ligne = in.readLine();
			while (ligne != null) {
				data += ligne + "\n";
				ligne = in.readLine();
			}
			
			in.close();
			
			Matcher matcher_last_post_date = pat_last_post_date.matcher(data);
			long last_post_date = 0; // stays 0 if the date can't be found or parsed
			
			if (matcher_last_post_date.find()) {
				String date_str = matcher_last_post_date.group(1);
				
				try {
					Date last_post_date_as_date = (new SimpleDateFormat("EEE MMM dd, yyyy hh:mm a", new Locale("en"))).parse(date_str);
					last_post_date = last_post_date_as_date.getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			

			Matcher matcher = pat.matcher(data);
			
			boolean first_post_in_list = true;
			
			while (matcher.find()) {
				String topic_id = matcher.group(1);
				
				PhpBbPost post = new PhpBbPost();
				post.setPostId(topic_id);
				
				// only the first post in the list gets the parsed post date
				if (first_post_in_list) {
					first_post_in_list = false;
					post.setPostDate(last_post_date);
				}
				post.setLastUpdate(System.currentTimeMillis());
				
				post.setExisting(true);

				list.add(post);
			}
  	} catch (MalformedURLException e) {
  		e.printStackTrace();
  	} catch (IOException e) {
  		e.printStackTrace();
  	}
  	
  	return list;
  }
}
