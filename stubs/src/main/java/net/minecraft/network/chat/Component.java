// Stand-in for Minecraft's chat text.
package net.minecraft.network.chat;

public interface Component {
    String getString();
    Style getStyle();
    java.util.List<Component> getSiblings();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent empty() { return new MutableComponent(""); }
}
