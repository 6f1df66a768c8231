// Stand-in for Minecraft's block position argument: three numbers, each absolute or relative with ~.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public record Coordinates(String[] parts) {
        BlockPos resolve(Vec3 origin) {
            double[] base = {origin.x, origin.y, origin.z};
            int[] out = new int[3];
            for (int i = 0; i < 3; i++) {
                String p = parts[i];
                out[i] = p.startsWith("~") ? (int) Math.floor(base[i] + (p.length() > 1 ? Double.parseDouble(p.substring(1)) : 0)) : Integer.parseInt(p);
            }
            return new BlockPos(out[0], out[1], out[2]);
        }
    }

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().getPosition());
    }

    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        String[] parts = new String[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) { if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.error("Incomplete (expected 3 coordinates)", reader); reader.skip(); }
            String part = reader.readUnquotedString();
            // Accepts only ~ or integers; Minecraft also takes ^ local coordinates.
            if (!part.matches("~(-?[0-9]+(\\.[0-9]+)?)?|-?[0-9]+")) throw CommandSyntaxException.error("Expected integer or relative coordinate", reader);
            parts[i] = part;
        }
        return new Coordinates(parts);
    }
}
