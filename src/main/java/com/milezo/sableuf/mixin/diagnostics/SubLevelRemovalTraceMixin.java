package com.milezo.sableuf.mixin.diagnostics;

import com.milezo.sableuf.Config;
import com.milezo.sableuf.SableUnloadingFix;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * DEBUG-ONLY diagnostic mixin. Logs every time a sub-level is removed from its container: the plot
 * it was in, the reason (`SubLevelRemovalReason`), a short description of the sub-level if it is
 * still present, and a filtered Sable/vanilla caller stack. No-op unless `Config.debugLogging` is on.
 */
@Mixin(SubLevelContainer.class)
public class SubLevelRemovalTraceMixin {
    /**
     * This body never runs. Mixin binds the method to the container's own getSubLevel.
     */
    @Shadow
    public SubLevel getSubLevel(int plotX, int plotZ) {
        throw new AssertionError();
    }

    /**
     * Runs at HEAD, before the removal, so the sub-level can still be looked up by its plot.
     */
    @Inject(
            method = "removeSubLevel(IILdev/ryanhcode/sable/sublevel/storage/SubLevelRemovalReason;)V",
            at = @At(value = "HEAD")
    )
    private void sableuf$traceRemoval(int plotX, int plotZ, SubLevelRemovalReason reason, CallbackInfo ci) {
        if (!Config.debugLogging) {
            return;
        }
        try {
            // May be null if nothing occupies the plot. The description then stays "unknown".
            SubLevel subLevel = getSubLevel(plotX, plotZ);
            String description = "unknown";
            if (subLevel != null) {
                BoundingBox3dc bounds = subLevel.boundingBox();
                description = String.format(
                        "uuid=%s pos=[%.1f, %.1f, %.1f] boundsY=[%.1f..%.1f]",
                        subLevel.getUniqueId(),
                        subLevel.logicalPose().position().x(),
                        subLevel.logicalPose().position().y(),
                        subLevel.logicalPose().position().z(),
                        bounds.minY(),
                        bounds.maxY());
            }
            SableUnloadingFix.LOGGER.info("Sub-level removal: reason={} plot=[{}, {}] {} calledFrom:{}", reason, plotX, plotZ, description, sableuf$sableCaller());
        } catch (Throwable throwable) {
            // Tracing must never break the removal itself.
            SableUnloadingFix.LOGGER.warn("Sub-level removal trace failed", throwable);
        }
    }

    @Unique
    private static String sableuf$sableCaller() {
        StringBuilder output = new StringBuilder();
        int shown = 0;
        // A fresh Throwable captures the current call stack. Frames from this mod, and any not
        // from Sable or Minecraft, are skipped. Methods a mixin merged into a Sable class carry
        // that class's name, so they are told apart by the sableuf$ prefix.
        for (StackTraceElement traceElement : new Throwable().getStackTrace()) {
            String frameClass = traceElement.getClassName();
            if (frameClass.startsWith("com.milezo.sableuf") || traceElement.getMethodName().contains("sableuf$")
                    || (!frameClass.startsWith("dev.ryanhcode.sable") && !frameClass.startsWith("net.minecraft"))) {
                continue;
            }
            output.append("\n    ").append(frameClass).append('.').append(traceElement.getMethodName()).append(':').append(traceElement.getLineNumber());
            // At most 8 matching frames are shown, to keep each log line bounded.
            if (++shown >= 8) {
                break;
            }
        }
        // The leading space separates the fallback text from "calledFrom:". Real frames each start
        // on their own indented line.
        return output.length() == 0 ? " <no sable frames>" : output.toString();
    }

}
