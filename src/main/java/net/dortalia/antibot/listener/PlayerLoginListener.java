/*
 * Starts verification when a player first connects through the proxy. The player's row is created,
 * and if its BOT flag is 0, a random code from 0 to 999 is stored in the shared map. The code is
 * shown in a hover tooltip two seconds later. Twelve seconds after joining, the code is dropped
 * and the player is disconnected unless the chat listener has set the flag to 1 in the meantime.
 */
package net.dortalia.antibot.listener;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import net.dortalia.antibot.AntiBot;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerLoginListener implements Listener {

    /**
     * SecureRandom keeps each code hard to predict from earlier ones.
     */
    private static final SecureRandom CODE_RANDOM = new SecureRandom();

    @EventHandler
    public void onLogin(ServerConnectEvent event){
        // Switching servers inside the network also fires this event; only the initial join starts
        // a check.
        if(event.getReason() != ServerConnectEvent.Reason.JOIN_PROXY) return;
        ProxiedPlayer player = event.getPlayer();
        AntiBot.getAntiBot().getMySQL().createPlayer(player.getUniqueId().toString(),player.getName());
        if(AntiBot.getAntiBot().getMySQL().getAntiBotContains(player.getUniqueId().toString(),player.getName()) == 0){
            AntiBot.getAntiBot().getRegisterCode().put(player, CODE_RANDOM.nextInt(1000));
            TextComponent component = new TextComponent((String)AntiBot.getAntiBot().getConfiguration().get("JoinMessage"));
            component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§9Dein Code §8» §7"+AntiBot.getAntiBot().getRegisterCode().get(player)).create()));
            ProxyServer.getInstance().getScheduler().schedule(AntiBot.getAntiBot(), new Runnable() {
                @Override
                public void run() {
                    player.sendMessage(component);
                }
            }, 2, TimeUnit.SECONDS);
            ProxyServer.getInstance().getScheduler().schedule(AntiBot.getAntiBot(), new Runnable() {


                @Override
                public void run() {
                    // Dropping the code ends the window, so later chat can no longer match the
                    // numeric code.
                    AntiBot.getAntiBot().getRegisterCode().remove(player);
                    if(AntiBot.getAntiBot().getMySQL().getAntiBotContains(player.getUniqueId().toString(),player.getName()) == 1) return;
                    player.disconnect(AntiBot.getAntiBot().getKickMessage());
            }
        }, 12, TimeUnit.SECONDS);
        }
    }
}
