/*
 * Stand-in for the app's outside servers: the content server (api1/api2/api3.service.example,
 * api.jokes.example and the other api hosts: /api/api_open.php and /user/api_open.php), the recommend
 * server, the update server (update.lorremex.example/update.php and its .apk files), the feedback
 * server (feedback.example/suggest.php), the "about" page on m.jokeapp.example and the image hosts.
 * It serves the calls listed in ../shared/API.md from its own data kept in memory (posts, authors,
 * users, comments); counts and comments change with the calls. Run: java stubs/StubServer.java
 * (JDK only, listens on 127.0.0.1:80; stubs/hosts points every host the app names here).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StubServer {
	static final String IMG = "http://img.jokeapp.example";
	static final String[] TAGS = {"搞笑", "冷笑话", "糗事", "女性笑话", "小B推荐"};
	/** Versions the update server holds; the app's versionCode is 1, so an update is offered. */
	static final Map<String, Integer> SOFT_VERSIONS = Map.of("xiaohua", 2);
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Object LOCK = new Object();

	static class Post {
		int id, day, min, width, height, repost, favourite, love;
		String tag, uid, text;
		boolean gif;
		String[] ad; // url, url_type; null for a plain post
		List<String[]> comments = new ArrayList<>(); // user id, content, ctime; newest last
	}

	static final String[][] AUTHORS = {{"2001", "笑笑生"}, {"2002", "段子手小王"}, {"2003", "冷面君"},
			{"2004", "糗大了"}, {"2005", "开心果"}, {"2006", "小B君"}, {"2007", "哈哈侠"}, {"2008", "乐天派"},
			{"2009", "段子精"}, {"2010", "笑点低"}, {"2011", "逗比君"}, {"2012", "冷场王"}, {"2013", "吃瓜群众"},
			{"2014", "夜猫子"}, {"2015", "打工人"}, {"2016", "话痨"}, {"2017", "慢半拍"}, {"2018", "开心麻花"}};
	// Older posts (ids 917 to 1000, before DATA's), one a day from 115 days ago, the first 21 in 搞笑, so
	// that a category and the author ranking run over more than one page and more than 100 posts are held.
	static final String[] OLDER = {"上班路上捡到一块钱，迟到扣了五十。", "我的钱包就像洋葱，每次打开都让我流泪。",
			"理发师问我想剪什么发型，我说剪短一点，他说那你得先有头发。", "闹钟响了五次，我成功地在梦里关了五次。",
			"朋友说我胖，我说这是幸福的重量。", "买了一本《如何克服拖延症》，打算明天开始看。",
			"考试前我把书放在枕头下，第二天书被压皱了，知识一点没进来。", "我问猫为什么不理我，它翻了个身继续睡。",
			"天气预报说今天有雨，我带了伞，结果伞被我忘在了公司。", "减肥计划：先吃饱，再努力。",
			"老板说年终奖会有惊喜，结果真的很惊喜：没有。", "妈妈问我为什么总是熬夜，我说因为白天太短了。",
			"点外卖备注多放辣，结果老板多放了一根辣条。", "我养的仙人掌死了，原因是浇水太勤快。",
			"去健身房办卡的那天，是我最有运动感的一天。", "朋友圈三天可见，因为三天前的我太年轻。",
			"给手机充满电，结果发现我自己没电了。", "出门前照镜子觉得自己很帅，到了公司电梯里不这么想了。",
			"今天决定早睡，然后刷到了凌晨三点。", "我对钱没有兴趣，钱对我也没有。", "周末计划很多，完成了一项：睡觉。"};
	static final List<Post> POSTS = new ArrayList<>(); // oldest first, ids ascending
	static final Map<String, Map<String, String>> USERS = new LinkedHashMap<>();
	static int nextUserId = 1;

	// tag index | days ago | minute of day (days ago > 0) or minutes ago (today) | gif | author | text
	static final String[] DATA = {
			"1|30|600|0|2003|为什么海水是咸的？因为鱼在里面哭。",
			"0|25|620|0|2001|老师问：“你为什么上课睡觉？”我说：“因为下课要玩啊。”",
			"2|20|540|1|2004|早上出门才发现穿了两只不一样的鞋，还走了一路。",
			"3|16|700|0|2005|女朋友问我她胖不胖，我思考了三秒，然后就没有然后了。",
			"4|12|480|0|2006|小B推荐：每天笑一笑，烦恼少一少。",
			"1|10|660|0|2003|一只企鹅走进了冰箱，冰箱说：好冷。",
			"0|9|720|1|2002|我妈说我再玩手机就把WiFi密码改了，我默默记下了路由器的后台密码。",
			"2|8|500|0|2004|在公交上对着车窗整理了半天发型，才发现窗外的人一直在看我。",
			"3|6|820|0|2005|老婆说买衣服是为了省钱，因为打折的时候不买就亏了。",
			"4|5|600|0|2006|小B推荐：这只柯基跑起来像一个会动的面包。",
			"1|4|610|0|2003|蚊子为什么总咬我？因为我是限量版的。",
			"0|3|630|0|2001|同事问我周末干嘛了，我说躺着。他问然后呢，我说翻了个身。",
			"2|2|480|0|2004|给老板回消息“收到”，手一滑发成了“收到了亲”。",
			"3|2|600|1|2005|闺蜜说她要开始存钱了，第二天就发来了新买的包。",
			"4|2|720|0|2006|小B推荐：下雨天和泡面最配。",
			"0|2|1000|0|2002|减肥第一天，我把体重秤的电池拆了。",
			"1|1|420|0|2003|香蕉觉得太热，把衣服脱了，然后滑倒了。",
			"2|1|540|0|2004|视频开会以为关了摄像头，边听边啃完了一整只鸡腿。",
			"3|1|660|0|2005|女生说随便吃点，意思是你最好猜对我想吃什么。",
			"0|1|780|1|2001|朋友说请我吃大餐，结果带我去了自助餐厅，说吃多少全看我本事。",
			"4|1|900|0|2006|小B推荐：程序员的浪漫是写一个永远不会崩的程序。",
			"1|1|1200|0|2003|铅笔问橡皮：你为什么越来越瘦？橡皮说：因为我总在帮你改错。",
			"2|0|400|0|2004|跟人挥手打招呼，结果人家在跟我身后的人打招呼。",
			"3|0|300|0|2005|她说五分钟就好，我已经看完了一部电影。",
			"0|0|240|0|2002|狗狗看我吃泡面的眼神，充满了同情。",
			"4|0|180|1|2006|小B推荐：周一的早晨，闹钟是最勇敢的那个。",
			"1|0|120|0|2003|太阳为什么不上学？因为它早就有几百万度了。",
			"3|0|60|0|2005|老婆说：“我没生气。”我立刻去洗了碗。",
			"2|0|20|0|2004|排了半小时的队，轮到我才发现这是取快递不是买奶茶。",
			"0|0|5|0|2001|刚学会做饭的我，成功把厨房的烟雾报警器教会了唱歌。",
	};

	static void seed() {
		String[][] users = {{"小明", "m", "爱笑的人运气不会太差"}, {"小红", "f", "每天都要开心"}, {"路人甲", "m", ""}};
		for (String[] u : users) {
			Map<String, String> m = newUser(u[0]);
			m.put("sex", u[1]);
			m.put("description", u[2]);
		}
		String[] says = {"哈哈哈哈", "笑死我了", "太真实了", "顶一个", "楼主有才"};
		List<String> lines = new ArrayList<>();
		int older = OLDER.length * 4;
		for (int k = 0; k < older; k++)
			lines.add((k < OLDER.length ? 0 : k % 5) + "|" + (31 + older - k) + "|600|0|" + AUTHORS[6 + k % 12][0] + "|"
					+ OLDER[k % OLDER.length]);
		lines.addAll(Arrays.asList(DATA));
		int id = 1001 - older;
		for (String line : lines) {
			String[] f = line.split("\\|", 6);
			Post p = new Post();
			p.id = id++;
			p.tag = TAGS[Integer.parseInt(f[0])];
			p.day = Integer.parseInt(f[1]);
			p.min = Integer.parseInt(f[2]);
			p.gif = "1".equals(f[3]);
			p.uid = f[4];
			p.text = f[5];
			p.width = p.gif ? 220 : 440;
			p.height = p.gif ? 180 : new int[] {330, 586, 1320}[p.id % 3];
			p.repost = p.id * 7 % 23;
			p.favourite = p.id * 11 % 31;
			p.love = p.id * 13 % 97;
			for (int i = 0; i < p.id % 4; i++)
				p.comments.add(new String[] {"" + (1 + (p.id + i) % 3), says[(p.id + i) % says.length],
						LocalDateTime.now().minusMinutes(3 - i).format(FMT)});
			POSTS.add(p);
		}
		POSTS.get(older + 7).ad = new String[] {"http://m.jokeapp.example/more_about_smile_1_1.html", "1"};
	}

	static Map<String, String> newUser(String name) {
		Map<String, String> m = new LinkedHashMap<>();
		String id = "" + nextUserId++;
		m.put("id", id);
		m.put("username", name);
		m.put("sex", "m");
		m.put("profile_image", IMG + "/profile/50/u" + id + ".jpg");
		m.put("description", "");
		m.put("grade", "1");
		for (String k : new String[] {"email", "phone", "star_sign", "birthday", "weibo_uid", "weibo_token", "qq_uid", "qq_token"})
			m.put(k, "");
		USERS.put(id, m);
		return m;
	}

	static LocalDateTime passtime(Post p) {
		LocalDateTime now = LocalDateTime.now();
		if (p.day > 0)
			return now.toLocalDate().minusDays(p.day).atTime(p.min / 60, p.min % 60);
		LocalDateTime t = now.minusMinutes(p.min), start = now.toLocalDate().atStartOfDay();
		return t.isBefore(start) ? start : t;
	}

	static String authorName(String uid) {
		for (String[] a : AUTHORS)
			if (a[0].equals(uid)) return a[1];
		return "";
	}

	static Map<String, Object> postJson(Post p) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", "" + p.id);
		m.put("mid", "35" + (10000000 + p.id));
		m.put("text", URLEncoder.encode(p.text, StandardCharsets.UTF_8));
		m.put("image2", IMG + "/pic/" + p.id + (p.gif ? "_2.gif" : "_2.jpg"));
		m.put("is_gif", p.gif ? "1" : "0");
		m.put("passtime", passtime(p).format(FMT));
		m.put("name", authorName(p.uid));
		m.put("width", "" + p.width);
		m.put("height", "" + p.height);
		m.put("url", "http://m.jokeapp.example/p/" + p.id);
		m.put("uid", p.uid);
		m.put("type", "19");
		m.put("repost", "" + p.repost);
		m.put("comment", "" + p.comments.size());
		m.put("favourite", "" + p.favourite);
		m.put("love", "" + p.love);
		m.put("profile_image", IMG + "/profile/50/" + p.uid + ".jpg");
		if (p.ad != null) m.put("adsense", Map.of("url", p.ad[0], "url_type", p.ad[1]));
		return m;
	}

	static Post post(String id) {
		for (Post p : POSTS)
			if (String.valueOf(p.id).equals(id)) return p;
		return null;
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	/** Posts matching tag, uid and maxid (and the last week for time=week), newest first or by order. */
	static List<Post> select(Map<String, String> p, boolean useMaxid) {
		List<Post> out = new ArrayList<>();
		LocalDateTime week = LocalDateTime.now().minusDays(7);
		for (Post q : POSTS) {
			if (!empty(p.get("tag")) && !q.tag.equals(p.get("tag"))) continue;
			if (!empty(p.get("uid")) && !q.uid.equals(p.get("uid"))) continue;
			if (useMaxid && !empty(p.get("maxid")) && q.id > num(p.get("maxid"), Integer.MAX_VALUE)) continue;
			if ("week".equals(p.get("time")) && passtime(q).isBefore(week)) continue;
			out.add(q);
		}
		out.sort((a, b) -> b.id - a.id);
		String order = String.valueOf(p.get("order"));
		Comparator<Post> c = order.equals("repost") ? Comparator.comparingInt((Post q) -> q.repost)
				: order.equals("comment") ? Comparator.comparingInt((Post q) -> q.comments.size())
				: order.equals("favourite") ? Comparator.comparingInt((Post q) -> q.favourite) : null;
		if (c != null) out.sort(c.reversed()); // stable: equal counts stay newest first
		return out;
	}

	static String api(Map<String, String> p) {
		String ca = p.get("c") + "/" + p.get("a");
		switch (ca) {
			case "data/list": {
				List<Post> all = select(p, true);
				int per = Math.max(1, num(p.getOrDefault("per", ""), 10)), page = Math.max(1, num(p.getOrDefault("page", ""), 1));
				int maxid = 0;
				for (Post q : all) maxid = Math.max(maxid, q.id);
				List<Object> list = new ArrayList<>();
				for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) list.add(postJson(all.get(i)));
				Map<String, Object> info = new LinkedHashMap<>();
				info.put("count", all.size());
				info.put("maxid", maxid == 0 ? "" : "" + maxid);
				info.put("page", (all.size() + per - 1) / per);
				return json(Map.of("info", info, "list", list));
			}
			case "data/amount": {
				int maxid = num(p.getOrDefault("maxid", ""), 0), n = 0;
				for (Post q : select(p, false)) if (q.id > maxid) n++;
				return "" + n;
			}
			case "data/detail": {
				Post q = post(p.get("id"));
				return json(Map.of("list", q == null ? List.of() : List.of(postJson(q))));
			}
			case "data/love":
			case "data/favourite": {
				Post q = post(p.get("id"));
				if (q == null) return "-1";
				if (ca.equals("data/love")) q.love++;
				else q.favourite++;
				return "0";
			}
			case "top/author": {
				List<Map<String, Object>> all = new ArrayList<>();
				for (String[] a : AUTHORS) {
					int n = 0;
					for (Post q : POSTS) if (q.uid.equals(a[0])) n++;
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("number", "" + n);
					m.put("uid", a[0]);
					m.put("name", a[1]);
					m.put("profile_image", IMG + "/profile/50/" + a[0] + ".jpg");
					m.put("type", p.getOrDefault("type", "19"));
					all.add(m);
				}
				all.sort((x, y) -> num((String) y.get("number"), 0) - num((String) x.get("number"), 0));
				int per = Math.max(1, num(p.getOrDefault("per", ""), 15)), page = Math.max(1, num(p.getOrDefault("page", ""), 1));
				List<Object> list = new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per)));
				return json(Map.of("info", Map.of("count", all.size(), "pages", (all.size() + per - 1) / per), "list", list));
			}
			case "other/recommend": {
				String[][] apps = {{"开心日历", "calendar", "1.3", "每天翻一页，日日有笑话"},
						{"天气小助手", "weather", "2.0", "出门前看一眼，带不带伞心里有数"},
						{"随手记账", "account", "1.1", "一笔一笔记清楚，月底不再慌"}};
				List<Object> list = new ArrayList<>();
				for (String[] a : apps) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("name", a[0]);
					m.put("url", "http://update.lorremex.example/apk/" + a[1] + ".apk");
					m.put("version", a[2]);
					m.put("logo", IMG + "/logo/" + a[1] + ".png");
					m.put("description", a[3]);
					list.add(m);
				}
				return json(list);
			}
			case "tag/list": {
				List<Object> list = new ArrayList<>();
				for (String t : TAGS) {
					int n = 0;
					for (Post q : POSTS) if (q.tag.equals(t)) n++;
					list.add(Map.of("content", t, "count", "" + n));
				}
				return json(list);
			}
			case "user/binding": {
				String account = p.get("account"), token = p.get("token"), kind = "qq".equals(p.get("type")) ? "qq" : "weibo";
				if (empty(account) || empty(token)) return "-1";
				Map<String, String> u = USERS.get(String.valueOf(p.get("id")));
				if (u == null)
					for (Map<String, String> x : USERS.values())
						if (account.equals(x.get(kind + "_uid"))) u = x;
				if (u == null) u = newUser(kind.equals("qq") ? account : "新浪用户" + account);
				u.put(kind + "_uid", account);
				u.put(kind + "_token", token);
				return json(u);
			}
			case "user/show": {
				Map<String, String> u = USERS.get(String.valueOf(p.get("id")));
				return u == null ? "-1" : json(u);
			}
			case "user/update": {
				Map<String, String> u = USERS.get(String.valueOf(p.get("id")));
				if (u == null) return "-1";
				boolean changed = false;
				for (String k : new String[] {"username", "birthday", "star_sign", "email", "phone", "description", "sex"}) {
					String v = p.get(k);
					if (v != null && !v.equals(u.get(k))) {
						u.put(k, v);
						changed = true;
					}
				}
				return changed ? json(u) : "-4";
			}
			case "user/share": {
				Map<String, String> u = USERS.get(String.valueOf(p.get("id")));
				String kind = "qq".equals(p.get("type")) ? "qq" : "sina".equals(p.get("type")) ? "weibo" : null;
				if (u == null || kind == null || empty(p.get("token")) || !p.get("token").equals(u.get(kind + "_token")))
					return "-1";
				Post q = post(p.get("data_id"));
				if (q != null) q.repost++;
				return "0";
			}
			case "comment/dataList": {
				Post q = post(p.get("data_id"));
				List<Object> list = new ArrayList<>();
				if (q != null) {
					int per = Math.max(1, num(p.getOrDefault("per", ""), 20)), page = Math.max(1, num(p.getOrDefault("page", ""), 1));
					List<String[]> cs = new ArrayList<>(q.comments);
					Collections.reverse(cs);
					for (int i = (page - 1) * per; i < Math.min(cs.size(), page * per); i++) {
						Map<String, String> u = USERS.getOrDefault(cs.get(i)[0], Map.of());
						Map<String, Object> m = new LinkedHashMap<>();
						m.put("content", cs.get(i)[1]);
						m.put("ctime", cs.get(i)[2]);
						m.put("user", Map.of("username", u.getOrDefault("username", ""), "profile_image", u.getOrDefault("profile_image", "")));
						list.add(m);
					}
				}
				return json(Map.of("data", list));
			}
			case "comment/dataCreate": {
				Post q = post(p.get("data_id"));
				String uid = String.valueOf(p.get("initiator_id"));
				if (q == null || !USERS.containsKey(uid) || empty(p.get("content")))
					return json(Map.of("result", "-1"));
				q.comments.add(new String[] {uid, p.get("content"), LocalDateTime.now().format(FMT)});
				return json(Map.of("result", "0", "count", "" + q.comments.size()));
			}
			default:
				return "-1";
		}
	}

	static String update(Map<String, String> p) {
		Integer v = SOFT_VERSIONS.get(String.valueOf(p.get("soft")));
		if (v == null || v <= num(p.getOrDefault("version", ""), 0)) return json(Map.of("result", "0"));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("result", "1");
		m.put("tips", "1. 新增分类浏览\n2. 修复了一些小问题");
		m.put("url", "http://update.lorremex.example/apk/" + p.get("soft") + ".apk");
		m.put("force", "0");
		return json(m);
	}

	static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

	static byte[] image(String path, String fmt) {
		return IMAGES.computeIfAbsent(path, k -> {
			int w = 200, h = 150;
			if (path.contains("/50/")) w = h = 50;
			else if (path.contains("/180/")) w = h = 180;
			else if (path.contains("/logo/")) w = h = 72;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(0, 0, w - 1, h - 1);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, fmt, out);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return out.toByteArray();
		});
	}

	static final String ABOUT = "<html><head><meta charset=\"utf-8\"><title>关于</title></head><body>"
			+ "<h3>关于笑话</h3><p>每天更新的搞笑段子、冷笑话和动态图，随时随地开心一下。</p>"
			+ "<p>意见和建议请在“意见反馈”中告诉我们。</p></body></html>";

	static void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath(), host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			Map<String, String> p = new LinkedHashMap<>();
			params(p, ex.getRequestURI().getRawQuery());
			params(p, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String lower = path.toLowerCase(Locale.ROOT), type = "text/html; charset=utf-8";
			byte[] body;
			int status = 200;
			if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif")) {
				String fmt = lower.endsWith(".png") ? "png" : lower.endsWith(".gif") ? "gif" : "jpeg";
				body = image(path, fmt);
				type = "image/" + fmt;
			} else if (lower.endsWith(".apk")) {
				body = new byte[22]; // an empty zip archive: just the end-of-central-directory record
				body[0] = 'P';
				body[1] = 'K';
				body[2] = 5;
				body[3] = 6;
				type = "application/vnd.android.package-archive";
			} else if (path.equals("/update.php")) {
				body = utf8(update(p));
			} else if (path.equals("/suggest.php")) {
				body = utf8(empty(p.get("content")) || p.get("content").trim().isEmpty() ? "0" : "1");
			} else if (path.equals("/more_about_smile_1_1.html")) {
				body = utf8(ABOUT);
			} else if (path.equals("/api/api_open.php") || path.equals("/user/api_open.php")) {
				String r;
				synchronized (LOCK) {
					r = api(p);
				}
				body = utf8(r);
			} else {
				status = 404;
				body = utf8("not found");
			}
			System.out.println(ex.getRequestMethod() + " " + host + path + " " + p + " -> " + status + " " + body.length);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	static void params(Map<String, String> p, String s) {
		if (empty(s)) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (kv.isEmpty()) continue;
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** JSON of maps, lists, numbers and strings; non-ASCII is written as \\uXXXX so any charset reads it. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map<?, ?> m) {
			sb.append('{');
			for (Map.Entry<?, ?> e : m.entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof List<?> l) {
			sb.append('[');
			for (Object x : l) sb.append(sb.length() > 1 ? "," : "").append(json(x));
			return sb.append(']').toString();
		}
		if (o instanceof Number) return o.toString();
		sb.append('"');
		for (char c : String.valueOf(o).toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		seed();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 80), 64);
		server.createContext("/", StubServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("StubServer listening on 127.0.0.1:" + server.getAddress().getPort());
	}
}
