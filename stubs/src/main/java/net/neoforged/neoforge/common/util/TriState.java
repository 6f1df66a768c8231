// Stand-in for NeoForge's three-valued switch.
package net.neoforged.neoforge.common.util;

public enum TriState { TRUE, DEFAULT, FALSE }
