package com.milezo.sableuf.mixin;

import com.milezo.sableuf.SableUnloadingFix;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Chooses which chunk section expiry mixin to apply, based on the Sable version in the instance.
 *
 * The modern mixin targets the split {@code expirePhysicsChunkTickets} method of
 * {@code PhysicsChunkTicketManager}; the legacy mixin is used when that method is absent. The plugin
 * decides by reading the ticket manager's class node and looking for the method by name.
 *
 * Mixins that are not modern/legacy choices are applied unconditionally.
 */
public class SableVersionMixinPlugin implements IMixinConfigPlugin {
    private static final String TICKET_MANAGER =
            "dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager";
    private static final String MODERN =
            "com.milezo.sableuf.mixin.SectionExpiryMixin";
    private static final String LEGACY =
            "com.milezo.sableuf.mixin.LegacySectionExpiryMixin";
    private static final String SPLIT_EXPIRY_METHOD = "expirePhysicsChunkTickets";

    /**
     * Cached detection result. It stays null until first asked, then holds the answer for every
     * later call, so the ticket manager's class node is read only once.
     */
    private Boolean hasSplitExpiryMethod;

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        boolean modern = MODERN.equals(mixinClassName);
        boolean legacy = LEGACY.equals(mixinClassName);
        if (!modern && !legacy) {
            return true;
        }
        // The modern mixin applies only when the split method exists, and the legacy one only when
        // it doesn't. So exactly one of the pair is applied.
        return modern == hasSplitExpiryMethod();
    }

    private boolean hasSplitExpiryMethod() {
        if (hasSplitExpiryMethod != null) {
            return hasSplitExpiryMethod;
        }

        // Fail towards modern (2.0): if detection itself fails, inspecting the class hasn't
        // disproven anything.
        boolean modern = true;
        try {
            ClassNode classNode = MixinService.getService().getBytecodeProvider().getClassNode(TICKET_MANAGER);
            // Reached only once the class node was obtained. If getClassNode throws, the result
            // stays true.
            modern = false;
            for (MethodNode method : classNode.methods) {
                if (SPLIT_EXPIRY_METHOD.equals(method.name)) {
                    modern = true;
                    break;
                }
            }
            SableUnloadingFix.LOGGER.info(
                    "Sable {} the split {} method; applying the {} chunk section expiry patch.",
                    modern ? "has" : "does not have", SPLIT_EXPIRY_METHOD, modern ? "2.0+" : "pre-2.0");
        } catch (Throwable throwable) {
            SableUnloadingFix.LOGGER.error(
                    "Could not inspect {} to detect the Sable version; assuming Sable 2.0 or newer.",
                    TICKET_MANAGER, throwable);
        }

        // Stored even after a failed inspection, so the lookup is not retried and both mixins get
        // the same answer.
        hasSplitExpiryMethod = modern;
        return modern;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
