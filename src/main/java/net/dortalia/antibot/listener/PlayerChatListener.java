/*
 * Handles chat from players whose BOT flag is not 1. A message equal to the player's pending code
 * sets the flag to 1; any other message sets it to 0 and disconnects the player.
 */
package net.dortalia.antibot.listener;

import net.dortalia.antibot.AntiBot;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerChatListener implements Listener {

    @EventHandler
    public void onChat(ChatEvent event){
        ProxiedPlayer player = (ProxiedPlayer)event.getSender();
        if(AntiBot.getAntiBot().getMySQL().getAntiBotContains(player.getUniqueId().toString(),player.getName()) == 1) return;
        // An unverified player's first message must be the code, otherwise the player is kicked
        if(event.getMessage().equals(""+AntiBot.getAntiBot().getRegisterCode().get(player))){
            player.sendMessage(AntiBot.getAntiBot().getVerifyConfirm());
            AntiBot.getAntiBot().getMySQL().setAntiBotContains(player.getUniqueId().toString(), 1,player.getName());
            // Cancelling keeps the typed code from being passed on as chat.
            event.setCancelled(true);
        }else{
            AntiBot.getAntiBot().getMySQL().setAntiBotContains(player.getUniqueId().toString(), 0,player.getName());
            player.disconnect(AntiBot.getAntiBot().getKickMessage());
            event.setCancelled(true);
        }
    }
}
