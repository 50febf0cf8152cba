/*
 * Mixin into Sable's physics chunk ticket manager that stops sub-levels from unloading while part
 * of their footprint is still in memory. At the head of update it walks every sub-level, turns its
 * bounding box into an inclusive chunk footprint, decides whether to keep it alive (resident
 * columns or an unload grace period), and fills a keep set of footprint columns. It can also
 * freeze a sub-level at an anchor pose while its footprint has no terrain collision. Redirects
 * later in the same update call read the keep set and resident chunks, so Sable's loaded-enough
 * test and shared unloadedChunks set do not unload those sub-levels. Unloads are filed under the
 * footprint centre and logged, and physics tickets are skipped or built from resident chunks.
 */
package com.milezo.sableuf.mixin;

import com.milezo.sableuf.Config;
import com.milezo.sableuf.SableUnloadingFix;
import com.milezo.sableuf.SubLevelAnchor;
import com.milezo.sableuf.SubLevelChunks;
import com.milezo.sableuf.SubLevelHold;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicket;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps sub-levels whose footprint is only partly in memory alive inside Sable's
 * {@code PhysicsChunkTicketManager.update}, and optionally freezes them while their footprint has no
 * terrain collision under it.
 */
@Mixin(value = PhysicsChunkTicketManager.class)
public class PhysicsChunkTicketManagerMixin {

    /**
     * Footprint columns of the sub-levels kept alive this tick.
     */
    @Unique
    private LongOpenHashSet sableuf$keepLoaded;

    /**
     * True only on game ticks that are a multiple of 20, set once per update; it gates the
     * once-a-second debug lines here and in applyHold.
     */
    @Unique
    private boolean sableuf$sampleTick;

    /**
     * One-entry memo for {@link #sableuf$shouldBuildPhysics(Level, int, int)}.
     */
    @Unique
    private long sableuf$physicsChunkKey;
    /**
     * Last answer of shouldBuildPhysics for physicsChunkKey, a column packed with ChunkPos.asLong.
     */
    @Unique
    private boolean sableuf$physicsChunkResult;
    /**
     * False means the memo holds nothing usable. It is cleared at the head of every update because
     * chunk residency and ticking can change between ticks.
     */
    @Unique
    private boolean sableuf$physicsChunkValid;

    // Shadow Sable's addTicket so the skipSectionsInUnloadedChunks redirect can call through to it
    // for columns that should build physics.
    @Shadow
    private PhysicsChunkTicket addTicket(final Level level, final PhysicsPipeline pipeline,
                                         final SectionPos from, final int ox, final int oy, final int oz,
                                         final int lod, final long gameTime) {
        // Never runs: Mixin binds this shadow to Sable's own addTicket, so calls reach the real
        // method.
        throw new AssertionError();
    }

    /**
     * Injected at HEAD so that, within one update call, the keep set and holds are ready before
     * Sable's loop reaches the redirects below.
     */
    @Inject(method = "update", at = @At("HEAD"))
    private void sableuf$findOverhangingSubLevels(
            final ServerLevel level,
            final ServerSubLevelContainer container,
            final SubLevelPhysicsSystem system,
            final PhysicsPipeline pipeline,
            final double timeStep,
            final CallbackInfo ci
    ) {
        // Drop last tick's memo before any addTicket redirect can consult it.
        this.sableuf$physicsChunkValid = false;

        // Periodic debug lines are only written once per second of game time
        this.sableuf$sampleTick = level.getGameTime() % 20L == 0L;

        // The set is reused across ticks and cleared, not reallocated. It is cleared even when the
        // feature is off, so columns kept by an earlier tick cannot keep anything alive now.
        LongOpenHashSet keepLoaded = this.sableuf$keepLoaded;
        if (keepLoaded != null && !keepLoaded.isEmpty()) {
            keepLoaded.clear();
        }

        // With the feature off, the keep set stays empty and holds are left as they are.
        // columnIsFine then passes only Sable's own check, and ignoreSharedUnloadedChunks answers
        // Sable's set directly.
        if (!Config.keepPartiallyLoadedSubLevels) {
            return;
        }

        boolean forceLoad = Config.forceLoadSubLevelChunks;

        // Indexed loop over the list from getAllSubLevels; removed entries are skipped, not
        // unloaded here.
        List<ServerSubLevel> subLevels = container.getAllSubLevels();
        int count = subLevels.size();
        for (int i = 0; i < count; i++) {
            ServerSubLevel subLevel = subLevels.get(i);
            if (subLevel.isRemoved()) {
                continue;
            }

            BoundingBox3dc bounds = subLevel.boundingBox();
            // Footprint bounds are inclusive chunk coordinates, so every loop below uses <= on
            // both ends.
            int minX = SubLevelChunks.minChunk(bounds.minX());
            int minZ = SubLevelChunks.minChunk(bounds.minZ());
            int maxX = SubLevelChunks.maxChunk(bounds.maxX());
            int maxZ = SubLevelChunks.maxChunk(bounds.maxZ());

            // keepReason starts as a log label for the keepAlive decision and is replaced if the
            // grace period below takes over.
            boolean keepAlive = SubLevelChunks.needsKeepAlive(level, minX, minZ, maxX, maxZ);
            String keepReason = keepAlive
                    ? "THIS MOD: at least one column of the footprint is still in memory"
                    : "nothing in this mod - Sable's own rules decide";

            // The grace period applies only when no column of the footprint is in memory. Its
            // start is stored as emptySince, and NOT_HELD means no empty stretch is running.
            if (!keepAlive && !SubLevelChunks.anyChunkLoaded(level, minX, minZ, maxX, maxZ)) {
                // The hold object is created here even for a sub-level that is never frozen,
                // because it also carries emptySince. For example, if the footprint first empties
                // at game time 1000 with a grace of G ticks, the sub-level stays alive while time
                // - 1000 < G, so up to tick 1000 + G - 1.
                SubLevelHold hold = sableuf$holdOf(subLevel);
                // Only the first empty tick stamps the start; later empty ticks keep the original
                // emptySince so the countdown is not restarted.
                if (hold.emptySince == SubLevelHold.NOT_HELD) {
                    hold.emptySince = level.getGameTime();
                }
                if (level.getGameTime() - hold.emptySince < SableUnloadingFix.UNLOAD_GRACE_TICKS) {
                    keepAlive = true;
                    keepReason = "THIS MOD: unload grace period, "
                            + (SableUnloadingFix.UNLOAD_GRACE_TICKS - (level.getGameTime() - hold.emptySince))
                            + " tick(s) left before it is allowed to unload";
                }
            } else {
                // Not empty this tick, so the next absence starts a fresh grace period
                SubLevelHold hold = ((SubLevelAnchor) subLevel).sableuf$hold();
                // getting the hold directly instead of via holdOf avoids allocating one for every
                // sub-level that has never emptied.
                if (hold != null) {
                    hold.emptySince = SubLevelHold.NOT_HELD;
                }
            }

            // Logged once a second rather than once a tick because this is an INFO line per sub-level
            if (Config.debugLogging && this.sableuf$sampleTick) {
                // Each column is counted once. A column that passes Sable's loaded-enough check
                // also counts as resident, so simulated <= resident <= columns.
                int columns = 0;
                int simulated = 0;
                int resident = 0;
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        columns++;
                        if (PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
                            simulated++;
                            resident++;
                        } else if (level.getChunkSource().getChunkNow(x, z) != null) {
                            resident++;
                        }
                    }
                }

                // Any simulated column makes the log credit Sable itself, even when this mod's
                // keepAlive is also true, since Sable alone would then keep it.
                String aliveBy = !keepAlive
                        ? "nothing - it should unload"
                        : simulated > 0
                        ? "SABLE ITSELF: " + simulated + " column(s) are inside the simulation distance or the"
                        + " sub-level plot bounds - force-loaded ship, inhabited chunks, or a player aboard."
                        + " This mod is not what is keeping it loaded and turning it off will not help"
                        : keepReason;

                SableUnloadingFix.LOGGER.info(
                        "Status sub-level {}: footprint x[{}..{}] z[{}..{}], {}/{} simulated,"
                                + " {}/{} in memory, nearestPlayer={}, keepAlive={}, keptAliveBy={}",
                        subLevel.getUniqueId(),
                        minX, maxX, minZ, maxZ,
                        simulated, columns, resident, columns,
                        sableuf$describeNearestPlayer(level, minX, minZ, maxX, maxZ),
                        keepAlive, aliveBy
                );
            }

            // From here on, keepAlive false means this mod adds nothing for this sub-level this
            // tick and Sable's rules decide.
            if (!keepAlive) {
                // Not held if it is going away, and the anchor is forgotten so a re-loaded sub-level
                // is never snapped back to an old pose.
                if (Config.freezeUnsupportedSubLevels) {
                    // backedAgain false only changes the log wording. The sub-level is still moved
                    // back to its anchor and given its saved velocity before it goes.
                    sableuf$releaseHold(subLevel, pipeline, level, /* backedAgain */ false);
                }
                sableuf$forgetAnchor(subLevel);
                continue;
            }

            // Allocated lazily and stored in the field so the redirects in the same update call
            // see the columns added below.
            if (keepLoaded == null) {
                keepLoaded = this.sableuf$keepLoaded = new LongOpenHashSet();
            }

            // Every footprint column is added to the keep set (and force-load requested if
            // enabled), but terrain probing stops after the first unbacked column. supported ends
            // true only if all columns have collision.
            boolean supported = true;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    keepLoaded.add(ChunkPos.asLong(x, z));
                    if (forceLoad) {
                        SubLevelChunks.requestBlockTicking(level, x, z);
                    }

                    // Stop probing once one column without terrain collision has been found
                    if (!supported) continue;
                    if (!SubLevelChunks.hasTerrainCollision(level, x, z)) {
                        supported = false;
                    }
                }
            }

            // Freezing only happens for kept-alive sub-levels; ones left to Sable were released
            // above.
            if (Config.freezeUnsupportedSubLevels) {
                if (supported) {
                    // Every column has terrain collision: end any hold and remember the current pose
                    // as the anchor.
                    sableuf$releaseHold(subLevel, pipeline, level, /* backedAgain */ true);
                    // The anchor is refreshed on every fully supported tick, so a later hold pins
                    // the sub-level at its last fully supported pose.
                    sableuf$recordAnchor(subLevel);
                } else {
                    // The footprint is passed on only for the counts and player distance in the
                    // debug lines.
                    sableuf$applyHold(subLevel, pipeline, level, minX, minZ, maxX, maxZ);
                }
            }
        }
    }

    // Freeze

    @Unique
    private SubLevelHold sableuf$holdOf(final ServerSubLevel subLevel) {
        // The hold lives on the sub-level itself through the SubLevelAnchor interface and is
        // created on first use, so it persists across ticks with no map in this class.
        SubLevelAnchor holder = (SubLevelAnchor) subLevel;
        SubLevelHold hold = holder.sableuf$hold();
        if (hold == null) {
            hold = new SubLevelHold();
            holder.sableuf$setHold(hold);
        }
        return hold;
    }

    @Unique
    private void sableuf$recordAnchor(final ServerSubLevel subLevel) {
        // Overwrites the anchor pose each call; anchorValid tells applyHold and releaseHold that
        // the pose is usable.
        SubLevelHold hold = sableuf$holdOf(subLevel);
        hold.anchor.set(subLevel.logicalPose());
        hold.anchorValid = true;
    }

    @Unique
    private void sableuf$forgetAnchor(final ServerSubLevel subLevel) {
        // Does not create a hold; a sub-level without one has no anchor to forget.
        SubLevelHold hold = ((SubLevelAnchor) subLevel).sableuf$hold();
        if (hold != null) {
            hold.anchorValid = false;
        }
    }

    /**
     * Freezes the sub-level at its anchor pose and zeroes its velocity, saving the velocity it had
     * when the hold began.
     */
    @Unique
    private void sableuf$applyHold(
            final ServerSubLevel subLevel,
            final PhysicsPipeline pipeline,
            final ServerLevel level,
            final int minX, final int minZ, final int maxX, final int maxZ
    ) {
        // Called every tick the footprint lacks collision, not only when the hold starts.
        SubLevelHold hold = sableuf$holdOf(subLevel);

        // With no valid anchor (never fully supported since loading, or forgotten when it stopped
        // being kept alive), the hold pins the current pose instead.
        if (!hold.anchorValid) {
            hold.anchor.set(subLevel.logicalPose());
            hold.anchorValid = true;
        }

        // Velocity is saved only when no hold is running. Later ticks would otherwise save the
        // zero velocity that resetVelocity below leaves behind.
        if (!hold.isHeld()) {
            pipeline.getLinearVelocity(subLevel, hold.linearVelocity);
            pipeline.getAngularVelocity(subLevel, hold.angularVelocity);
            hold.heldSince = level.getGameTime();

            if (Config.debugLogging) {
                // Footprint area in columns; for x[2..4] z[0..1] that is 3 * 2 = 6.
                int columns = (maxX - minX + 1) * (maxZ - minZ + 1);
                SableUnloadingFix.LOGGER.info(
                        "Holding sub-level {} at {}: {}/{} footprint columns x[{}..{}] z[{}..{}] have no"
                                + " terrain collision under them, nearestPlayer={}."
                                + " Saved velocity linear={} angular={} to hand back on release."
                                + " Raise view distance, or enable forceLoadSubLevelChunks,"
                                + " to simulate it out here instead.",
                        subLevel.getUniqueId(), sableuf$describeVec(hold.anchor.position()),
                        sableuf$countUnbackedColumns(level, minX, minZ, maxX, maxZ), columns,
                        minX, maxX, minZ, maxZ,
                        sableuf$describeNearestPlayer(level, minX, minZ, maxX, maxZ),
                        sableuf$describeVec(hold.linearVelocity), sableuf$describeVec(hold.angularVelocity)
                );
            }
        } else if (Config.debugLogging && this.sableuf$sampleTick) {
            // Logged once a second while the hold lasts
            int columns = (maxX - minX + 1) * (maxZ - minZ + 1);
            // unbacked equal to columns means no column of its own has collision, which the log
            // below reports as being held by its dependency group.
            int unbacked = sableuf$countUnbackedColumns(level, minX, minZ, maxX, maxZ);
            SableUnloadingFix.LOGGER.info(
                    "Still holding sub-level {} (loaded, not unloaded): {} tick(s) so far,"
                            + " {}/{} footprint columns without terrain collision,"
                            + " nearestPlayer={}, keptBy={}.",
                    subLevel.getUniqueId(), level.getGameTime() - hold.heldSince,
                    unbacked, columns,
                    sableuf$describeNearestPlayer(level, minX, minZ, maxX, maxZ),
                    unbacked == columns
                            ? "its dependency group - nothing of its own is in memory, so it is only still"
                            + " here because a ship it overlaps is"
                            : "its own columns still in memory"
            );
        }

        // Applied every tick, not once
        pipeline.resetVelocity(subLevel);
        // Resetting velocity and teleporting each tick undoes whatever the physics step moved
        // since the last tick, so the sub-level stays at the anchor for the whole hold.
        pipeline.teleport(subLevel, hold.anchor.position(), hold.anchor.orientation());
    }

    /**
     * Ends a hold: puts the sub-level back at its anchor, wakes it and restores the velocity saved when
     * the hold began. Does nothing if the sub-level is not held.
     */
    @Unique
    private void sableuf$releaseHold(
            final ServerSubLevel subLevel,
            final PhysicsPipeline pipeline,
            final ServerLevel level,
            final boolean backedAgain
    ) {
        // No hold, or a hold that is not running, means there is nothing to restore.
        SubLevelHold hold = ((SubLevelAnchor) subLevel).sableuf$hold();
        if (hold == null || !hold.isHeld()) {
            return;
        }

        // Snaps back to the anchor first so the saved velocity is applied from the pose it was
        // frozen at.
        if (hold.anchorValid) {
            pipeline.teleport(subLevel, hold.anchor.position(), hold.anchor.orientation());
        }
        // Order matters: wake it, clear the zero-or-drifted velocity, then add the saved velocity.
        // Adding without the reset would stack onto whatever velocity it has now.
        pipeline.wakeUp(subLevel);
        pipeline.resetVelocity(subLevel);
        pipeline.addLinearAndAngularVelocity(subLevel, hold.linearVelocity, hold.angularVelocity);

        if (Config.debugLogging) {
            // Hold length in game ticks; for example 50 ticks is logged as "2.5" seconds, at 20
            // ticks per second.
            long ticks = level.getGameTime() - hold.heldSince;
            SableUnloadingFix.LOGGER.info(
                    "Released sub-level {} after {} tick(s) ({}s): {}, restored velocity linear={} angular={}.",
                    subLevel.getUniqueId(), ticks, String.format("%.1f", ticks / 20.0),
                    backedAgain
                            ? "its footprint is backed by terrain collision again"
                            : "it is no longer being kept alive at all, so it is about to unload"
                            + " - this is not a return to normal simulation",
                    sableuf$describeVec(hold.linearVelocity), sableuf$describeVec(hold.angularVelocity)
            );
        }
        // NOT_HELD marks the hold as over, and the next applyHold saves velocity afresh.
        hold.heldSince = SubLevelHold.NOT_HELD;
    }

    @Unique
    private int sableuf$countUnbackedColumns(
            final ServerLevel level, final int minX, final int minZ, final int maxX, final int maxZ
    ) {
        // Same per-column probe as the supported loop in update, but it scans the whole footprint
        // instead of stopping at the first miss.
        int unbacked = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!SubLevelChunks.hasTerrainCollision(level, x, z)) {
                    unbacked++;
                }
            }
        }
        return unbacked;
    }

    @Unique
    private String sableuf$describeVec(final Vector3dc vec) {
        // Three decimals per axis, used only in debug lines.
        return String.format("[%.3f, %.3f, %.3f]", vec.x(), vec.y(), vec.z());
    }

    /**
     * Lets a footprint column count as loaded enough when it is in the keep set or still in memory.
     */
    @Redirect(
            method = "update",
            slice = @Slice(
                    from = @At(
                            value = "INVOKE",
                            target = "Ldev/ryanhcode/sable/sublevel/ServerSubLevel;isRemoved()Z"
                    )
            ),
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/system/ticket/PhysicsChunkTicketManager;isChunkLoadedEnough(Lnet/minecraft/server/level/ServerLevel;II)Z",
                    ordinal = 0
            )
    )
    private boolean sableuf$keepOverhangingSubLevelLoaded(final ServerLevel level, final int x, final int z) {
        // Only the first isChunkLoadedEnough call after isRemoved in update is replaced. Other
        // checks in update, and those in this class, still call Sable directly.
        return this.sableuf$columnIsFine(level, x, z, ChunkPos.asLong(x, z));
    }

    /**
     * Whether a column counts as loaded for a sub-level.
     */
    @Unique
    private boolean sableuf$columnIsFine(final ServerLevel level, final int x, final int z, final long chunkLong) {
        // Sable's own check passes
        if (PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
            // Sable's own test comes first, so columns Sable accepts are never affected by this
            // mod's state.
            return true;
        }

        // Holds only columns of kept-alive sub-levels from this tick's HEAD pass.
        LongOpenHashSet keepLoaded = this.sableuf$keepLoaded;
        if (keepLoaded != null && !keepLoaded.isEmpty() && keepLoaded.contains(chunkLong)) {
            return true;
        }

        // Last fallback: any column already in memory counts, even outside the keep set, as long
        // as the feature is on.
        return Config.keepPartiallyLoadedSubLevels
                && level.getChunkSource().getChunkNow(x, z) != null;
    }

    /**
     * Ignores an entry in Sable's shared unloadedChunks set when the column is fine for this sub-level.
     */
    @Redirect(
            method = "update",
            slice = @Slice(
                    from = @At(
                            value = "INVOKE",
                            target = "Ldev/ryanhcode/sable/sublevel/ServerSubLevel;isRemoved()Z"
                    )
            ),
            at = @At(
                    value = "INVOKE",
                    target = "Lit/unimi/dsi/fastutil/longs/LongOpenHashSet;contains(J)Z",
                    ordinal = 0
            )
    )
    private boolean sableuf$ignoreSharedUnloadedChunks(
            final LongOpenHashSet unloadedChunks,
            final long chunkLong,
            final ServerLevel level,
            final ServerSubLevelContainer container,
            final SubLevelPhysicsSystem system,
            final PhysicsPipeline pipeline,
            final double timeStep
    ) {
        // Sable's set is left untouched. Only this one lookup's answer changes, and true here
        // means the column counts as unloaded for this sub-level.
        if (!unloadedChunks.contains(chunkLong)) {
            return false;
        }

        // Feature off: report Sable's own answer unchanged.
        if (!Config.keepPartiallyLoadedSubLevels) {
            return true;
        }

        // An entry added to the shared set while handling another sub-level is ignored when the
        // column is fine for this one.
        return !this.sableuf$columnIsFine(
                level, ChunkPos.getX(chunkLong), ChunkPos.getZ(chunkLong), chunkLong
        );
    }

    /**
     * Logs why a sub-level is unloaded when debug logging is on, and moves it to the holding chunk map
     * under the column chosen by {@link #sableuf$holdingColumnFor(ServerSubLevel, ChunkPos)}.
     */
    @Redirect(
            method = "update",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/storage/holding/SubLevelHoldingChunkMap;moveToUnloaded(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Lnet/minecraft/world/level/ChunkPos;)V"
            )
    )
    private void sableuf$reportUnload(
            final SubLevelHoldingChunkMap holdingChunkMap,
            final ServerSubLevel subLevel,
            final ChunkPos pos,
            final ServerLevel level,
            final ServerSubLevelContainer container,
            final SubLevelPhysicsSystem system,
            final PhysicsPipeline pipeline,
            final double timeStep
    ) {
        // Logging happens before the move, while the sub-level still has its bounding box in
        // place.
        if (Config.debugLogging) {
            this.sableuf$describeUnload(level, subLevel, pos);
        }

        // Sable's chosen column is replaced by holdingColumnFor's choice; the moveToUnloaded call
        // itself still runs.
        holdingChunkMap.moveToUnloaded(subLevel, this.sableuf$holdingColumnFor(subLevel, pos));
    }

    /**
     * Column an unloaded sub-level is filed under: the center of its footprint, or Sable's own column
     * when keepPartiallyLoadedSubLevels is off.
     */
    @Unique
    private ChunkPos sableuf$holdingColumnFor(final ServerSubLevel subLevel, final ChunkPos fallback) {
        // Feature off keeps Sable's column.
        if (!Config.keepPartiallyLoadedSubLevels) {
            return fallback;
        }

        BoundingBox3dc bounds = subLevel.boundingBox();
        int minX = SubLevelChunks.minChunk(bounds.minX());
        int minZ = SubLevelChunks.minChunk(bounds.minZ());
        int maxX = SubLevelChunks.maxChunk(bounds.maxX());
        int maxZ = SubLevelChunks.maxChunk(bounds.maxZ());

        // Arithmetic shift floors, also for negatives; for x[-3..0] it gives -3 >> 1 = -2, and for
        // x[2..5] it gives 7 >> 1 = 3.
        return new ChunkPos((minX + maxX) >> 1, (minZ + maxZ) >> 1);
    }

    @Unique
    private void sableuf$describeUnload(final ServerLevel level, final ServerSubLevel subLevel, final ChunkPos pos) {
        // Recomputes footprint counts the same way as the status line in update so the unload line
        // can be compared with it.
        BoundingBox3dc bounds = subLevel.boundingBox();
        int minX = SubLevelChunks.minChunk(bounds.minX());
        int minZ = SubLevelChunks.minChunk(bounds.minZ());
        int maxX = SubLevelChunks.maxChunk(bounds.maxX());
        int maxZ = SubLevelChunks.maxChunk(bounds.maxZ());

        int columns = 0;
        int simulated = 0;
        int resident = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                columns++;
                if (PhysicsChunkTicketManager.isChunkLoadedEnough(level, x, z)) {
                    simulated++;
                    resident++;
                } else if (level.getChunkSource().getChunkNow(x, z) != null) {
                    resident++;
                }
            }
        }

        // pos is the column Sable passed, not the footprint centre used for filing.
        LongOpenHashSet keepLoaded = this.sableuf$keepLoaded;
        boolean inKeepSet = keepLoaded != null && keepLoaded.contains(ChunkPos.asLong(pos.x, pos.z));
        // Re-runs the same test the redirects used, now at unload time, to tell which rule could
        // have led here.
        boolean columnFine = this.sableuf$columnIsFine(level, pos.x, pos.z, ChunkPos.asLong(pos.x, pos.z));

        String cause;
        // Causes are checked in order; the first match wins, so a fine column is reported even if
        // it is also in the keep set.
        if (!Config.keepPartiallyLoadedSubLevels) {
            cause = "keepPartiallyLoadedSubLevels is off, so stock Sable rules applied";
        } else if (columnFine) {
            cause = "this column was perfectly fine for this sub-level, so the unload came from Sable's"
                    + " shared unloadedChunks set - another sub-level or physics object failed on it"
                    + " earlier this tick. That exemption should have caught this - report it";
        } else if (inKeepSet) {
            cause = "column WAS in the keep set, so something other than the loaded-chunk test forced"
                    + " this - report it";
        } else if (resident == 0) {
            // resident zero means nothing of the footprint is in memory.
            cause = "no column of the footprint was still in memory, which is the intended unload"
                    + " condition; raise view distance to keep it alive further out";
        } else {
            cause = "column was NOT in the keep set even though " + resident + " column(s) were still in"
                    + " memory - the keep set was not populated for this sub-level";
        }

        SableUnloadingFix.LOGGER.info(
                "Unloaded sub-level {} at chunk [{}, {}]: footprint x[{}..{}] z[{}..{}],"
                        + " {}/{} columns simulated, {}/{} still in memory, nearestPlayer={},"
                        + " keepSet={} (size {}) -> {}",
                subLevel.getUniqueId(),
                pos.x, pos.z,
                minX, maxX, minZ, maxZ,
                simulated, columns, resident, columns,
                sableuf$describeNearestPlayer(level, minX, minZ, maxX, maxZ),
                inKeepSet, keepLoaded == null ? 0 : keepLoaded.size(), cause
        );
    }

    @Unique
    private String sableuf$describeNearestPlayer(
            final ServerLevel level, final int minX, final int minZ, final int maxX, final int maxZ
    ) {
        // Distance is the Chebyshev distance in chunks from the player's chunk to the footprint
        // rectangle, 0 when inside. For example, player chunk (10, 5) and x[2..4] z[0..8] give dx
        // 6, dz 0, distance 6. Ties keep the first player found.
        int best = Integer.MAX_VALUE;
        String who = "none";
        for (ServerPlayer player : level.players()) {
            // Shifting block coordinates right by 4 gives the chunk coordinate, flooring for
            // negative values.
            int px = player.blockPosition().getX() >> 4;
            int pz = player.blockPosition().getZ() >> 4;
            int dx = px < minX ? minX - px : (px > maxX ? px - maxX : 0);
            int dz = pz < minZ ? minZ - pz : (pz > maxZ ? pz - maxZ : 0);
            int d = Math.max(dx, dz);
            if (d < best) {
                best = d;
                who = player.getGameProfile().getName() + " at chunk [" + px + ", " + pz + "]"
                        + " gm=" + player.gameMode.getGameModeForPlayer();
            }
        }
        // best still at Integer.MAX_VALUE means the level has no players.
        return best == Integer.MAX_VALUE ? "none" : best + " chunks (" + who + ")";
    }

    /**
     * Skips physics sections in columns that should not build physics.
     */
    @Redirect(
            method = "update",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/system/ticket/PhysicsChunkTicketManager;addTicket(Lnet/minecraft/world/level/Level;Ldev/ryanhcode/sable/api/physics/PhysicsPipeline;Lnet/minecraft/core/SectionPos;IIIIJ)Ldev/ryanhcode/sable/sublevel/system/ticket/PhysicsChunkTicket;"
            )
    )
    private PhysicsChunkTicket sableuf$skipSectionsInUnloadedChunks(
            final PhysicsChunkTicketManager self,
            final Level level,
            final PhysicsPipeline pipeline,
            final SectionPos from,
            final int ox,
            final int oy,
            final int oz,
            final int lod,
            final long gameTime
    ) {
        // A skipped column gets no ticket from this call; other columns go through the shadow to
        // Sable's addTicket with the same arguments.
        if (!this.sableuf$shouldBuildPhysics(level, ox, oz)) {
            return null;
        }

        return this.addTicket(level, pipeline, from, ox, oy, oz, lod, gameTime);
    }

    /**
     * Uses the chunk already in memory when there is one, instead of {@code Level.getChunk}, which could
     * load it.
     */
    @Redirect(
            method = "addTicket",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getChunk(II)Lnet/minecraft/world/level/chunk/LevelChunk;"
            )
    )
    private LevelChunk sableuf$getChunkWithoutPinningIt(final Level level, final int x, final int z) {
        // The resident chunk is used when present; otherwise, or with the feature off or on a
        // non-server level, Sable's original getChunk call runs.
        if (Config.keepPartiallyLoadedSubLevels && level instanceof ServerLevel serverLevel) {
            LevelChunk resident = serverLevel.getChunkSource().getChunkNow(x, z);
            if (resident != null) {
                return resident;
            }
        }

        return level.getChunk(x, z);
    }

    /**
     * Whether physics sections are built for a column.
     */
    @Unique
    private boolean sableuf$shouldBuildPhysics(final Level level, final int x, final int z) {
        // Feature off or a non-server level builds physics as before.
        if (!Config.keepPartiallyLoadedSubLevels || !(level instanceof ServerLevel serverLevel)) {
            return true;
        }

        long key = ChunkPos.asLong(x, z);
        // Sections of one column usually come one after another with only oy changing, so a
        // one-entry memo keyed on x and z answers most calls.
        if (this.sableuf$physicsChunkValid && this.sableuf$physicsChunkKey == key) {
            return this.sableuf$physicsChunkResult;
        }

        boolean result;
        // A resident column builds physics when physicsInNonTickingChunks is on or Sable calls it
        // loaded enough; a column not in memory needs Sable's test alone.
        if (serverLevel.getChunkSource().getChunkNow(x, z) != null) {
            result = Config.physicsInNonTickingChunks || PhysicsChunkTicketManager.isChunkLoadedEnough(serverLevel, x, z);
        } else {
            result = PhysicsChunkTicketManager.isChunkLoadedEnough(serverLevel, x, z);
        }

        // The memo is written after each computed answer and stays valid until the next update
        // HEAD clears it.
        this.sableuf$physicsChunkKey = key;
        this.sableuf$physicsChunkResult = result;
        this.sableuf$physicsChunkValid = true;
        return result;
    }
}
