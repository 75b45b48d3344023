/*
 * Keeps one BOT flag per player UUID in the AntiBot table over a single shared JDBC connection.
 * connect must run first, because prepare uses that connection. createPlayer adds a row only for
 * an unknown UUID, starting BOT at 0; setAntiBotContains later rewrites the flag and name. SQL
 * errors are printed, not thrown, so callers see -1 or no change.
 */
package net.dortalia.antibot.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MySQL {

    private String host, database, username, password;

    private Connection connection;

    public MySQL(String host, String database, String username, String password) {
        this.host = host;
        this.database = database;
        this.username = username;
        this.password = password;
    }

    public void connect() {
        try {
            connection = DriverManager.getConnection("jdbc:mysql://" + host + "/" + database, username, password);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(String qry, Object... values) {
        try (PreparedStatement statement = prepare(qry, values)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createPlayer(String uuid, String name) {
        // -1 means no row or a failed lookup, so an existing row keeps its BOT value whether it is
        // 0 or 1.
        if (getAntiBotContains(uuid, name) != -1) return;
        update("INSERT INTO AntiBot(UUID, NAME, BOT) VALUES (?, ?, 0)", uuid, name);
    }

    public int getAntiBotContains(String uuid, String name) {
        try (PreparedStatement statement = prepare("SELECT BOT FROM AntiBot WHERE UUID = ?", uuid); ResultSet result = statement.executeQuery()) {
            // Returns the BOT of the first matching row, or -1 when there is none.
            return result.next() ? result.getInt("BOT") : -1;
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setAntiBotContains(String uuid, int bot, String name) {
        update("UPDATE AntiBot SET BOT = ?, NAME = ? WHERE UUID = ?", bot, name, uuid);
    }

    private PreparedStatement prepare(String qry, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(qry);
        // JDBC indexes start at 1, so values[0] fills the first ?; setAntiBotContains therefore
        // passes bot, name, uuid in the order SET BOT, NAME and then WHERE UUID.
        for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
        return statement;
    }
}
