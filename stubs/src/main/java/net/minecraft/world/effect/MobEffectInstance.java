// Stand-in for Minecraft's active status effect, saved as {id, duration, amplifier, ...}.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;

public class MobEffectInstance {
    private final MobEffect effect;
    private final int duration, amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }

    public MobEffect getEffect() { return effect; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", effect.id());
        tag.putByte("amplifier", (byte) amplifier);
        tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    /** Null when the effect id is unknown, as the game does. */
    public static MobEffectInstance load(CompoundTag tag) {
        MobEffect effect = MobEffects.byId(tag.getString("id"));
        // Absent flags load as false here, whereas Minecraft shows particles and the icon by
        // default.
        return effect == null ? null : new MobEffectInstance(effect, tag.getInt("duration"), tag.getByte("amplifier"), tag.getBoolean("ambient"), tag.getBoolean("show_particles"), tag.getBoolean("show_icon"));
    }

    @Override public boolean equals(Object o) { return o instanceof MobEffectInstance m && m.save().equals(save()); }
    @Override public int hashCode() { return save().hashCode(); }
}
