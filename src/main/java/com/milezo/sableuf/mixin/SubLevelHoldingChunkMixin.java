package com.milezo.sableuf.mixin;

import com.milezo.sableuf.Config;
import com.milezo.sableuf.SubLevelChunks;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunk;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Relaxes Sable's check on whether a serialized sub-level may be loaded back from a holding chunk:
 * with {@code Config.keepPartiallyLoadedSubLevels} on, a sub-level may load as soon as any chunk
 * within its stored bounds is loaded.
 */
@Mixin(SubLevelHoldingChunk.class)
public class SubLevelHoldingChunkMixin {

    /**
     * Setting a return value at HEAD cancels Sable's own check. With the option off, nothing is
     * set and the original check runs.
     */
    @Inject(method = "canLoadSubLevel", at = @At(value = "HEAD"), cancellable = true)
    private static void sableuf$loadPartiallyLoadedSubLevels(ServerLevel level, SubLevelData data, CallbackInfoReturnable<Boolean> cir) {
        if (!Config.keepPartiallyLoadedSubLevels) {
            return;
        }
        BoundingBox3dc bounds = data.bounds();
        // Covers the chunk rectangle spanning the stored bounds on X and Z. Height is not
        // considered.
        cir.setReturnValue(SubLevelChunks.anyChunkLoaded(
                level,
                SubLevelChunks.minChunk(bounds.minX()),
                SubLevelChunks.minChunk(bounds.minZ()),
                SubLevelChunks.maxChunk(bounds.maxX()),
                SubLevelChunks.maxChunk(bounds.maxZ())));
    }

}
