// Stand-in for Minecraft's per-player game mode holder and its block interactions.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType mode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return mode; }
    public void setGameModeForPlayer(GameType mode) { this.mode = mode; }

    /** Breaking: the break event, then the block is removed and dropped as an item. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || mode == GameType.ADVENTURE || mode == GameType.SPECTATOR) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        // Container contents are wiped rather than spilled, unlike Minecraft, where breaking a
        // chest drops what it holds.
        if (level.getBlockEntity(pos) instanceof net.minecraft.world.Container c) c.clearContent();
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        // The drop is always one item with the block's own id, with no loot table or tool check,
        // unlike Minecraft.
        if (mode != GameType.CREATIVE) level.addFreshEntity(new ItemEntity(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, new ItemStack(item)));
        return true;
    }

    /** Right-click on a block: the event, then the block's own use, then placing a held block item. */
    public InteractionResult useItemOn(ServerPlayer player, ServerLevel level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        if (mode == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockState state = level.getBlockState(pos);
        if (event.getUseBlock() != TriState.FALSE) {
            InteractionResult used = useBlock(level, pos, state);
            if (used != InteractionResult.PASS) return used;
        }
        if (event.getUseItem() != TriState.FALSE && stack.getItem() instanceof BlockItem item && mode != GameType.ADVENTURE) {
            BlockPos target = pos.relative(hit.getDirection());
            // Only air can be built into, and the block's default state is placed; Minecraft also
            // replaces blocks such as tall grass and picks a state from the click.
            if (!level.getBlockState(target).isAir()) return InteractionResult.FAIL;
            BlockState placed = item.getBlock().defaultBlockState();
            level.setBlock(target, placed, 3);
            if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, target, placed, player)).isCanceled()) {
                level.setBlock(target, Blocks.AIR.defaultBlockState(), 3);
                return InteractionResult.FAIL;
            }
            if (mode != GameType.CREATIVE) stack.shrink(1);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Only levers and these block entities react here, unlike Minecraft, where each block's own
     * use method decides.
     */
    private InteractionResult useBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.is(Blocks.LEVER)) {
            boolean on = !state.getValue(BlockStateProperties.POWERED);
            level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.POWERED, on));
            // Redstone in one step: the lever powers the blocks beside it that take power.
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                BlockState next = level.getBlockState(pos.relative(d));
                if (next.hasProperty(BlockStateProperties.POWERED) && !next.is(Blocks.LEVER)) level.setBlockAndUpdate(pos.relative(d), next.setValue(BlockStateProperties.POWERED, on));
            }
            return InteractionResult.SUCCESS;
        }
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof net.minecraft.world.MenuProvider menu) { player.openMenu(menu); return InteractionResult.SUCCESS; }
        if (be instanceof com.adcustom.colossalbosses.KeystoneBlockEntity keystone) return keystone.use(player);
        return InteractionResult.PASS;
    }
}
