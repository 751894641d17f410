// Links of the phpBB report (PhpBbLpaReport): each function opens, in a new window, the
// phpBB 2 forum page for the action; the forum asks the administrator to confirm there.
// The report calls setPhpbbBaseUrl(forum URL ending with "/") and setPhpbbSid(admin session id).
var phpbb_base_url = "";
var phpbb_sid = "";

function setPhpbbBaseUrl(url) {
  phpbb_base_url = url;
}

function setPhpbbSid(sid) {
  phpbb_sid = sid;
}

function phpbbOpen(page, params) {
  window.open(phpbb_base_url + page + "?" + params + (phpbb_sid ? "&sid=" + encodeURIComponent(phpbb_sid) : ""));
}

// ip_list: "ip1, ip2, ..."
function phpbbBanIp(ip_list) {
  phpbbOpen("admin/admin_user_ban.php", "mode=ban&ban_ip=" + encodeURIComponent(ip_list));
}

// email: an address or "*@domain"
function phpbbBanEmail(email) {
  phpbbOpen("admin/admin_user_ban.php", "mode=ban&ban_email=" + encodeURIComponent(email));
}

function phpbbUserPosts(username) {
  phpbbOpen("search.php", "search_author=" + encodeURIComponent(username) + "&show_results=posts");
}

// post_ids: an array of post ids; one deletion page per post
function phpbbDeletePostList(post_ids) {
  for (var i = 0; i < post_ids.length; i++) {
    phpbbOpen("posting.php", "mode=delete&p=" + post_ids[i]);
  }
}

function phpbbDeleteUser(user_id) {
  phpbbOpen("admin/admin_users.php", "mode=edit&u=" + user_id);
}
