// Stand-in for Colossal Bosses' keystone block entity: using it starts a Stone Colossus fight once.
package com.adcustom.colossalbosses;

import com.adcustom.colossalbosses.api.event.BossFightParticipantsEvent;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public class KeystoneBlockEntity extends BlockEntity {
    /** The boss rises this many blocks behind the keystone, facing the way the keystone faces. */
    public static final int BOSS_DISTANCE = 8;
    private boolean used;
    private UUID bossId;

    public KeystoneBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public boolean used() {
        return used;
    }

    public UUID bossId() {
        return bossId;
    }

    /**
     * A player's right-click: posts the participants event (triggering player as the default
     * participant); unless cancelled, spawns the boss, stages the participants and spends the keystone.
     */
    public InteractionResult use(ServerPlayer player) {
        if (!(getLevel() instanceof ServerLevel level)) return InteractionResult.PASS;
        if (used) {
            player.sendSystemMessage(Component.literal("The keystone is already spent."));
            return InteractionResult.FAIL;
        }
        Direction facing = facing();
        Vec3 origin = Vec3.atBottomCenterOf(getBlockPos())
                .add(-facing.getStepX() * BOSS_DISTANCE, 0, -facing.getStepZ() * BOSS_DISTANCE);
        float yaw = facing.toYRot();
        BossFightParticipantsEvent event = NeoForge.EVENT_BUS.post(
                new BossFightParticipantsEvent(level, player, getBlockPos(), origin, yaw, List.of(player)));
        if (event.isCanceled()) return InteractionResult.FAIL;
        @SuppressWarnings("unchecked")
        EntityType<? extends Monster> type = (EntityType<? extends Monster>) BuiltInRegistries.ENTITY_TYPE.get(ColossalBosses.STONE_COLOSSUS);
        StoneColossus boss = new StoneColossus(type, level);
        boss.moveTo(origin.x, origin.y, origin.z, yaw, 0);
        boss.setOrigin(origin);
        if (!level.addFreshEntity(boss)) return InteractionResult.FAIL;
        ColossalBosses.track(boss);
        List<ServerPlayer> chosen = event.getParticipants();
        for (int i = 0; i < chosen.size(); i++) {
            Vec3 spot = Introduction.world(origin, yaw, Introduction.slot(i, chosen.size()));
            chosen.get(i).teleportTo(level, spot.x, spot.y, spot.z, yaw + 180, 0);
        }
        used = true;
        bossId = boss.getUUID();
        setChanged();
        return InteractionResult.SUCCESS;
    }

    /** The keystone's horizontal "facing" property, south when it has none. */
    private Direction facing() {
        BlockState state = getBlockState();
        Property<?> property = state.getBlock().getStateDefinition().getProperty("facing");
        return property != null && state.getValue(property) instanceof Direction d && d.getStepY() == 0 ? d : Direction.SOUTH;
    }
}
