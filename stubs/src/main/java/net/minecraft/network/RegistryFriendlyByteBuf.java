// Stand-in for Minecraft's packet buffer that also carries registry access (not needed by the stand-in host).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
