/*
 * Runs a BungeeCord proxy plugin that makes newly joining players prove they are human by typing a
 * numeric code in chat. On load it keeps a static reference to itself, reads the YAML
 * configuration and creates the shared code map. On enable it opens the MySQL connection, makes
 * sure the table exists, and registers the two listeners and the command. The listeners reach the
 * database, messages and code map through the static getAntiBot accessor, so onLoad must run
 * before any event arrives.
 */
package net.dortalia.antibot;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import net.dortalia.antibot.commands.antibot;
import net.dortalia.antibot.listener.PlayerChatListener;
import net.dortalia.antibot.listener.PlayerLoginListener;
import net.dortalia.antibot.mysql.MySQL;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class AntiBot extends Plugin {

    /**
     * Set in onLoad and read by the listeners; it is null until the proxy loads the plugin.
     */
    private static AntiBot antiBot;

    private String prefix, kickMessage, verifyConfirm, verifyFalse;

    private MySQL mySQL;

    /**
     * Holds each player's pending verification code. The login listener writes it, and its timeout
     * task removes it. A concurrent map is used because scheduler tasks and event handlers may
     * touch it from different threads.
     */
    private ConcurrentHashMap<ProxiedPlayer, Integer> registerCode;

    private File folder = new File("plugins//AntiBot");
    private File file = new File("plugins//AntiBot//", "config.yml");
    private Configuration configuration;

    @Override
    public void onLoad() {
        antiBot = this;
        // The message fields below are read from the configuration, so it must be loaded first.
        this.loadConfig();
        this.prefix = (String) configuration.get("Prefix");
        this.kickMessage = (String) configuration.get("KickMessage");
        this.verifyConfirm = (String) configuration.get("VerifyConfirm");
        this.verifyFalse = (String) configuration.get("VerifyFalse");
        this.registerCode = new ConcurrentHashMap<>();
        super.onLoad();
    }

    @Override
    public void onEnable() {
        this.ConnectMYSQL();
        ProxyServer.getInstance().getPluginManager().registerListener(this, new PlayerLoginListener());
        ProxyServer.getInstance().getPluginManager().registerListener(this, new PlayerChatListener());
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new antibot());
        super.onEnable();
    }

    @Override
    public void onDisable() {
        super.onDisable();
    }

    private void ConnectMYSQL(){
        this.mySQL = new MySQL((String)configuration.get("MySQL.host"), (String)configuration.get("MySQL.database"), (String)configuration.get("MySQL.username"), (String)configuration.get("MySQL.password"));
        this.mySQL.connect();
        // Each row holds a UUID, a name and a BOT flag; the listeners treat 0 as unverified and 1
        // as verified.
        this.mySQL.update("CREATE TABLE IF NOT EXISTS AntiBot(UUID varchar(64), NAME varchar(16), BOT int)");
    }

    private void loadConfig(){
        try {
            if (!folder.exists()) folder.mkdir();
            if (!file.exists()) file.createNewFile();
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            // A present Prefix key marks the file as already filled, so existing settings are
            // kept. Otherwise the defaults are written, saved and loaded back.
            if (configuration.get("Prefix") != null) return;
            configuration.set("Prefix", "§8[§9AntiBot§8] §7");
            configuration.set("KickMessage", "§8[§9AntiBot§8] §7Du wurdest vom AntiBot System gekickt§8!");
            configuration.set("JoinMessage", "§8[§9AntiBot§8] §7Hey, gehe über den Text um deinen Verifizierungs Code zu sehen§8!");
            configuration.set("VerifyConfirm", "§8[§9AntiBot§8] §7Du wurdest erfolgreich Verifiziert§8!");
            configuration.set("MySQL.host", "127.0.0.1");
            configuration.set("MySQL.port", "25565");
            configuration.set("MySQL.database", "database");
            configuration.set("MySQL.username", "username");
            configuration.set("MySQL.password", "password");
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException ignored) {}
    }

    public MySQL getMySQL() {
        return mySQL;
    }

    public String getKickMessage() {
        // Lets a config value write a line break as the two characters backslash and n, so
        // "Kicked\nBye" is shown on two lines.
        return kickMessage.replace("\\n", "\n");
    }

    public static AntiBot getAntiBot() {
        return antiBot;
    }

    public String getPrefix() {
        return prefix;
    }

    public ConcurrentHashMap<ProxiedPlayer, Integer> getRegisterCode() {
        return registerCode;
    }

    public File getFile() {
        return file;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public String getVerifyConfirm() {
        return verifyConfirm;
    }

    public String getVerifyFalse() {
        return verifyFalse;
    }
}
