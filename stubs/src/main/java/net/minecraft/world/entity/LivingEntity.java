// Stand-in for the host's LivingEntity: plain state held in fields, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    /**
     * The game starts from a swing of 6 ticks but lengthens or shortens it with effects such as
     * haste and mining fatigue; here it is fixed.
     */
    private static final int SWING_DURATION = 6;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float attackAnim;
    public float oAttackAnim;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private float swimAmount;
    private float swimAmountO;
    private int useItemRemaining;
    private int fallFlyTicks;
    private byte livingEntityFlags;
    private ItemStack useItem = ItemStack.EMPTY;
    private final AttributeMap attributes = new AttributeMap();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** Moves the previous-tick values on, then advances the swing, limbs and hurt countdown. */
    @Override
    public void tick() {
        double dx = getX() - xo;
        double dz = getZ() - zo;
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        swimAmountO = swimAmount;
        if (swinging) {
            swingTime++;
            if (swingTime >= SWING_DURATION) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / SWING_DURATION;
        walkAnimation.update((float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0), 0.4F);
        if (hurtTime > 0) {
            hurtTime--;
        }
    }

    /** Starts an arm swing with that hand. */
    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= SWING_DURATION / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    public void jumpFromGround() {
        // The game derives jump power from the jump strength attribute, jump boost and the block's
        // jump factor, and adds a forward push while sprinting; here it is always 0.42 upward.
        setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        setOnGround(false);
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** Living flag bits: 1 using an item, 2 off hand, 4 spin attack. */
    protected void setLivingEntityFlag(int flag, boolean set) {
        livingEntityFlags = (byte) (set ? livingEntityFlags | flag : livingEntityFlags & ~flag);
        if (flag == 1) {
            useItem = set ? getItemInHand(getUsedItemHand()) : ItemStack.EMPTY;
        }
    }

    public boolean isUsingItem() {
        return (livingEntityFlags & 1) != 0;
    }

    public InteractionHand getUsedItemHand() {
        return (livingEntityFlags & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    /** A hurt shown on the client: the hurt countdown restarts. */
    public void handleDamageEvent(DamageSource source) {
        hurtDuration = 10;
        hurtTime = hurtDuration;
    }

    @Override
    public void handleEntityEvent(byte event) {
        if (event == 3) {
            // Here deathTime stays at 1, since tick never counts it up as the game does while an
            // entity is dying, and no other event is handled.
            deathTime = 1;
        }
    }

    /** The bed the entity sleeps in; the stand-in's entities never lie in one. */
    public Optional<BlockPos> getSleepingPos() {
        return Optional.empty();
    }

    public boolean isSleeping() {
        return getSleepingPos().isPresent();
    }

    /** The facing of the bed the entity sleeps in; null when it sleeps in none. */
    public Direction getBedOrientation() {
        return null;
    }
}
