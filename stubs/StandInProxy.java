// Stand-in for the BungeeCord proxy and its players, which can't be had here: it loads plugins/*.jar with
// bungeecord-api's own PluginManager, runs scheduled tasks, prints what a player is sent.
// Lines: join NAME, chat NAME TEXT, end; any other line is a console command.
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class StandInProxy implements Answer<Object> {

    public static final Map<String, List<String>> SENT = new ConcurrentHashMap<>();
    public static final CommandSender CONSOLE = mock(CommandSender.class, new StandInProxy("CONSOLE"));

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2);
    private static final Logger LOGGER = Logger.getLogger("Proxy");
    private static final Map<String, ProxiedPlayer> PLAYERS = new ConcurrentHashMap<>();
    private static PluginManager pluginManager;
    private static TaskScheduler scheduler;

    private final String name;

    private StandInProxy(String name) {
        this.name = name;
    }

    public static PluginManager start() {
        ProxyServer proxy = mock(ProxyServer.class, new StandInProxy(null));
        scheduler = mock(TaskScheduler.class, new StandInProxy(null));
        ProxyServer.setInstance(proxy);
        pluginManager = new PluginManager(proxy);
        pluginManager.detectPlugins(new File("plugins"));
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        return pluginManager;
    }

    public static void join(String name) {
        ProxiedPlayer player = PLAYERS.computeIfAbsent(name, key -> mock(ProxiedPlayer.class, new StandInProxy(key)));
        pluginManager.callEvent(new ServerConnectEvent(player, null, ServerConnectEvent.Reason.JOIN_PROXY));
    }

    public static ChatEvent chat(String name, String text) {
        ProxiedPlayer player = PLAYERS.get(name);
        ChatEvent event = pluginManager.callEvent(new ChatEvent(player, null, text));
        if (!event.isCancelled() && event.isCommand()) pluginManager.dispatchCommand(player, text.substring(1));
        return event;
    }

    @Override
    public Object answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        switch (invocation.getMethod().getName()) {
            case "getLogger": return LOGGER;
            case "getPluginManager": return pluginManager;
            case "getScheduler": return scheduler;
            case "getName": return name;
            case "getUniqueId": return UUID.nameUUIDFromBytes(name.getBytes());
            case "schedule":
                // Only the four-argument delayed form is handled: the plugin argument is ignored
                // and null is returned, whereas BungeeCord's TaskScheduler returns a
                // ScheduledTask.
                EXECUTOR.schedule((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]);
                return null;
            case "sendMessage":
            case "disconnect":
                // On a real ProxiedPlayer, disconnect closes the connection; here it only records
                // the text, and the player stays in PLAYERS and can still chat.
                String text = invocation.getMethod().getName() + " " + (args[0] instanceof BaseComponent ? ComponentSerializer.toString((BaseComponent) args[0]) : args[0]);
                SENT.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(text);
                System.out.println(name + " <- " + text);
                return null;
            default: return RETURNS_MOCKS.answer(invocation);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("end"); ) {
            String[] words = line.split(" ", 3);
            if (words[0].equals("join")) join(words[1]);
            else if (words[0].equals("chat")) chat(words[1], words[2]);
            else pluginManager.dispatchCommand(CONSOLE, line);
        }
        System.exit(0);
    }
}
