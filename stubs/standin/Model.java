/*
 * The stand-in MainSM's model (see MainSM): what the real monitor would learn from the grid.
 * Applications are given as NAME:PROCESSES:NODES, all in one site; a process of rank r runs on
 * node r % NODES. Node information is this machine's. Every answer is computed from the model
 * and the requests so far: attach, thread control, conditional services (CSRs), timers,
 * counters and integrators. Events of the monitored application come as lines (see event).
 */
package standin;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.sun.security.auth.module.UnixSystem;

public class Model {

	// status codes of the monitor's replies
	static final int OK = 0, CSR_DEFINED = 2, CSR_ENABLED = 4, CSR_DISABLED = 6, CSR_DELETED = 8,
			CSR_TRIGGERED = 10, SYNTAX_ERROR = 16, UNKNOWN_SERVICE = 18, UNKNOWN_OBJECT = 24,
			PARAMETER_ERROR = 28;
	// process states in the dynamic information
	static final int RUNNING = 0, STOPPED = 1, TERMINATED = 2, SUSPENDED = 3;

	static final List<String> CONDITIONS = Arrays.asList("thread_has_been_stopped",
			"thread_has_been_continued", "thread_has_terminated", "proc_has_been_stopped",
			"proc_has_been_continued", "proc_has_terminated", "thread_creates_proc",
			"thread_executes_probe", "patop_lib_call_started", "patop_lib_call_ended", "timer_has_expired");

	record Frag(String objList, int status, String result) {}
	record Sym(String name) {
		public String toString() {
			return name;
		}
	}
	record Call(String name, List<Object> args) {}

	static class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** An object of the monitor; it prints as its token. */
	static class Obj {
		final String token;
		String name;

		Obj(String token, String name) {
			this.token = token;
			this.name = name;
		}

		public String toString() {
			return token;
		}
	}
	static class Site extends Obj {
		Site(String token, String name) {
			super(token, name);
		}
	}
	static class Node extends Obj {
		Node(String token, String name) {
			super(token, name);
		}
	}
	static class App extends Obj {
		final List<Proc> procs = new ArrayList<>();

		App(String token, String name) {
			super(token, name);
		}
	}
	static class Proc extends Obj {
		App app;
		int rank, localId, state = RUNNING;
		Node node;
		double cpu, since;

		Proc(String token, App app, int rank, Node node, int localId, double now) {
			super(token, null);
			this.app = app;
			this.rank = rank;
			this.node = node;
			this.localId = localId;
			since = now;
		}

		double cpu(double now) {
			return cpu + (state == RUNNING ? now - since : 0);
		}

		void setState(int newState, double now) {
			cpu = cpu(now);
			since = now;
			state = newState;
		}
	}
	static class Csr extends Obj {
		MainSM.Conn owner;
		int request;
		Call condition;
		List<Call> actions;
		boolean enabled;

		Csr(String token) {
			super(token, null);
		}
	}
	static class Timer extends Obj {
		int millis;
		List<Node> nodes;
		ScheduledFuture<?> armed;

		Timer(String token) {
			super(token, null);
		}
	}
	/** Counter: a global one adds up; a local one keeps a value per thread. */
	static class Counter extends Obj {
		Map<String, Double> values = new HashMap<>();
		double start;

		Counter(String token, double start) {
			super(token, null);
			this.start = start;
		}
	}
	static class Integrator extends Obj {
		double integral, current;

		Integrator(String token) {
			super(token, null);
		}
	}

	private final long startNanos = System.nanoTime();
	private final Site site;
	private final List<Node> nodes = new ArrayList<>();
	private final List<App> apps = new ArrayList<>();
	private final List<String> functions;
	private final Map<String, Obj> objects = new LinkedHashMap<>();
	private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
		java.lang.Thread thread = new java.lang.Thread(r, "MainSM clock");
		thread.setDaemon(true);
		return thread;
	});
	private int serial;

	public Model(List<String> appSpecs, List<String> functions) throws Exception {
		this.functions = functions;
		site = add(new Site("site_0", "local"));
		String host = InetAddress.getLocalHost().getHostName();
		for (String spec : appSpecs) {
			String[] part = spec.split(":");
			int procs = part.length > 1 ? Integer.parseInt(part[1]) : 1;
			int nodeCount = part.length > 2 ? Integer.parseInt(part[2]) : 1;
			while (nodes.size() < nodeCount)
				nodes.add(add(new Node("node_" + nodes.size(), host)));
			App app = add(new App("app_" + apps.size(), part[0]));
			apps.add(app);
			for (int rank = 0; rank < procs; rank++)
				newProcess(app, nodes.get(rank % nodeCount));
		}
	}

	private <T extends Obj> T add(T obj) {
		objects.put(obj.token, obj);
		return obj;
	}

	private Proc newProcess(App app, Node node) {
		int rank = app.procs.size();
		Proc proc = add(new Proc("p_" + app.token.substring(4) + "_" + rank, app, rank, node,
				1000 + objects.size(), now()));
		app.procs.add(proc);
		return proc;
	}

	/** The monitor's clock: seconds since it started. */
	double now() {
		return (System.nanoTime() - startNanos) / 1e9;
	}

	/** Answers one request of a tool. */
	synchronized void request(MainSM.Conn conn, int requestId, String text) {
		List<Frag> first = new ArrayList<>(), second = new ArrayList<>();
		boolean direct = text.startsWith(":");
		try {
			Parser parser = new Parser(text);
			if (direct) {
				parser.pos++;
				List<Call> calls = parser.calls();
				if (calls.isEmpty())
					throw parser.syntax();
				for (Call call : calls)
					second.addAll(call(call, null));
			} else {
				first.add(new Frag("", CSR_DEFINED, define(conn, requestId, parser).token));
			}
		} catch (Failure e) {
			(direct ? second : first).add(new Frag("", e.status, e.getMessage()));
		}
		conn.send(requestId, first, second);
	}

	/** Defines a CSR: CONDITION : ACTIONS. */
	private Csr define(MainSM.Conn conn, int requestId, Parser parser) {
		Call condition = parser.call();
		parser.expect(':');
		List<Call> actions = parser.calls();
		if (!CONDITIONS.contains(condition.name()))
			throw new Failure(UNKNOWN_SERVICE, "Unknown condition: " + condition.name());
		list(condition.args(), 0, Obj.class);
		Csr csr = add(new Csr("csr_" + serial++));
		csr.owner = conn;
		csr.request = requestId;
		csr.condition = condition;
		csr.actions = actions;
		return csr;
	}

	/** Forgets the CSRs of a tool that has gone. */
	synchronized void closed(MainSM.Conn conn) {
		objects.values().removeIf(o -> o instanceof Csr && ((Csr) o).owner == conn);
	}

	/** Runs a service; ctx holds the event's values when it runs as an action of a CSR. */
	private List<Frag> call(Call call, Map<String, Object> ctx) {
		List<Object> a = ctx == null ? call.args() : substitute(call.args(), ctx);
		String thread = ctx == null ? "" : String.valueOf(ctx.get("thread"));
		double now = now();
		List<Frag> result = new ArrayList<>();
		switch (call.name()) {
		case "mon_get_applist":
			return one("", join(apps.stream().map(app -> app.name).collect(Collectors.toList())));
		case "app_attach2":
			for (App app : apps)
				if (app.name.equals(arg(a, 0, String.class)))
					return one(app.token, "");
			throw new Failure(UNKNOWN_OBJECT, "Unknown application: " + a.get(0));
		case "app_get_proclist": {
			List<App> list = list(a, 0, App.class);
			List<Object> triples = new ArrayList<>();
			for (App app : list)
				for (Proc proc : app.procs)
					triples.addAll(Arrays.asList(site, proc.node, proc));
			return one(join(list), triples.size() / 3 + "," + format(triples));
		}
		case "mon_get_nodelist":
			return one("", nodes.size() + "," + format(nodes));
		case "site_attach": case "site_detach":
			return one(join(list(a, 0, Site.class)), "");
		case "node_attach": case "node_detach":
			return one(join(list(a, 0, Node.class)), "");
		case "proc_attach": case "proc_detach":
			return one(join(list(a, 0, Proc.class)), "");
		case "site_get_info":
			for (Site s : list(a, 0, Site.class))
				result.add(new Frag(s.token, OK, format(s.name)));
			return result;
		case "node_get_info":
			for (Node n : list(a, 0, Node.class))
				result.add(new Frag(n.token, OK, join(Arrays.asList(n.name, System.getProperty("os.name"),
						System.getProperty("os.version"), System.getProperty("os.arch")))));
			return result;
		case "proc_get_info": {
			int mask = arg(a, 1, Integer.class);
			UnixSystem user = new UnixSystem();
			for (Proc p : list(a, 0, Proc.class)) {
				List<Object> info = new ArrayList<>();
				if ((mask & 15) != 0)
					info.addAll(Arrays.asList(p.rank, Arrays.asList(p.app.name, Integer.toString(p.rank)),
							(int) user.getUid(), (int) user.getGid()));
				if ((mask & 3840) != 0)
					info.addAll(Arrays.asList(p.node, p.localId, p.state, p.cpu(now)));
				result.add(new Frag(p.token, OK, join(info)));
			}
			return result;
		}
		case "symtab_proc_get_functions":
			for (Proc p : list(a, 0, Proc.class)) {
				List<Object> info = new ArrayList<>();
				// The function addresses are made up. Function i spans 4096*(i+1) to
				// 4096*(i+1)+4095, so with the list main,f the second function covers 8192 to
				// 12287. Every process gets the same functions, taken from the --functions option.
				// The real MainSM reads these from each process's symbol table instead.
				for (int i = 0; i < functions.size(); i++)
					info.addAll(Arrays.asList(functions.get(i), p.app.name, 4096 * (i + 1), 4096 * (i + 1) + 4095));
				result.add(new Frag(p.token, OK, join(info)));
			}
			return result;
		case "thread_stop": case "thread_continue": case "thread_suspend": case "thread_resume":
		case "proc_terminate": {
			List<Proc> list = list(a, 0, Proc.class);
			for (Proc p : list)
				control(p, call.name(), now);
			return one(join(list), "");
		}
		case "csr_enable": case "csr_disable": case "csr_delete": {
			List<Csr> list = list(a, 0, Csr.class);
			for (Csr csr : list) {
				csr.enabled = call.name().equals("csr_enable");
				int status = csr.enabled ? CSR_ENABLED : call.name().equals("csr_disable") ? CSR_DISABLED : CSR_DELETED;
				if (status == CSR_DELETED)
					objects.remove(csr.token);
				csr.owner.send(csr.request, Arrays.asList(new Frag(csr.token, status, "")), new ArrayList<>());
			}
			return one(join(list), "");
		}
		case "timer_create": {
			Timer timer = add(new Timer("tmr_" + serial++));
			timer.millis = arg(a, 0, Integer.class);
			timer.nodes = list(a, 1, Node.class);
			arm(timer);
			return one("", format(Arrays.asList(timer)));
		}
		case "timer_enable": case "timer_disable": case "timer_delete": {
			List<Timer> list = list(a, 0, Timer.class);
			for (Timer timer : list) {
				if (timer.armed != null)
					timer.armed.cancel(false);
				timer.armed = null;
				if (call.name().equals("timer_enable"))
					arm(timer);
				if (call.name().equals("timer_delete"))
					objects.remove(timer.token);
			}
			return one(join(list), "");
		}
		case "pa_counter_global_create": case "pa_counter_local_create":
			if (call.name().contains("local"))
				arg(a, 0, List.class);
			return one("", add(new Counter("cnt_" + serial++, now)).token);
		case "pa_integrator_global_create": case "pa_integrator_local_create":
			if (call.name().contains("local"))
				arg(a, 0, List.class);
			return one("", add(new Integrator("int_" + serial++)).token);
		case "pa_counter_global_delete": case "pa_counter_local_delete":
		case "pa_integrator_global_delete": case "pa_integrator_local_delete": {
			List<? extends Obj> list = call.name().contains("counter") ? list(a, 0, Counter.class) : list(a, 0, Integrator.class);
			for (Obj o : list)
				objects.remove(o.token);
			return one(join(list), "");
		}
		case "pa_counter_global_increment": case "pa_counter_local_increment": {
			Counter c = list(a, 0, Counter.class).get(0);
			c.values.merge(call.name().contains("local") ? thread : "", number(a, 1), Double::sum);
			return one(c.token, "");
		}
		case "pa_counter_global_read": case "pa_counter_local_read": {
			Counter c = list(a, 0, Counter.class).get(0);
			List<Object> value;
			if (call.name().contains("global"))
				value = Arrays.asList(c.values.values().stream().mapToDouble(d -> d).sum(), now, c.start);
			else if (c.values.isEmpty())
				value = Arrays.asList(0, 0, 0);
			else
				value = Arrays.asList(c.values.values().stream().mapToDouble(d -> d).min().getAsDouble(),
						c.values.values().stream().mapToDouble(d -> d).max().getAsDouble(),
						c.values.values().stream().mapToDouble(d -> d).sum());
			if (number(a, 1) != 0) {
				c.values.clear();
				c.start = now;
			}
			return one(c.token, join(value));
		}
		case "pa_integrator_global_increment": case "pa_integrator_local_increment":
		case "patop_integrator_global_increment": case "patop_integrator_local_increment": {
			Integrator i = list(a, 0, Integrator.class).get(0);
			i.integral += number(a, 1) * number(a, 2);
			i.current += number(a, 1);
			return one(i.token, "");
		}
		case "pa_integrator_global_read": case "pa_integrator_local_read": {
			Integrator i = list(a, 0, Integrator.class).get(0);
			String value = join(Arrays.asList(i.integral, i.current));
			if (number(a, 2) != 0)
				i.integral = 0;
			return one(i.token, value);
		}
		case "print":
			return one(thread, join(a));
		default:
			throw new Failure(UNKNOWN_SERVICE, "Unknown service: " + call.name());
		}
	}

	/** Thread control and terminate, raising the conditions of the thread and its process. */
	private void control(Proc p, String service, double now) {
		if (p.state == TERMINATED)
			return;
		Map<String, Object> ctx = context(p, now);
		switch (service) {
		case "thread_stop":
			p.setState(STOPPED, now);
			fire("has_been_stopped", p, null, ctx);
			break;
		case "thread_continue":
			p.setState(RUNNING, now);
			fire("has_been_continued", p, null, ctx);
			break;
		case "thread_suspend":
			p.setState(SUSPENDED, now);
			break;
		case "thread_resume":
			p.setState(RUNNING, now);
			break;
		default:
			p.setState(TERMINATED, now);
			fire("has_terminated", p, null, ctx);
		}
	}

	private Map<String, Object> context(Proc p, double time) {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("time", time);
		ctx.put("site", site);
		ctx.put("node", p.node);
		ctx.put("process", p);
		ctx.put("thread", p);
		return ctx;
	}

	private void arm(Timer timer) {
		timer.armed = clock.schedule(() -> expire(timer), timer.millis, TimeUnit.MILLISECONDS);
	}

	private synchronized void expire(Timer timer) {
		if (timer.armed == null || !objects.containsKey(timer.token))
			return;
		timer.armed = null;
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("time", now());
		ctx.put("site", site);
		ctx.put("node", timer.nodes.isEmpty() ? nodes.get(0) : timer.nodes.get(0));
		fire("has_expired", timer, null, ctx);
	}

	/**
	 * Runs the CSRs whose condition is KIND of the subject (and names match, where given); a CSR
	 * whose actions print something tells its tool with the printed values.
	 */
	private void fire(String kind, Obj subject, String match, Map<String, Object> ctx) {
		for (Obj o : new ArrayList<>(objects.values())) {
			if (!(o instanceof Csr))
				continue;
			Csr csr = (Csr) o;
			List<Object> args = csr.condition.args();
			if (!csr.enabled || !csr.condition.name().endsWith("_" + kind)
					|| !(args.get(0) instanceof List ? format(args.get(0)) : "[" + args.get(0) + "]")
							.matches(".*[\\[,]" + subject.token + "[\\],].*")
					|| match != null && !(args.size() > 1 && match.equals(args.get(1))))
				continue;
			List<Frag> printed = new ArrayList<>();
			boolean prints = false;
			for (Call action : csr.actions) {
				boolean output = action.name().equals("print") || action.name().endsWith("_read");
				try {
					List<Frag> frags = call(action, ctx);
					if (output)
						printed.addAll(frags);
					prints |= output;
				} catch (Failure e) {
					printed.add(new Frag("", e.status, e.getMessage()));
					prints = true;
				}
			}
			if (prints)
				csr.owner.send(csr.request, Arrays.asList(new Frag(csr.token, CSR_TRIGGERED, "")), printed);
		}
	}

	/**
	 * An event of the monitored application, typed as a line:
	 * libcall PROCESS LIB SECONDS, probe PROCESS NAME [ARG...], fork PROCESS.
	 */
	public synchronized String event(String line) {
		String[] w = line.trim().split("\\s+");
		Obj o = w.length > 1 ? objects.get(w[1]) : null;
		if (!(o instanceof Proc))
			throw new IllegalArgumentException("Usage: libcall PROCESS LIB SECONDS | probe PROCESS NAME [ARG...] | fork PROCESS");
		Proc p = (Proc) o;
		double now = now();
		Map<String, Object> ctx = context(p, now);
		if (w[0].equals("libcall") && w.length == 4) {
			ctx.put("potential", 1);
			fire("lib_call_started", p, w[2], ctx);
			fire("lib_call_ended", p, w[2], context(p, now + Double.parseDouble(w[3])));
			return "library call of " + p + " to " + w[2];
		}
		if (w[0].equals("probe") && w.length >= 3) {
			for (int i = 3; i < w.length; i++)
				ctx.put("par" + (i - 2), new Parser(w[i]).value());
			fire("executes_probe", p, w[2], ctx);
			return "probe " + w[2] + " of " + p;
		}
		if (w[0].equals("fork") && w.length == 2) {
			Proc child = newProcess(p.app, p.node);
			ctx.put("new_proc", child);
			fire("creates_proc", p, null, ctx);
			return "new process " + child;
		}
		throw new IllegalArgumentException("Usage: libcall PROCESS LIB SECONDS | probe PROCESS NAME [ARG...] | fork PROCESS");
	}

	private List<Object> substitute(List<Object> args, Map<String, Object> ctx) {
		List<Object> result = new ArrayList<>();
		for (Object arg : args) {
			if (arg instanceof List)
				arg = substitute((List<Object>) arg, ctx);
			else if (arg instanceof Sym && arg.toString().startsWith("$")) {
				Object value = ctx.get(arg.toString().substring(1));
				if (value == null)
					throw new Failure(PARAMETER_ERROR, "Unknown context parameter: " + arg);
				arg = value;
			}
			result.add(arg);
		}
		return result;
	}

	private static <T> T arg(List<Object> args, int i, Class<T> type) {
		if (i >= args.size() || !type.isInstance(args.get(i)))
			throw new Failure(PARAMETER_ERROR, "Parameter " + (i + 1) + " missing or of a wrong type.");
		return type.cast(args.get(i));
	}

	private static double number(List<Object> args, int i) {
		return arg(args, i, Number.class).doubleValue();
	}

	/** The objects of the type that argument i names: a list of tokens, or one token. */
	private <T extends Obj> List<T> list(List<Object> args, int i, Class<T> type) {
		if (i >= args.size())
			throw new Failure(PARAMETER_ERROR, "Parameter " + (i + 1) + " missing.");
		List<T> result = new ArrayList<>();
		for (Object item : args.get(i) instanceof List ? (List<?>) args.get(i) : Arrays.asList(args.get(i))) {
			Object o = item instanceof Sym ? objects.get(item.toString()) : item;
			if (!type.isInstance(o))
				throw new Failure(UNKNOWN_OBJECT, "Unknown object: " + format(item));
			result.add(type.cast(o));
		}
		return result;
	}

	private static List<Frag> one(String objList, String result) {
		return new ArrayList<>(Arrays.asList(new Frag(objList, OK, result)));
	}

	/** Reply text of a value: tokens bare, strings quoted, lists in brackets. */
	static String format(Object v) {
		if (v instanceof List)
			return "[" + join((List<?>) v) + "]";
		if (v instanceof String)
			return "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		return String.valueOf(v);
	}

	static String join(List<?> list) {
		return list.stream().map(Model::format).collect(Collectors.joining(","));
	}

	/** Reads request text: calls NAME(ARGS) with tokens, "strings", numbers and [lists]. */
	static class Parser {
		private static final String WORD = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.~$";
		final String s;
		int pos;

		Parser(String s) {
			this.s = s;
		}

		List<Call> calls() {
			List<Call> calls = new ArrayList<>();
			while (skip() < s.length())
				calls.add(call());
			return calls;
		}

		Call call() {
			skip();
			int begin = pos;
			while (pos < s.length() && WORD.indexOf(s.charAt(pos)) >= 0)
				pos++;
			String name = s.substring(begin, pos);
			expect('(');
			return new Call(name, items(')'));
		}

		void expect(char c) {
			if (skip() >= s.length() || s.charAt(pos++) != c)
				throw syntax();
		}

		private List<Object> items(char close) {
			List<Object> items = new ArrayList<>();
			if (skip() < s.length() && s.charAt(pos) == close) {
				pos++;
				return items;
			}
			while (true) {
				items.add(value());
				if (skip() >= s.length())
					throw syntax();
				char c = s.charAt(pos++);
				if (c == close)
					return items;
				if (c != ',')
					throw syntax();
			}
		}

		Object value() {
			if (skip() >= s.length())
				throw syntax();
			char c = s.charAt(pos++);
			if (c == '[')
				return items(']');
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				while (pos < s.length() && s.charAt(pos) != '"') {
					if (s.charAt(pos) == '\\')
						pos++;
					if (pos < s.length())
						b.append(s.charAt(pos++));
				}
				if (pos++ >= s.length())
					throw syntax();
				return b.toString();
			}
			int begin = --pos;
			while (pos < s.length() && WORD.indexOf(s.charAt(pos)) >= 0)
				pos++;
			String word = s.substring(begin, pos);
			if (word.isEmpty())
				throw syntax();
			try {
				return Integer.parseInt(word);
			} catch (NumberFormatException e) {
			}
			try {
				return Double.parseDouble(word);
			} catch (NumberFormatException e) {
				return new Sym(word);
			}
		}

		private int skip() {
			while (pos < s.length() && s.charAt(pos) == ' ')
				pos++;
			return pos;
		}

		Failure syntax() {
			return new Failure(SYNTAX_ERROR, "Syntax error at " + pos + ": " + s);
		}
	}
}
