/*
 * Drives the built plugin jar through StandInProxy against a live database. start copies the jar
 * into plugins, deletes any old config and drops the AntiBot table, so each run begins from
 * defaults. It then enables the plugin and opens a second connection with the credentials from the
 * newly written config. Tests join and chat as named players, then read back what each was sent
 * through sent and its BOT value through bot. Players and recorded messages live in static maps
 * for the whole run, so each test uses its own player names.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Each job through the real jar, the stand-in proxy and the MariaDB that .ci/run starts.
class AntiBotIT {

    static PluginManager pluginManager;
    static Configuration config;
    static Connection db;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(Path.of("plugins"));
        Files.copy(Path.of("AntiBot.jar"), Path.of("plugins/AntiBot.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Without this, values left from an earlier run would hide whether the plugin writes its
        // defaults.
        Files.deleteIfExists(Path.of("plugins/AntiBot/config.yml"));
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost/database", "username", "password")) {
            // Dropping the table means the plugin must create it on enable, and no BOT value from
            // an earlier run can leak in.
            connection.createStatement().execute("DROP TABLE IF EXISTS AntiBot");
        }
        pluginManager = StandInProxy.start();
        config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File("plugins/AntiBot/config.yml"));
        db = DriverManager.getConnection("jdbc:mysql://" + config.getString("MySQL.host") + "/" + config.getString("MySQL.database"), config.getString("MySQL.username"), config.getString("MySQL.password"));
    }

    static int bot(String name) throws Exception {
        PreparedStatement statement = db.prepareStatement("SELECT BOT FROM AntiBot WHERE NAME = ?");
        statement.setString(1, name);
        ResultSet result = statement.executeQuery();
        // -1 marks a name with no row, the same value MySQL.getAntiBotContains uses.
        return result.next() ? result.getInt(1) : -1;
    }

    static List<String> sent(String name, long millis) throws Exception {
        // The wait gives delayed tasks on the stub's executor time to run. The returned list is
        // the live one, so later sends still show up in it.
        Thread.sleep(millis);
        return StandInProxy.SENT.getOrDefault(name, List.of());
    }

    static String code(String name) throws Exception {
        // The 3000 ms wait passes the two-second delay, and the first message a player gets is
        // taken to be the code.
        Matcher matcher = Pattern.compile("Dein Code §8» §7(\\d+)").matcher(sent(name, 3000).get(0));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    void startWritesDefaultsAndCreatesTable() throws Exception {
        assertEquals("§8[§9AntiBot§8] §7Du wurdest vom AntiBot System gekickt§8!", config.getString("KickMessage"));
        assertTrue(db.getMetaData().getTables(null, null, "AntiBot", null).next());
    }

    @Test
    void commandAndAliasSendInfo() throws Exception {
        assertTrue(pluginManager.dispatchCommand(StandInProxy.CONSOLE, "antibot"));
        assertTrue(pluginManager.dispatchCommand(StandInProxy.CONSOLE, "ab"));
        List<String> sent = sent("CONSOLE", 0);
        // Six messages in all come from the two dispatches to the console.
        assertEquals(6, sent.size());
        assertEquals("sendMessage §7Proxycord AntiBot check by §cExampleDev§8.", sent.get(3));
    }

    @Test
    void joinWritesRowAndSendsCodeAfterTwoSeconds() throws Exception {
        StandInProxy.join("Newcomer");
        assertEquals(0, bot("Newcomer"));
        // Nothing has arrived after one second, and code waits three more, so the code lands one
        // to four seconds after the join.
        assertTrue(sent("Newcomer", 1000).isEmpty());
        assertTrue(code("Newcomer").matches("\\d{1,3}"));
    }

    @Test
    void chatWithCodeVerifiesAndOtherChatKicks() throws Exception {
        StandInProxy.join("Human");
        StandInProxy.join("Bot");
        assertTrue(StandInProxy.chat("Human", code("Human")).isCancelled());
        // Index 1, because index 0 is the code message.
        assertEquals("sendMessage " + config.getString("VerifyConfirm"), sent("Human", 0).get(1));
        assertEquals(1, bot("Human"));
        // Once verified, ordinary chat passes uncancelled.
        assertFalse(StandInProxy.chat("Human", "hello").isCancelled());
        // Appending a digit always yields a different string from the real code, so this is a
        // wrong answer.
        assertTrue(StandInProxy.chat("Bot", code("Bot") + "0").isCancelled());
        assertTrue(sent("Bot", 0).contains("disconnect " + config.getString("KickMessage")));
        assertEquals(0, bot("Bot"));
    }

    @Test
    void silentPlayerIsKickedAfterTwelveSecondsVerifiedOneIsNot() throws Exception {
        StandInProxy.join("Verified");
        // Setting BOT = 1 directly and joining again makes the plugin see an already verified
        // player on the second join.
        db.createStatement().executeUpdate("UPDATE AntiBot SET BOT = 1 WHERE NAME = 'Verified'");
        StandInProxy.join("Verified");
        StandInProxy.join("Silent");
        // No kick at 10.5 s but one by 13.5 s, which brackets a twelve-second timeout.
        assertFalse(sent("Silent", 10500).contains("disconnect " + config.getString("KickMessage")));
        assertTrue(sent("Silent", 3000).contains("disconnect " + config.getString("KickMessage")));
        // Verified got only the code from its first join: no second code and no kick followed.
        assertEquals(1, sent("Verified", 0).size());
        var plugin = pluginManager.getPlugin("AntiBot");
        // Reflection is needed because the test sees the plugin only through the Plugin type.
        assertEquals(Map.of(), plugin.getClass().getMethod("getRegisterCode").invoke(plugin));
    }
}
