#!/usr/bin/env python3
"""Stand-in web server for the outside web servers the program talks to (loopback only).

It stands for:
  * a phpBB 2 forum (the PhpBbLpaDetector plugin's forumUrl points at it), under the
    seed's base path (default /forum/): login.php (POST login, GET ?logout=true&sid=),
    index.php, viewtopic.php?p=N / ?t=N, profile.php?mode=viewprofile&u=N,
    search.php?mode=results&search_author=NAME&show_results=posts, and the administrator's
    admin/admin_users.php?mode=edit&u=N (POST deleteuser=1 deletes the user);
  * the web services the code reaches at fixed hosts. Java sends these through
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so they arrive as absolute-URI
    proxy requests ("GET http://host/path HTTP/1.1") and are dispatched on host + path:
      POST http://www.fspamlist.com/search.php          (user=EMAIL&type=Email)
      GET  http://www.fspamlist.com/view.php?s=ID
      GET  http://spam-reports.example/spam-fighting/report-spam-ip-address.php
               ?ip_address=&last_visit_date=YYYY-MM-DD&nbr_visits=&tid=&tpwd=
      POST http://www.reporting-service.example/spam-fighting/subscribe-spam-target.php
               (turl, tpwd, temail; answers "tid is : N.")
      GET  http://www.stopspambots.net/check.php?email=EMAIL   (answers yes / no)
      GET  http://spamsuicide.com/check.php?email=EMAIL        (answers yes / no)
      POST http://www.product-site.example/formmail.php       (subject, message)
      GET  http://geolite.maxmind.com/download/geoip/..., http://www.updates.example/download/...
               (the files under stubs/www/<host>/<path>, Last-Modified = the file's mtime)

The state (forum users and posts, spam-listed e-mails, spam-report targets) is loaded
from a JSON seed file and changed by the requests: logins create session ids, logouts
drop them, the administrator deletes users, subscriptions hand out new tids, spam-IP
reports are recorded, form-mail submissions are recorded. Reports and form-mails are
also appended, one JSON object a line, to webstub_spam_reports.log and
webstub_formmail.log beside the seed file.

Usage: python3 stubs/webstub.py PORT [SEED_FILE]     (default seed: stubs/webstub_seed.json)
"""

import html
import json
import os
import secrets
import sys
import threading
import time
from datetime import datetime
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

DAYS = ["Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"]
MONTHS = ["Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"]
LEVEL_COLOURS = {"LOW": "#00FF00", "MED": "#FFCC00", "HI": "#FF0000"}


def phpbb_date(d):
    """phpBB 2's default date format "D M d, Y g:i a", e.g. Sat Mar 14, 2009 9:05 am."""
    hour = d.hour % 12 or 12
    return "%s %s %02d, %d %d:%02d %s" % (DAYS[d.weekday()], MONTHS[d.month - 1], d.day, d.year,
                                          hour, d.minute, "am" if d.hour < 12 else "pm")


class State:
    """Everything the stand-in knows, loaded from the seed and changed by requests."""

    def __init__(self, seed_path):
        with open(seed_path, encoding="utf-8") as f:
            seed = json.load(f)
        self.lock = threading.Lock()
        self.out_dir = os.path.dirname(os.path.abspath(seed_path))
        forum = seed["forum"]
        self.base_path = forum.get("base_path", "/forum/")
        self.sitename = forum.get("sitename", "Forum")
        self.forums = {int(f["id"]): f["name"] for f in forum.get("forums", [])}
        self.users = {int(u["id"]): u for u in forum["users"]}
        self.posts = {}
        for p in forum["posts"]:
            p = dict(p)
            p["date"] = datetime.strptime(p["date"], "%Y-%m-%d %H:%M")
            self.posts[int(p["id"])] = p
        self.sessions = {}  # sid -> user id
        self.fspamlist = {e["email"].lower(): e for e in seed.get("fspamlist", [])}
        self.stopspambots = set(e.lower() for e in seed.get("stopspambots", []))
        self.spamsuicide = set(e.lower() for e in seed.get("spamsuicide", []))
        self.targets = {int(t["tid"]): t for t in seed.get("spam_targets", [])}
        self.spam_reports = []
        self.formmails = []

    def record(self, filename, entry):
        with open(os.path.join(self.out_dir, filename), "a", encoding="utf-8") as f:
            f.write(json.dumps(entry) + "\n")


class Handler(BaseHTTPRequestHandler):
    server_version = "webstub/1.0"
    state = None  # set in main()

    # ---------------------------------------------------------------- plumbing
    def do_GET(self):
        self.dispatch(b"")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.dispatch(self.rfile.read(length))

    def dispatch(self, body):
        url = urlsplit(self.path)
        if url.scheme and url.netloc:  # absolute URI: a proxy request
            host, path = url.hostname, url.path
        else:
            host, path = (self.headers.get("Host") or "").split(":")[0], url.path
        host = (host or "").lower()
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if body:
            for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items():
                params[k] = v[0]
        self.params = params
        route = SERVICES.get((host, path))
        if route is not None:
            return route(self)
        base = self.state.base_path
        if path.startswith(base) and host not in SERVICE_HOSTS:
            page = path[len(base):] or "index.php"
            forum_route = FORUM_PAGES.get(page)
            if forum_route is not None:
                return forum_route(self)
        self.answer(404, "text/plain", "Not found: %s %s%s\n" % (self.command, host, path))

    def answer(self, code, ctype, text):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype + "; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    # ---------------------------------------------------------------- forum helpers
    def request_sid(self):
        """The sid of the request (URL parameter or PHPSESSID cookie) if it is a live session."""
        sid = self.params.get("sid")
        if not sid and self.headers.get("Cookie"):
            cookie = SimpleCookie()
            try:
                cookie.load(self.headers.get("Cookie"))
            except Exception:
                pass
            if "PHPSESSID" in cookie:
                sid = cookie["PHPSESSID"].value
        return sid if sid in self.state.sessions else None

    def session_user(self, sid):
        return self.state.users.get(self.state.sessions.get(sid)) if sid else None

    def forum_page(self, title, body, sid=None, code=200):
        s = self.state
        user = self.session_user(sid)
        suffix = "?sid=" + sid if sid else ""
        login_link = ('<a href="login.php?logout=true&amp;sid=%s" class="mainmenu">Log out [ %s ]</a>'
                      % (sid, html.escape(user["name"])) if user else
                      '<a href="login.php" class="mainmenu">Log in</a>')
        page = ('<!DOCTYPE HTML PUBLIC "-//W3C//DTD HTML 4.01 Transitional//EN">\n'
                '<html dir="ltr">\n<head>\n'
                '<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">\n'
                '<title>%s :: %s</title>\n</head>\n<body bgcolor="#E5E5E5">\n'
                '<a name="top"></a>\n'
                '<table width="100%%" cellspacing="0" cellpadding="10" border="0" align="center">\n'
                '<tr><td class="bodyline">\n'
                '<span class="maintitle">%s</span><br />\n'
                '<span class="mainmenu"><a href="search.php%s" class="mainmenu">Search</a>&nbsp; %s</span>\n'
                '<br />\n%s\n'
                '<div align="center"><span class="copyright">Powered by phpBB</span></div>\n'
                '</td></tr>\n</table>\n</body>\n</html>\n'
                % (html.escape(s.sitename), html.escape(title), html.escape(s.sitename),
                   suffix, login_link, body))
        self.answer(code, "text/html", page)

    def message_page(self, title, message, sid=None):
        body = ('<table class="forumline" width="100%%" cellspacing="1" cellpadding="4" border="0">\n'
                '\t<tr>\n\t\t<th class="thHead" height="25"><b>%s</b></th>\n\t</tr>\n'
                '\t<tr>\n\t\t<td class="row1"><table width="100%%" cellspacing="0" cellpadding="1" border="0">\n'
                '\t\t\t<tr>\n\t\t\t\t<td align="center"><span class="gen">%s</span></td>\n\t\t\t</tr>\n'
                '\t\t</table></td>\n\t</tr>\n</table>\n' % (title, message))
        self.forum_page(title, body, sid)

    # ---------------------------------------------------------------- forum pages
    def forum_index(self):
        sid = self.request_sid()
        s = self.state
        rows = ""
        with s.lock:
            for fid in sorted(s.forums):
                posts = [p for p in s.posts.values() if p.get("forum_id") == fid]
                last = max((p["date"] for p in posts), default=None)
                rows += ('  <tr>\n\t<td class="row1" width="100%%"><span class="forumlink"> '
                         '<a href="viewforum.php?f=%d%s" class="forumlink">%s</a></span></td>\n'
                         '\t<td class="row2" align="center"><span class="gensmall">%d</span></td>\n'
                         '\t<td class="row2" align="center" nowrap="nowrap"><span class="gensmall">%s</span></td>\n'
                         '  </tr>\n' % (fid, "&amp;sid=" + sid if sid else "", html.escape(s.forums[fid]),
                                        len(posts), phpbb_date(last) if last else "No Posts"))
        body = ('<table width="100%" cellpadding="2" cellspacing="1" border="0" class="forumline">\n'
                '  <tr>\n\t<th class="thCornerL" height="25" nowrap="nowrap">&nbsp;Forum&nbsp;</th>\n'
                '\t<th width="50" class="thTop" nowrap="nowrap">&nbsp;Posts&nbsp;</th>\n'
                '\t<th class="thCornerR" nowrap="nowrap">&nbsp;Last Post&nbsp;</th>\n  </tr>\n'
                + rows + '</table>\n'
                '<span class="gensmall">Our users have posted a total of <b>%d</b> articles. '
                'We have <b>%d</b> registered users.</span>\n' % (len(s.posts), len(s.users)))
        self.forum_page("Index", body, sid)

    def forum_login(self):
        s = self.state
        sid = self.request_sid()
        if self.params.get("logout") == "true":
            with s.lock:
                if sid:
                    del s.sessions[sid]
            return self.message_page("Information", 'You have been logged out.<br /><br />Click '
                                     '<a href="index.php">Here</a> to return to the Forum Index')
        if self.command == "POST" and "login" in self.params:
            name = self.params.get("username", "").strip()
            password = self.params.get("password", "")
            with s.lock:
                user = next((u for u in s.users.values() if u["name"].lower() == name.lower()), None)
                if user is None or user.get("password") != password:
                    user = None
                else:
                    sid = secrets.token_hex(16)
                    s.sessions[sid] = int(user["id"])
            if user is None:
                return self.message_page("Information", 'You have specified an incorrect or inactive username, '
                                         'or an invalid password.<br /><br />Click <a href="login.php">Here</a> '
                                         'to try again<br /><br />Click <a href="index.php">Here</a> '
                                         'to return to the Forum Index')
            body = ('<meta http-equiv="refresh" content="3;url=index.php?sid=%s">\n' % sid
                    + '<span class="gen">You are now logged in as <b>%s</b>. Click '
                      '<a href="index.php?sid=%s">Here</a> to return to the Forum Index</span>\n'
                    % (html.escape(user["name"]), sid))
            return self.forum_page("Log in", body, sid)
        body = ('<form action="login.php" method="post">\n'
                '<span class="gen">Username:</span> <input type="text" name="username" size="25" maxlength="40" /><br />\n'
                '<span class="gen">Password:</span> <input type="password" name="password" size="25" maxlength="32" /><br />\n'
                '<input type="submit" name="login" class="mainoption" value="Log in" />\n</form>\n')
        self.forum_page("Log in", body, sid)

    def post_row(self, p):
        author = self.state.users.get(int(p["author_id"]))
        name = html.escape(author["name"]) if author else "Guest"
        return ('<tr>\n\t\t<td width="150" align="left" valign="top" class="row1"><span class="name">'
                '<a name="%d"></a><b>%s</b></span></td>\n'
                '\t\t<td class="row1" width="100%%" height="28" valign="top"><span class="postdetails">'
                'Posted: %s&nbsp; &nbsp;Post subject: %s</span><hr />\n'
                '\t\t<span class="postbody">%s</span></td>\n\t</tr>\n'
                % (int(p["id"]), name, phpbb_date(p["date"]), html.escape(p["subject"]), html.escape(p["text"])))

    def forum_viewtopic(self):
        s = self.state
        sid = self.request_sid()
        with s.lock:
            topic_id = None
            if self.params.get("p", "").isdigit():
                post = s.posts.get(int(self.params["p"]))
                topic_id = post["topic_id"] if post else None
            elif self.params.get("t", "").isdigit():
                t = int(self.params["t"])
                topic_id = t if any(p["topic_id"] == t for p in s.posts.values()) else None
            posts = sorted((p for p in s.posts.values() if p["topic_id"] == topic_id), key=lambda p: p["date"])
            rows = "".join(self.post_row(p) for p in posts)
        if not posts:
            return self.message_page("Information", "The topic or post you requested does not exist", sid)
        title = html.escape(posts[0]["subject"])
        body = ('<a class="maintitle" href="viewtopic.php?t=%d">%s</a><br />\n'
                '<table class="forumline" width="100%%" cellspacing="1" cellpadding="3" border="0">\n'
                '\t<tr>\n\t\t<th class="thLeft" width="150" height="26" nowrap="nowrap">Author</th>\n'
                '\t\t<th class="thRight" nowrap="nowrap">Message</th>\n\t</tr>\n%s</table>\n'
                % (int(topic_id), title, rows))
        self.forum_page("View topic - " + posts[0]["subject"], body, sid)

    def forum_profile(self):
        s = self.state
        sid = self.request_sid()
        if self.params.get("mode") != "viewprofile":
            return self.answer(404, "text/plain", "This stand-in only serves profile.php?mode=viewprofile\n")
        with s.lock:
            u = s.users.get(int(self.params["u"])) if self.params.get("u", "").isdigit() else None
            viewer = self.session_user(sid)
            nbr_posts = len([p for p in s.posts.values() if u and int(p["author_id"]) == int(u["id"])])
        if u is None:
            return self.message_page("Information", "Sorry, but that user does not exist.", sid)
        name = html.escape(u["name"])
        if viewer is not None and viewer.get("admin"):
            email = '<a href="mailto:%s">%s</a>' % (html.escape(u["email"]), html.escape(u["email"]))
        else:
            email = ('<a href="profile.php?mode=email&amp;u=%d"><img src="templates/subSilver/images/lang_english/'
                     'icon_email.gif" alt="Send e-mail" title="Send e-mail" border="0" /></a>' % int(u["id"]))
        body = ('<table class="forumline" width="100%%" cellspacing="1" cellpadding="3" border="0" align="center">\n'
                '  <tr>\n\t<th class="thHead" colspan="2" height="25" nowrap="nowrap">Viewing profile :: %s</th>\n  </tr>\n'
                '  <tr>\n\t<td class="row1"><table width="100%%" border="0" cellspacing="1" cellpadding="3">\n'
                '\t\t<tr>\n'
                '\t\t  <td valign="top" align="right" nowrap="nowrap"><span class="gen">Total posts:&nbsp;</span></td>\n'
                '\t\t  <td valign="top"><b><span class="gen">%d</span></b><br /><span class="genmed">'
                '<a href="search.php?search_author=%s" class="genmed">Find all posts by %s</a></span></td>\n'
                '\t\t</tr>\n'
                '\t\t<tr>\n'
                '\t\t  <td valign="middle" align="right" nowrap="nowrap"><span class="gen">Occupation:</span></td>\n'
                '\t\t  <td><b><span class="gen">%s</span></b></td>\n'
                '\t\t</tr>\n'
                '\t\t<tr>\n'
                '\t\t  <td valign="top" align="right" nowrap="nowrap"><span class="gen">Interests:</span></td>\n'
                '\t\t  <td> <b><span class="gen">%s</span></b></td>\n'
                '\t\t</tr>\n'
                '\t\t<tr>\n'
                '\t\t  <td valign="middle" align="right" nowrap="nowrap"><span class="gen">E-mail address:</span></td>\n'
                '\t\t  <td class="row1" valign="middle" width="100%%"><b><span class="gen">%s</span></b></td>\n'
                '\t\t</tr>\n'
                '\t</table></td>\n  </tr>\n</table>\n'
                % (name, nbr_posts, quote(u["name"]), name, html.escape(u.get("occupation", "")),
                   html.escape(u.get("interests", "")), email))
        self.forum_page("Viewing profile :: " + u["name"], body, sid)

    def forum_search(self):
        s = self.state
        sid = self.request_sid()
        author = self.params.get("search_author")
        if author is None:
            body = ('<form action="search.php?mode=results" method="post">\n'
                    '<span class="gen">Search for Author:</span> <input type="text" name="search_author" />\n'
                    '<input type="submit" class="liteoption" value="Search" />\n</form>\n')
            return self.forum_page("Search", body, sid)
        with s.lock:
            user = next((u for u in s.users.values() if u["name"].lower() == author.strip().lower()), None)
            posts = sorted((p for p in s.posts.values() if user and int(p["author_id"]) == int(user["id"])),
                           key=lambda p: p["date"], reverse=True)
            rows = ""
            for p in posts:
                topic_posts = [q for q in s.posts.values() if q["topic_id"] == p["topic_id"]]
                first = min(topic_posts, key=lambda q: q["date"])
                forum_id = int(p.get("forum_id", 1))
                rows += ('  <tr>\n\t<td class="catHead" colspan="2" height="28"><span class="topictitle">'
                         '&nbsp; Topic:&nbsp;<a href="viewtopic.php?t=%d&amp;highlight=" class="topictitle">%s</a>'
                         '</span></td>\n  </tr>\n'
                         '  <tr>\n\t<td width="22%%" align="left" valign="top" class="row1" rowspan="2">'
                         '<span class="name"><b><a href="profile.php?mode=viewprofile&amp;u=%d">%s</a></b></span><br />\n'
                         '\t  <span class="postdetails">Replies: <b>%d</b></span><br />\n\t</td>\n'
                         '\t<td width="78%%" valign="top" class="row1"><span class="postdetails">Forum:&nbsp;<b>'
                         '<a href="viewforum.php?f=%d" class="postdetails">%s</a></b>&nbsp; &nbsp;Posted: %s'
                         '&nbsp; &nbsp;Subject: <b><a href="viewtopic.php?p=%d&amp;highlight=#%d">%s</a></b></span></td>\n'
                         '  </tr>\n'
                         '  <tr>\n\t<td valign="top" class="row1"><span class="postbody">%s</span></td>\n  </tr>\n'
                         % (int(p["topic_id"]), html.escape(first["subject"]), int(user["id"]),
                            html.escape(user["name"]), len(topic_posts) - 1, forum_id,
                            html.escape(s.forums.get(forum_id, "")), phpbb_date(p["date"]), int(p["id"]),
                            int(p["id"]), html.escape(p["subject"]), html.escape(p["text"])))
        if not posts:
            return self.message_page("Information", "No topics or posts met your search criteria", sid)
        body = ('<span class="maintitle">Search found %d matches</span><br />\n'
                '<table border="0" cellpadding="3" cellspacing="1" width="100%%" class="forumline">\n'
                '  <tr>\n\t<th width="150" height="25" class="thCornerL" nowrap="nowrap">Author</th>\n'
                '\t<th width="100%%" class="thCornerR" nowrap="nowrap">Message</th>\n  </tr>\n%s</table>\n'
                % (len(posts), rows))
        self.forum_page("Search", body, sid)

    def forum_admin_users(self):
        """admin/admin_users.php?mode=edit&u=N (the page the report's delete link opens): an
        administrator's form for user N; posting it with deleteuser deletes the user (posts stay)."""
        s = self.state
        sid = self.request_sid()
        viewer = self.session_user(sid)
        if viewer is None or not viewer.get("admin"):
            return self.message_page("Information", "You are not authorised to administer this board", sid)
        uid = self.params.get("u", "")
        with s.lock:
            user = s.users.get(int(uid)) if uid.isdigit() else None
            if user is not None and self.command == "POST" and self.params.get("deleteuser"):
                del s.users[int(uid)]
                return self.message_page("Information", "User was successfully deleted.", sid)
        if user is None:
            return self.message_page("Information", "Sorry, but that user does not exist.", sid)
        body = ('<form action="admin_users.php?mode=edit&amp;u=%d&amp;sid=%s" method="post">\n'
                '<span class="gen">User: <b>%s</b> (%s)</span><br />\n'
                '<input type="checkbox" name="deleteuser" value="1" /> Delete this user<br />\n'
                '<input type="submit" name="submit" class="mainoption" value="Submit" />\n</form>\n'
                % (int(uid), sid, html.escape(user["name"]), html.escape(user["email"])))
        self.forum_page("User Administration", body, sid)

    # ---------------------------------------------------------------- web services
    def fspamlist_search(self):
        s = self.state
        who = self.params.get("user", "").strip()
        kind = self.params.get("type", "Email")
        entry = s.fspamlist.get(who.lower()) if kind == "Email" and who else None
        if entry is None:
            result = "<p>No results found for %s (%s).</p>\n" % (html.escape(who), html.escape(kind))
        else:
            level = entry["level"]
            result = ('<table>\n<tr><td><a href="view.php?s=%d">%s</a></td>\n'
                      '<td>Threat Level: <u><font color="%s">%s</font></u></td></tr>\n</table>\n'
                      % (int(entry["id"]), html.escape(entry["email"]), LEVEL_COLOURS.get(level, "#000000"), level))
        self.answer(200, "text/html", "<html><head><title>FSpamlist search</title></head><body>\n"
                    "<h2>Search results</h2>\n%s</body></html>\n" % result)

    def fspamlist_view(self):
        s = self.state
        sid = self.params.get("s", "")
        entry = next((e for e in s.fspamlist.values() if str(e["id"]) == sid), None)
        if entry is None:
            return self.answer(404, "text/html", "<html><body><p>No such entry.</p></body></html>\n")
        self.answer(200, "text/html", "<html><body><h2>Entry %d</h2>\n<p>Email: %s<br>\n"
                    "Threat Level: <u><font color=\"%s\">%s</font></u></p></body></html>\n"
                    % (int(entry["id"]), html.escape(entry["email"]),
                       LEVEL_COLOURS.get(entry["level"], "#000000"), entry["level"]))

    def report_spam_ip(self):
        s = self.state
        p = self.params
        tid, tpwd = p.get("tid", ""), p.get("tpwd", "")
        with s.lock:
            target = s.targets.get(int(tid)) if tid.isdigit() else None
            if target is None or target["tpwd"] != tpwd:
                return self.answer(200, "text/plain", "ERROR: unknown tid or wrong tpwd.\n")
            try:
                datetime.strptime(p.get("last_visit_date", ""), "%Y-%m-%d")
                nbr_visits = int(p.get("nbr_visits", ""))
            except ValueError:
                return self.answer(200, "text/plain", "ERROR: last_visit_date (YYYY-MM-DD) and nbr_visits are required.\n")
            ip = p.get("ip_address", "")
            if not ip:
                return self.answer(200, "text/plain", "ERROR: ip_address is required.\n")
            entry = {"received": time.strftime("%Y-%m-%d %H:%M:%S"), "tid": int(tid), "ip_address": ip,
                     "last_visit_date": p["last_visit_date"], "nbr_visits": nbr_visits}
            s.spam_reports.append(entry)
            s.record("webstub_spam_reports.log", entry)
            same_ip = [r for r in s.spam_reports if r["ip_address"] == ip]
            total_visits = sum(r["nbr_visits"] for r in same_ip)
        self.answer(200, "text/plain", "OK: report %d recorded. %s has been reported %d times (%d visits).\n"
                    % (len(s.spam_reports), ip, len(same_ip), total_visits))

    def subscribe_spam_target(self):
        s = self.state
        p = self.params
        turl, tpwd, temail = p.get("turl", "").strip(), p.get("tpwd", ""), p.get("temail", "").strip()
        if not turl or not tpwd or "@" not in temail:
            return self.answer(200, "text/html", "<html><body>ERROR: the target URL, password and a valid "
                               "administrator e-mail are required.</body></html>\n")
        with s.lock:
            tid = max(s.targets, default=1000) + 1
            s.targets[tid] = {"tid": tid, "turl": turl, "tpwd": tpwd, "temail": temail}
        self.answer(200, "text/html", "<html><body>\nThe spam target %s has been created.<br>\n"
                    "Your tid is : %d. Keep it with your password.\n</body></html>\n" % (html.escape(turl), tid))

    def email_check(self, listed_set):
        email = self.params.get("email", "").strip().lower()
        if not email:
            return self.answer(400, "text/plain", "ERROR: email is required\n")
        self.answer(200, "text/plain", "yes\n" if email in listed_set else "no\n")

    def stopspambots_check(self):
        self.email_check(self.state.stopspambots)

    def spamsuicide_check(self):
        self.email_check(self.state.spamsuicide)

    def formmail(self):
        s = self.state
        if self.command != "POST" or not self.params.get("message"):
            return self.answer(400, "text/html", "<html><body>Error: no message was given.</body></html>\n")
        entry = {"received": time.strftime("%Y-%m-%d %H:%M:%S"), "subject": self.params.get("subject", ""),
                 "message": self.params["message"]}
        with s.lock:
            s.formmails.append(entry)
            s.record("webstub_formmail.log", entry)
            n = len(s.formmails)
        self.answer(200, "text/html", "<html><body>Thank you, your message \"%s\" has been sent (%d).</body></html>\n"
                    % (html.escape(entry["subject"]), n))

    def www_file(self):
        """The file stubs/www/<host>/<path> (GeoIP database, program jar), dated by its mtime."""
        url = urlsplit(self.path)
        host = url.hostname or (self.headers.get("Host") or "").split(":")[0]
        name = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www", host, url.path.lstrip("/"))
        if not os.path.isfile(name):
            return self.answer(404, "text/plain", "Not found: %s\n" % name)
        with open(name, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Last-Modified", self.date_time_string(os.path.getmtime(name)))
        self.end_headers()
        self.wfile.write(data)


SERVICES = {
    ("www.fspamlist.com", "/search.php"): Handler.fspamlist_search,
    ("www.fspamlist.com", "/view.php"): Handler.fspamlist_view,
    ("spam-reports.example", "/spam-fighting/report-spam-ip-address.php"): Handler.report_spam_ip,
    ("www.reporting-service.example", "/spam-fighting/subscribe-spam-target.php"): Handler.subscribe_spam_target,
    ("www.stopspambots.net", "/check.php"): Handler.stopspambots_check,
    ("spamsuicide.com", "/check.php"): Handler.spamsuicide_check,
    ("www.product-site.example", "/formmail.php"): Handler.formmail,
    ("geolite.maxmind.com", "/download/geoip/database/GeoLiteCountry/GeoIP.dat.gz"): Handler.www_file,
    ("www.updates.example", "/download/logpsychoanalyst.jar"): Handler.www_file,
}
SERVICE_HOSTS = set(h for h, _ in SERVICES)

FORUM_PAGES = {
    "index.php": Handler.forum_index,
    "login.php": Handler.forum_login,
    "viewtopic.php": Handler.forum_viewtopic,
    "profile.php": Handler.forum_profile,
    "search.php": Handler.forum_search,
    "admin/admin_users.php": Handler.forum_admin_users,
}


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: python3 webstub.py PORT [SEED_FILE]")
    port = int(sys.argv[1])
    seed = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                              "webstub_seed.json")
    Handler.state = State(seed)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("webstub: serving on 127.0.0.1:%d, forum under %s, seed %s" % (port, Handler.state.base_path, seed),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
