package com.milezo.sableuf.mixin;

import com.milezo.sableuf.Config;
import com.milezo.sableuf.SableUnloadingFix;
import com.milezo.sableuf.SubLevelChunks;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Decides which sub-levels a holding-chunk unload is allowed to unload. The call itself would
 * unload everything whose bounds intersect the (column) unload box; with
 * {@code Config.keepPartiallyLoadedSubLevels} on, sub-levels whose bounds still cover a loaded chunk
 * are kept and only the rest are unloaded.
 */
@Mixin(SubLevelHoldingChunkMap.class)
public class SubLevelHoldingChunkMapMixin {
    @Unique
    private long sableuf$lastKeptLogTick = Long.MIN_VALUE;

    @Redirect(
            method = "processUnload",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/sublevel/SubLevelContainer;queryIntersecting(Ldev/ryanhcode/sable/companion/math/BoundingBox3dc;)Ljava/lang/Iterable;")
    )
    private Iterable<SubLevel> sableuf$onlyUnloadSubLevelsWithNothingLeftLoaded(SubLevelContainer container, BoundingBox3dc chunkColumn) {
        // Queried once. This same iterable is returned unchanged when filtering is off or the
        // level can't be checked.
        Iterable<SubLevel> intersecting = container.queryIntersecting(chunkColumn);
        if (!Config.keepPartiallyLoadedSubLevels) {
            return intersecting;
        }

        // Only a ServerLevel is checked for loaded chunks. Otherwise every intersecting sub-level
        // is unloaded as before.
        if (!(container.getLevel() instanceof ServerLevel level)) {
            return intersecting;
        }

        List<SubLevel> gone = new ArrayList<>();
        List<SubLevel> kept = new ArrayList<>();
        // A sub-level with any loaded chunk under its bounds is kept by leaving it out of the
        // returned list. Everything else goes into gone.
        for (SubLevel subLevel : intersecting) {
            if (SubLevelChunks.hasLoadedChunks(level, subLevel.boundingBox())) {
                kept.add(subLevel);
            } else {
                gone.add(subLevel);
            }
        }

        if (!kept.isEmpty()) {
            if (Config.debugLogging) {
                long gameTime = level.getGameTime();
                // Log at most once every 20 ticks so the keep itself doesn't flood the log.
                if (sableuf$lastKeptLogTick == Long.MIN_VALUE || gameTime - sableuf$lastKeptLogTick >= 20) {
                    sableuf$lastKeptLogTick = gameTime;
                    // Block coordinates become chunk coordinates by flooring and shifting. For
                    // example, minX -17.5 floors to -18, and -18 >> 4 is -2.
                    SableUnloadingFix.LOGGER.info(
                            "Holding-chunk unload at [{}, {}]: kept {} sub-level(s) that still have"
                                    + " loaded chunks, unloading {}",
                            (int) Math.floor(chunkColumn.minX()) >> 4,
                            (int) Math.floor(chunkColumn.minZ()) >> 4,
                            kept.size(),
                            gone.size());
                }
            }
        }
        // Only the returned sub-levels reach the rest of processUnload, so kept ones stay loaded.
        // An empty list unloads nothing.
        return gone;
    }

}
