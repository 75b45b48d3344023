/*
 * Registers the /antibot command with the alias ab and no permission node; it only sends the
 * sender three fixed chat lines about the plugin.
 */
package net.dortalia.antibot.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class antibot extends Command {

    public antibot() {
        super("antibot", null, new String[]{"ab"});
    }

    @Override
    public void execute(CommandSender commandSender, String[] strings) {
        commandSender.sendMessage("§7Proxycord AntiBot check by §cExampleDev§8.");
        commandSender.sendMessage(" §8» §7This plugin was made by §cnetwork.example §4Owner §8| §4ExampleDev");
        commandSender.sendMessage(" §8» §7If you decompile this plugin§8, §7you can get a ");


    }
}
