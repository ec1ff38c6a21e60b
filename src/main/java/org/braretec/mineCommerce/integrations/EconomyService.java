package org.braretec.mineCommerce.integrations;

import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Deposits and withdraws through Vault's Economy. The provider is looked up at each call, since an
 * economy plugin may register after this plugin enables.
 */
public class EconomyService {
    private final Logger logger;

    public EconomyService(Logger logger) {
        this.logger = logger;
    }

    /**
     * True only while some plugin has registered an economy provider.
     */
    public boolean isAvailable() {
        return economy() != null;
    }

    /**
     * False when there is no provider or the transaction fails; a failed transaction is logged.
     */
    public boolean deposit(Player player, double amount) {
        Economy eco = economy();
        if (eco == null) return false;
        return succeeded(eco.depositPlayer(player, amount), "deposit", amount);
    }

    /** Takes an OfflinePlayer, so revoke works for online and offline players alike. */
    public boolean withdraw(OfflinePlayer player, double amount) {
        Economy eco = economy();
        if (eco == null) return false;
        return succeeded(eco.withdrawPlayer(player, amount), "withdraw", amount);
    }

    private boolean succeeded(EconomyResponse response, String what, double amount) {
        // A null response counts as a failure.
        if (response != null && response.transactionSuccess()) return true;
        logger.warning("Vault " + what + " of " + amount + " failed");
        return false;
    }

    /**
     * Null when Vault is missing or no economy is registered yet.
     */
    private Economy economy() {
        try {
            RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
            return rsp == null ? null : rsp.getProvider();
        } catch (NoClassDefFoundError e) {
            // Vault is not installed, so its API classes are missing.
            return null;
        }
    }
}
