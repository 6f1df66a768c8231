// Stand-in for Minecraft's client-side player base (skin lookup).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0F, profile);
        this.clientLevel = level;
        setUUID(profile.getId());
    }

    /**
     * Always false here; Minecraft reads the spectator game mode from the player's info.
     */
    public boolean isSpectator() {
        return false;
    }

    public boolean isCreative() {
        return false;
    }

    // The default skins: half of the UUIDs get the slim (Alex) model, the rest the wide (Steve) one.
    public PlayerSkin getSkin() {
        boolean slim = Math.floorMod(getUUID().hashCode(), 2) == 0;
        return slim ? new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), PlayerSkin.Model.SLIM)
                : new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);
    }
}
