// Stand-in for NeoForge's payload context: who a payload came from (or, on the client, the client's player).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
