/*
 * Builds the phpBB forum section of the report from the data gathered by the PhpBbLpaDetector
 * visit plugin, and returns it as an HTML summary. getReport first finds that detector among the
 * registered visit plugins. It then lists the hosts of deleted posts, counts the email domains of
 * users that no longer exist, and builds a table of still-existing users taken from the detector's
 * visit patterns, each flagged against the FSpamlist, StopSpambots and SpamSuicide lists. Each
 * table is written in full to its own HTML file in the report directory, along with a graphic of
 * deleted users and posts and the PhpBbUtils cache files. The returned summary holds only the
 * first ten rows of each table and links to those files by name.
 */
package ch.galvovel.logpsychoanalyst.plugins.report;

import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.IntegerCounter;
import ch.galvovel.logpsychoanalyst.StatisticElementArrayGetter;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.plugins.PluginConfigurator;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.plugins.visit.FSpamlistEmail;
import ch.galvovel.logpsychoanalyst.plugins.visit.FSpamlistUtils;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbLpaDetector;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbPost;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbPosterDetectorElement;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbStatisticElement;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbUser;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbUtils;
import ch.galvovel.logpsychoanalyst.plugins.visit.SpamSuicideUtils;
import ch.galvovel.logpsychoanalyst.plugins.visit.StopSpambotsUtils;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsHTMLReportBuilder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This plugin builds the PhpBB forum reports (deleted users and posts,
 * hosts of deleted posts, email domains and activated users).
 */
public class PhpBbLpaReport implements ReportPlugin {

	/**
	 * Set to the builder passed to the latest getReport call; inside getReport the parameter of
	 * the same name shadows it, so that method reads the parameter.
	 */
	HTTPStatisticsHTMLReportBuilder report_builder = null;

	/**
	 * registers itself to the plugin mechanism.
	 */
	static {
		// Runs once when the class is loaded, so a single instance is registered.
		PluginManager.registerReportPlugin(new PhpBbLpaReport());
	}

	/** Get the full HTML report */
	public String getReport(HTTPStatisticsHTMLReportBuilder report_builder,
			String visitor_type) {
		// Visitors of type "non-human" get no phpBB section; every other visitor type gets the
		// full report.
		if (visitor_type.equals("non-human")) {
			return "";
		}

		this.report_builder = report_builder;

		// Check if the PhpBbLpaDetector plugin class was used
		PhpBbLpaDetector cn_tracker = null;
		// Only the first PhpBbLpaDetector among the visit plugins is used.
		Enumeration e = PluginManager.getVisitPlugins().elements();
		while (e.hasMoreElements()) {
			Object plugin = e.nextElement();
			if (plugin instanceof PhpBbLpaDetector) {
				cn_tracker = (PhpBbLpaDetector) plugin;
				break;
			}
		}

		// The detector reads the forum settings when the first visit ends: until then there is
		// no forum URL and nothing to report.
		if (cn_tracker == null || !cn_tracker.used || PhpBbUtils.phpbb_url == null) {
			return "";
		}

		String result = "";

		DailyActivityStorage das = cn_tracker.getDailyActivityStorage();

		String figure_title = "Deleted users and posts";
		String figure_xlabel = "Time";
		String figure_ylabel = "";
		String filename_deleted_users_img = "pbpbb_deleted_users.png";
		boolean normalized = false;
		int figure_width = 450;
		int figure_height = 150;

		// Write to the report
		StatisticElementArrayGetter[] getters = {
				PhpBbStatisticElement.getter_deleted_posts,
				PhpBbStatisticElement.getter_deleted_users };

		// Deleted posts and users
		List col = cn_tracker.getIntegerCounters();

		// Sort by date
		Collections.sort(col, new Comparator() {
			// Orders the host counters newest last visit first, comparing whole seconds. For
			// example, e1 at 2000 ms and e2 at 5000 ms give 5 - 2 = 3, which places e1 after e2.
			// Objects of different classes compare as equal.
			public int compare(Object o1, Object o2) {
				if (!o1.getClass().equals(o2.getClass())) {
					return 0;
				}
				IntegerCounter c1 = (IntegerCounter) o1;
				PhpBbPosterDetectorElement e1 = (PhpBbPosterDetectorElement) c1.object;

				IntegerCounter c2 = (IntegerCounter) o2;
				PhpBbPosterDetectorElement e2 = (PhpBbPosterDetectorElement) c2.object;

				return (int) ((e2.getLastVisitDate() / 1000) - (e1
						.getLastVisitDate() / 1000));
			}
		});

		// The header row is shared by the full host table and the ten-row summary table, which are
		// built side by side in the loop below.
		String table_main = "<table class=sortable id=phpbb_ip_address_deleted_post_list>";

		table_main += "<tr>";

		// Host
		table_main += "<th>Host</th>";

		// UserAgent
		table_main += "<th>UserAgent</th>";

		// Date
		table_main += "<th>Last visit date</th>";

		// Number of posts
		table_main += "<th>Number of posts</th>";

		table_main += "</tr>";

		String filename_full_report_ip = "phpbb_ip_deleted_posts.html";
		String filename_ip_deleted_posts = "phpbb_ip_deleted_posts_list.html";
		int max_nbr_ip_address_summary = 10;

		String short_ip_table = "<p><b>Hosts for last "
				+ max_nbr_ip_address_summary
				+ " deleted posts</b>" + " &nbsp; &nbsp; &nbsp; <a href="
				+ filename_full_report_ip
				+ "><img src=images/details.png border=0> Details</a><br>"
				+ table_main;

		String table = "<p>Hosts for last deleted posts<br>" + table_main;

		String ip_list = "";
		int num_ip = 0;
		int nbr_posts_total = 0;
		int nbr_posts_total_summary = 0;
		String ip_list_separator = ", ";

		// Each counter pairs a PhpBbPosterDetectorElement (host, user agent, last visit) with its
		// number of deleted posts in count2.i.
		for (Iterator iter = col.iterator(); iter.hasNext();) {
			IntegerCounter count2 = (IntegerCounter) iter.next();
			{

				PhpBbPosterDetectorElement el = (PhpBbPosterDetectorElement) count2.object;

				String row = "";

				// The whitelist is looked up by host name, so a host is skipped only if its name
				// is a key of PhpBbUtils.ipWhiteList.
				boolean is_in_whitelist = (PhpBbUtils.ipWhiteList
						.get(el.getHost().getHostName()) != null);
				// whitelisted hosts are left out of the tables and of every count
				if (is_in_whitelist) continue;

				if (!is_in_whitelist) {
					// Host
					row = "<tr>"

							// Add link to whois information
							+ "<td><a href=\"http://www.whois.sc/"
							+ el.getHost().getHostName() + "\">"
							+ el.getHost().getHostName() + "</a></td>"

							// UserAgent
							+ "<td>" + escapeHtml(String.valueOf(el.getUserAgent())) + "</td>"

							// Date
							+ "<td>"
							+ LogFormat.df.format(new Date(el.getLastVisitDate()))
							+ "</td>"

							// Number of posts
							+ "<td>" + count2.i + "</td>"

							+ "</tr>\n";
					nbr_posts_total += count2.i;

					table += row;

					// IP addresses list
					ip_list += (el.getHost().getHostName() + ip_list_separator);

					// Every host that is not whitelisted is passed on to PhpBbUtils with its post
					// count and last visit date, in the same pass that builds the table.
					PhpBbUtils.reportSpamIpAddress(el.getHost().getHostName(),
							count2.i, new Date(el.getLastVisitDate()));
				}

				// IP summary table
				if (num_ip < max_nbr_ip_address_summary) {
					// Host UserAgent LastVisitDate Posts
					short_ip_table += row;
					// Because the list is sorted newest first, the summary holds the ten most
					// recent hosts, and this sum is later used to work out the "Other" post count.
					nbr_posts_total_summary += count2.i;
				}
				// Whitelisted hosts have already left this iteration through continue, so num_ip
				// counts only hosts that were listed.
				num_ip++;
			}
		}

		// Remove the final ,
		if (ip_list.length() > 0) {
			// Drops the trailing separator; for example "h1, h2, " becomes "h1, h2". An empty list
			// is left as it is.
			ip_list = ip_list.substring(0, ip_list.length()
					- ip_list_separator.length());
		}
		table += "</table>" + "<br>Total: " + num_ip + " hosts, "
				+ nbr_posts_total + " deleted posts" + "</p>";

		// The "Other" figures are the totals minus the summary part. For example, 13 hosts and 40
		// posts, of which 30 posts are in the first ten rows, give "Other: 3 hosts, 10 deleted
		// posts".
		short_ip_table += "</table>"
				+ "<br>Other: "
				+ Math.max(num_ip - max_nbr_ip_address_summary,
						0) + " hosts, " + (nbr_posts_total - nbr_posts_total_summary)
				+ " deleted posts" + "<br>Total: " + num_ip + " hosts, "
				+ nbr_posts_total + " deleted posts" + "</p>";

		// Write report file
		try {

			// Writes the full host page that the summary's Details link points to. An IOException
			// is only printed, and the rest of the report is still built.
			PrintWriter out_report = new PrintWriter(new FileWriter(
					report_builder.report_directory + filename_full_report_ip));
			out_report.println(report_builder.getReportHeader());

			// Add folding script
			out_report
					.println("<script type=\"text/javascript\" src=\"folding.js\"></script>");
			out_report.println("<table class=\"reporttable\" width=100%>");

			// Add help link
			out_report
					.println("<tr><td class=\"tabletitle\">&nbsp;Hosts</td>"
							+ "<td align=right><a href=help/plugin_phpbb_lpa.html><img border=0 src=images/help.png></a> </td></tr>");
			out_report.println("<tr><td colspan=3>");
			out_report.println(table);
			// The same comma-separated host list is passed to the phpbbBanIp script call and also
			// shown as plain text.
			out_report
					.println("<p>You could add the following list to the PhpBB ban list: "
							+ "<a href=\"javascript:phpbbBanIp('"
							+ ip_list
							+ "');\" title=\"Ban IP addresses\">Ban IP list</a><br>"
							+ "<span style='font-size:8pt'>"
							+ ip_list
							+ "</span>.<br>");

			out_report
					.println("You can also add the following XML tag to your config.xml file: <br>"
							+ "<span style='font-size:8pt'>"
							+ "&lt;HostUserAgentList ip=\""
							+ ip_list
							+ "\"  name=\"phpBB hosts with deleted users\" familyID=\"spammers\"/&gt;"
							+ "</span>");

			out_report.println("</table>");
			out_report.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Write the XML file with all ip addresses
		try {

			// This file holds only a textarea containing the HostUserAgentList tag. The angle
			// brackets are written as &lt; and &gt; so the browser shows the tag as text.
			PrintWriter out_report = new PrintWriter(new FileWriter(
					report_builder.report_directory + filename_ip_deleted_posts));

			out_report.println("" + "<textarea cols=200 rows=50>"
					+ "&lt;HostUserAgentList ip=\"" + ip_list + "\"  name=\""
					+ "phpBB hosts with deleted users" + "\" familyID=\""
					+ "spammers" + "\"" + "/&gt;" + "</textarea>");
			out_report.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Extract users with email domain
		Hashtable ht_email_domain = new Hashtable();

		// Email domains are counted over every user known to PhpBbUtils, but only users whose
		// isExisting() is false are included.
		for (Iterator iter1 = PhpBbUtils.getUsers().iterator(); iter1.hasNext();) {
			PhpBbUser user = (PhpBbUser) iter1.next();

			// The greedy regex keeps the text after the last @ when at least one character comes
			// before it; for example "x@y@z" gives "z". A string with no @ does not match and
			// stays unchanged.
			String email_domain = user.getEmail().replaceAll("^.+@([^@]+)$",
					"$1");

			// Only count users that no longer exist
			if (!user.isExisting()) {

				// Check if the user has a valid email domain
				if (email_domain.length() > 0 && !email_domain.equals("?")) {

					IntegerCounter c = (IntegerCounter) ht_email_domain
							.get(email_domain);
					// The first user seen with a domain creates that domain's counter, keyed by
					// the domain string; each further user with the same domain increments it.
					if (c == null) {
						c = new IntegerCounter(email_domain);
						ht_email_domain.put(email_domain, c);
					}
					c.inc();
				}
			}
		}

		ArrayList email_domains = new ArrayList(ht_email_domain.values());
		// The order comes from IntegerCounter's own natural ordering, since no comparator is
		// given.
		Collections.sort(email_domains);

		StringBuffer table_email_domains = new StringBuffer();

		table_email_domains
				.append("<table class=\"sortable\" id=\"phpbb_deleted_user_email_domains\"><tr>");
		// E-Mail
		table_email_domains.append("<th>Email domain</th>");
		table_email_domains.append("<th>Number of deleted users</th>");
		table_email_domains.append("</tr>");

		// The full table starts as a copy of the header, so the short table and the full table
		// receive rows independently after this point.
		StringBuffer table_email_domains_full = new StringBuffer(
				table_email_domains);

		int nbr_email_domains_summary = 10;
		int num_email_domains_summary = 0;
		for (Iterator iter2 = email_domains.iterator(); iter2.hasNext();) {
			IntegerCounter c = (IntegerCounter) iter2.next();

			Object email_domain = c.object;

			// The domain is HTML-escaped where it appears in the link and the text, and
			// JavaScript-escaped inside the phpbbBanEmail call, where it is prefixed with "*@" to
			// ban the whole domain.
			String row = "<tr><td><a href=\"http://www.google.com/search?q="
					+ escapeHtml(String.valueOf(email_domain))
					+ "\" title=\"Google the domain\" target=\"_blank\">"
					+ escapeHtml(String.valueOf(email_domain))
					+ "</a> &nbsp; <a href=\"javascript:phpbbBanEmail('*@"
					+ escapeJs(String.valueOf(email_domain))
					+ "');\" title=\"Ban the user domain\">BD</a></td>" + "<td>"
					+ c.i + "</td>" + "</tr>";

			// Only the first ten domains in sorted order go into the summary table; the full table
			// gets every row.
			if (num_email_domains_summary < nbr_email_domains_summary) {
				table_email_domains.append(row);
			}
			table_email_domains_full.append(row);
			num_email_domains_summary++;
		}

		table_email_domains.append("</table>");
		table_email_domains_full.append("</table>");

		// Write the e-mail domain table
		String filename_email_domains_full_report = "phpbb_email_domains.html";

		// Write report file
		try {
			// Writes the full email domain page linked from the summary. As with the other files,
			// an IOException is only printed.
			PrintWriter out_report4 = new PrintWriter(new FileWriter(
					report_builder.report_directory
							+ filename_email_domains_full_report));
			out_report4.println(report_builder.getReportHeader());

			// Add folding script
			out_report4
					.println("<script type=\"text/javascript\" src=\"folding.js\"></script>");
			out_report4.println("<table class=\"reporttable\" width=100%>");

			// Add help link
			out_report4
					.println("<tr><td class=\"tabletitle\">&nbsp;Email domains with deleted users</td>"
							+ "<td align=right><a href=help/plugin_phpbb_lpa.html><img border=0 src=images/help.png></a> </td></tr>");
			out_report4.println("<tr><td colspan=3>");
			out_report4.println(table_email_domains_full);
			out_report4.println("</table>");
			out_report4.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Create the users to delete table
		String users_to_delete_table_header = "<p>"
				+ "<script src=phpbblibjs.js></script>"
				+ "<script>setPhpbbBaseUrl(\""
				+ PhpBbUtils.phpbb_url
				+ "\"); setPhpbbSid(\""
				+ ((PhpBbUtils.sid != null) ? PhpBbUtils.sid : "")
				+ "\");</script>"
				+ "<br>PhpBb valid admin sid <input id=el_admin_sid_id value='"
				+ ((PhpBbUtils.sid != null) ? PhpBbUtils.sid : "")
				+ "' onchange=\"setPhpbbSid(this.value);\" size=40> "
				+ "<a href=\""
				+ PhpBbUtils.getLoginUrl()
				+ "\" target=_blank>Login to PhpBB</a> "
				+ "<small>Note: after logged in, copy the SID from the request parameters "
				+ "to the input field on the left. Afterwards, you will be able "
				+ "to manage the users/posts.</small>" + "<br><br>";

		String users_to_delete_table_main = "<table class=\"sortable\" id=\"phpbb_deleted_user_table\">";

		users_to_delete_table_main += "<tr>";
		users_to_delete_table_main += "<th>Name</th>";
		users_to_delete_table_main += "<th>Email</th>";
		users_to_delete_table_main += "<th>Occupation</th>";
		users_to_delete_table_main += "<th>Interests</th>";
		users_to_delete_table_main += "<th>Posts</th>";
		users_to_delete_table_main += "<th>Last post date</th>";
		users_to_delete_table_main += "<th>Spammer probability</th>";

		// The row will be inserted afterwards
		users_to_delete_table_main += "</tr>";

		// Holds a PhpBbUserRow for each listed user, so rows can be sorted by post date and spam
		// probability before the HTML is assembled.
		Vector users_rows = new Vector();

		// Date format for post date
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm");

		// Put each user in a new table row and add an email delete
		// button
		HashMap already_used_user_ids = new HashMap();
		// Sums the posts of the listed users only, for the totals line.
		int nbr_existing_posts = 0;

		// The three spam-list helpers are initialised from the host's config directory before the
		// loop below queries them. The FSpamlist cache is written back once the loop is done.
		FSpamlistUtils.init(new Vector(), report_builder.host
				.getConfigDirectory());

		StopSpambotsUtils.init(new Vector(), report_builder.host
				.getConfigDirectory());

		SpamSuicideUtils.init(new Vector(), report_builder.host
				.getConfigDirectory());

		String user_id;
		// Patterns with zero users are skipped, which also keeps the division below away from
		// zero. The probability is integer percent; for example, 3 deleted users out of 12 gives 3
		// * 100 / 12 = 25.
		for (int i = 0; i < cn_tracker.visit_patterns.length; i++) {
			if (cn_tracker.visit_patterns[i].getNbrUsers() > 0) {
				// Compute the spammer probability by dividing the number
				// of deleted users by the total number of users
				int spammer_probability = cn_tracker.visit_patterns[i]
						.getNbrDeletedUsers()
						* 100 / cn_tracker.visit_patterns[i].getNbrUsers();

				// Display the user details
				for (Iterator iter3 = cn_tracker.visit_patterns[i]
						.getExistingUsers().iterator(); iter3.hasNext();) {
					user_id = (String) iter3.next();
					// A user unknown to PhpBbUtils is replaced by a new PhpBbUser, so the calls
					// that follow are made on an object and not on null.
					PhpBbUser user = PhpBbUtils.getUser(user_id, null);
					if (user == null) {
						user = new PhpBbUser();
					}

					// A user id that appears under several patterns is listed once, with the
					// spammer probability of the first pattern that reaches it.
					if (user.isExisting()
							&& already_used_user_ids.get(user_id) == null) {

						already_used_user_ids.put(user_id, user_id);

						List post_list = PhpBbUtils.getUserPosts(user.getName());

						long last_post_date = 0;
						if (post_list.size() > 0) {
							// The last post date is read from the first entry of the post list. It
							// stays 0 when there are no posts, and the date cell then shows "-".
							last_post_date = ((PhpBbPost) post_list.get(0))
									.getPostDate();
						}

						// Display information from the FSpamlist
						FSpamlistEmail fsl_email = FSpamlistUtils
								.getEmail(user.getEmail());
						String fsl_rate = "";
						if (fsl_email != null && fsl_email.getRate() > 0) {
							fsl_rate = ", <a href=http://www.fspamlist.com/view.php?s="
									+ fsl_email.getId()
									+ " title='Listed on fspamlist.com'><img src='images/warning.gif' border=0>FSL:<img border=0 src=images/fsl_"
									+ fsl_email.getRate() + ".png></a>";
						}

						// Display information from the StopSpambots.net
						boolean stopSpambots_listed = StopSpambotsUtils
								.isEmailListed(user.getEmail());
						String listed_on_stopspambots_str = "";
						if (stopSpambots_listed) {

							listed_on_stopspambots_str = ", "
									+ "<a href=http://www.stopspambots.net/ title='Listed on StopSpambots.net'><img src='images/warning.gif' border=0>"
									+ "SSB</a>";
						}

						// Display information from the SpamSuicide
						boolean spamsuicide_listed = SpamSuicideUtils
								.isEmailListed(user.getEmail());
						String listed_on_spamsuicide_str = "";
						if (spamsuicide_listed) {

							listed_on_spamsuicide_str = ", "
									+ "<a href=http://spamsuicide.com/ title='Listed on SpamSuicide.com'><img src='images/warning.gif' border=0>"
									+ "SS</a>";
						}

						// The cells are name with profile and delete links, email with search and
						// ban links, occupation, interests, posts with show and delete links, last
						// post date, and spammer probability. The pattern class name loses
						// "PhpBbVisitPattern" and gets " -> " at each lower-to-upper case
						// boundary; for example "PhpBbVisitPatternRegisterPost" becomes "Register
						// -> Post".
						String html_row = "<tr>";

						// User name (+ link to user profile and
						// delete
						// button)
						html_row += "<td><a href=\""
								+ PhpBbUtils.phpbb_url
								+ "profile.php?mode=viewprofile&u=" + user_id + "\">"
								+ escapeHtml(user.getName()) + "</a> "
								+ "<a href=\"" + PhpBbUtils.getDeleteUserUrl(user_id)
								+ "\" title=\"Delete the user\"><img src=\"images/delete.png\" border=0></a>"
								+ "</td>";

						// Email + delete button
						String email_domain = user.getEmail().replaceAll(
								"^.+@([^@]+)$",
								"$1");
						// The email text is HTML-escaped, while the two ban calls receive
						// JavaScript-escaped values: the full email for BE and a "*@domain"
						// pattern for BD.
						html_row += "<td>" +
				// add the user email + link to google search
								escapeHtml(user.getEmail())
								+ " "
								+ "<a href=\"http://www.google.com/search?q="
								+ escapeHtml(email_domain)
								+ "\" title=\"Google the domain\" target=\"_blank\">GG</a>"

								+ " "
								+ "<a href=\"javascript:phpbbBanEmail('"
								+ escapeJs(user.getEmail())
								+ "')\" title=\"Ban the user email\">BE</a>"

								+ " "
								// add the user email domain
								+ "<a href=\"javascript:phpbbBanEmail('"
								+ escapeJs(user.getEmail().replaceAll("^.+@([^@]+)$", "*@$1"))
								+ "');\" title=\"Ban the user domain\">BD</a>"

								+ "</td>";

						// Occupation and interests
						html_row += "<td>" + escapeHtml(user.getOccupation()) + "</td>";
						html_row += "<td>" + escapeHtml(user.getInterests()) + "</td>";

						// Posts
						html_row += "<td>"
								+ user.getNbrPosts()
								+ ((user.getNbrPosts() > 0) ? // Display the
																// "show
								// posts
								// for this
								// user"
								" <a href=\"javascript:phpbbUserPosts('"
										+ escapeJs(user.getName())
										+ "');\" title=\"Display the user posts\"><img src=\"images/details.png\" border=0></a>"
										: "")
								+ ((user.getNbrPosts() > 0) ? // Display "delete
																// all
								// posts for
								// this
										// user
										// button"
										" <a href=\"javascript:phpbbDeletePostList("
										+ post_list.toString()
										+ ")\" title=\"Delete all posts\"><img src=\"images/delete.png\" border=0></a>"
										: "") + "</td>";

						// Post date
						html_row += "<td>"
								+ ((post_list.size() > 0) ? sdf2
										.format(new Date(last_post_date)) : "-")
								+ "</td>";

						// Spammer probability
						html_row += "<td>"
								+ spammer_probability
								+ "% ("
								+ cn_tracker.visit_patterns[i].getClass()
										.getSimpleName().replace(
												"PhpBbVisitPattern", "").replaceAll(
												"([a-z])([A-Z])", "$1 -> $2")
								+ ")" + fsl_rate + listed_on_stopspambots_str
								+ listed_on_spamsuicide_str + "</td>";

						html_row += "</tr>";

						// The row keeps the finished HTML together with the values the comparator
						// below sorts on.
						PhpBbUserRow row = new PhpBbUserRow();
						row.setHtmlRowInnerHtml(html_row);
						row.setLastPostDate(last_post_date);
						row.setSpamProbability(spammer_probability);
						row.setNbrPosts(user.getNbrPosts());

						users_rows.add(row);

						// Adds to the total only after the duplicate check above, so a user listed
						// under several patterns is counted once.
						nbr_existing_posts += user.getNbrPosts();
					}
				}
			}
		}

		//	 Write the FSL cache to the cache file
		FSpamlistUtils.writeEmailCache();

		// Sort the users&posts order
		Collections.sort(users_rows, new Comparator() {
			// Newest last post first, compared in whole seconds, with ties broken by higher
			// spammer probability first. For example, equal dates with probabilities 25 and 80 put
			// the 80 row first. Users without posts have date 0 and sink to the end.
			public int compare(Object o1, Object o2) {
				if (!o1.getClass().equals(o2.getClass())) {
					return 0;
				}
				PhpBbUserRow u1 = (PhpBbUserRow) o1;
				PhpBbUserRow u2 = (PhpBbUserRow) o2;

				int last_post_cmp = (int) ((u2.getLastPostDate() / 1000) - (u1
						.getLastPostDate() / 1000));
				return (last_post_cmp != 0) ? last_post_cmp : u2
						.getSpamProbability()
						- u1.getSpamProbability();
			}
		});

		String filename_full_registered_users = "phpbb_registered_users.html";
		// The short table starts from the same header string; because strings are immutable, later
		// appends to either one do not affect the other.
		String users_to_delete_table_main_short = users_to_delete_table_main;
		int num_user = 0;
		int max_nbr_registered_users_summary = 10;
		int nbr_existing_posts_summary = 0;
		for (Enumeration e3 = users_rows.elements(); e3.hasMoreElements();) {
			PhpBbUserRow u = (PhpBbUserRow) e3.nextElement();

			// Full table
			users_to_delete_table_main += (u.getHtmlRowInnerHtml() + "\n");

			// Only the first ten sorted rows go into the short table, and their posts are summed
			// to work out the "Other" count.
			if (num_user < max_nbr_registered_users_summary) {
				// Table for short report
				users_to_delete_table_main_short += (u.getHtmlRowInnerHtml() + "\n");

				nbr_existing_posts_summary += u.getNbrPosts();
			}
			num_user++;
		}

		users_to_delete_table_main += "</table>";
		users_to_delete_table_main_short += "</table>";

		// The full page lists every sorted row, and its totals cover all users in users_rows.
		String users_to_delete_table = users_to_delete_table_header
				+ users_to_delete_table_main + "<br>Total: " + users_rows.size()
				+ " users, " + nbr_existing_posts + " posts</p>";

		// For example, 14 users with 50 posts, of which 35 posts are in the first ten rows, give
		// "Other: 4 users, 15 posts".
		String users_to_delete_table_short = users_to_delete_table_header
				+ "Activated users (last " + max_nbr_registered_users_summary
				+ " posting users): &nbsp; &nbsp; &nbsp;     "
				+ "<a href=\""
				+ filename_full_registered_users
				+ "\"><img src=images/details.png border=0> Details</a><br>"
				+ users_to_delete_table_main_short + "<br>"
				+ "Other: "
				+ Math.max(users_rows.size() - max_nbr_registered_users_summary, 0)
				+ " users, " + (nbr_existing_posts - nbr_existing_posts_summary)
				+ " posts" + "<br>Total: " + users_rows.size() + " users, "
				+ nbr_existing_posts + " posts" + "</p>" + "<p>"
				+ "Note: some information may be outdated "
				+ "because if the cache use.</p>";

		// Write report file
		try {
			// Writes the full activated-users page linked from the summary. An IOException is only
			// printed.
			PrintWriter out_report4 = new PrintWriter(new FileWriter(
					report_builder.report_directory
							+ filename_full_registered_users));
			out_report4.println(report_builder.getReportHeader());

			// Add folding script
			out_report4
					.println("<script type=\"text/javascript\" src=\"folding.js\"></script>");
			out_report4.println("<table class=\"reporttable\" width=100%>");

			// Add help link
			out_report4
					.println("<tr><td class=\"tabletitle\">&nbsp;Activated users</td>"
							+ "<td align=right><a href=help/plugin_phpbb_lpa.html><img border=0 src=images/help.png></a> </td></tr>");
			out_report4.println("<tr><td colspan=3>");
			out_report4.println(users_to_delete_table);
			out_report4.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		//	 Make the report graphic
		report_builder.writeGraphic(report_builder.timestamps_days, das,
				report_builder.report_directory + filename_deleted_users_img,
				normalized, getters, figure_title, figure_xlabel, figure_ylabel,
				figure_width, figure_height, 7);

		// Write cache files
		PhpBbUtils.writePhpBbExistingUsersCache();
		// These cache writes run after every table has been built from PhpBbUtils data in this
		// call.
		PhpBbUtils.writePhpBbExistingPostsCache();
		PhpBbUtils.writePhpBbUtilsParams();

		// Compose the summary in HTML
		result += "<p>"
				+ "<table class=\"reporttable\"><tr><td class=\"tabletitle\">&nbsp;PhpBB Forum statistics</td>"
				+ "<td align=right><a href=help/plugin_phpbb_lpa.html><img border=0 src=images/help.png></a></td></tr><tr>" + "<td colspan=2>"
				+ "<img src=\"" + filename_deleted_users_img + "\">"
				+ users_to_delete_table_short + "<br>"

				+ "<table><tr>" + "<td>" + short_ip_table

				+ "<p>"
				+ "You could add the following list to the PhpBB ban list: "
				+ "<a href=\"javascript:phpbbBanIp('"
				+ ip_list
				+ "');\" title=\"Ban IP addresses\">Ban IP list</a><br><br>"
				+ "You can also include the following XML file to your config.xml file: "
				+ "<a href=\"" + filename_ip_deleted_posts + "\">"
				+ filename_ip_deleted_posts + "</a>" + "</p>" + "</td>"
				+ "<td width=30>&nbsp;</td>" + "<td valign=top>" +

				"<p><b>Email domains with deleted users" + "</b>"
				+ " &nbsp; &nbsp; &nbsp; " + "<a href='"
				+ filename_email_domains_full_report + "'>"
				+ "<img src=images/details.png border=0>" + "Details</a><br>"
				+ table_email_domains + "</td>" + "</tr></table>" + "</td>"
				+ "</tr></table></p>";

		// The summary points to the image and detail pages by bare file name, so it must be placed
		// in the same report directory they were written to.
		return result;
	}

	public String toString() {
		return getClass().getSimpleName()
				+ " (build PhpBb-LPA reports)";
	}

	/**
	 * No specific configurator
	 * 
	 * @return null
	 */
	public PluginConfigurator getConfigPanel(Host h) {
		// Returning null means this plugin has no configuration panel for any host.
		return null;
	}

	/** Escapes HTML special characters of free text shown in the report */
	private static String escapeHtml(String s) {
		// A null value is passed through, and string concatenation in the caller then prints
		// "null".
		if (s == null) {
			return null;
		}
		// The ampersand is replaced first; otherwise the entities produced by the later
		// replacements would be escaped again, for example "<" becoming "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/** Escapes a value placed in a quoted JavaScript string of a javascript: link */
	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || ".@-_*".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				// Four hex digits cover the whole 16-bit range of a Java char, so every character
				// maps to exactly one escape.
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
