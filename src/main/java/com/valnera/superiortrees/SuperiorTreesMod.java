/*
 * Mod entry point. The constructor registers the COMMON config spec, subscribes a config-event
 * listener on the mod event bus, and logs the loaded versions of two companion mods. Whenever this
 * mod's COMMON config is loaded or reloaded, the listener logs every optimization flag in a single
 * line. Once per JVM, it also warns when phase 3 or phase 4 is off.
 */
package com.valnera.superiortrees;

import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(SuperiorTreesMod.MOD_ID)
public final class SuperiorTreesMod {

    public static final String MOD_ID = "superior_trees";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    /**
     * Keeps the legacy-profile warning to at most once, even though the listener runs again on
     * every config reload.
     */
    private static final AtomicBoolean legacyProfileWarningLogged = new AtomicBoolean(false);

    public SuperiorTreesMod() {
        // Registering the spec lets Forge load the config file and fire the config events handled
        // below.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SuperiorTreesConfig.SPEC);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onConfigLoaded);

        LOGGER.info(
                "Superior Trees loaded (tanshugetrees={}, quantified={})",
                modVersion("tanshugetrees"),
                modVersion("quantified")
        );
    }

    private void onConfigLoaded(ModConfigEvent event) {
        ModConfig cfg = event.getConfig();
        // Skips events for any other mod's config and for any type other than COMMON, since only
        // the COMMON spec is registered here.
        if (!MOD_ID.equals(cfg.getModId())) {
            return;
        }
        if (cfg.getType() != ModConfig.Type.COMMON) {
            return;
        }

        // One line records the whole active profile, with the values in the same order as the
        // placeholders.
        LOGGER.info(
                "Config profile: phase3={}, phase4={}, readBinCache={}, prefetch={}, startFastPath={}, ddFastFound={}, treeLocationDistanceFastPath={}, perRegionLock={}, parsedSettings={}, writeBehind={}, fastWriteBin={}, placeSettingsCache={}, structureMicroOpt={}, lazyDictionaryDecode={}, repatchAfterTanRebuild={}, regionPressureGuards={}, fixHandcodeDelayedWorks={}, fixTansWorkQueue={}, fixTreePlacerFunctions={}, fixFastPathExceptionDrain={}, fixTanCache={}, fixTanMainExecutor={}, fixTreeLocationBatchState={}, fixTreeLocationRunExceptionSafe={}, fixShapeFileConverter={}",
                SuperiorTreesConfig.isPhase3Active(),
                SuperiorTreesConfig.isPhase4Active(),
                SuperiorTreesConfig.readBinCacheEnabled.get(),
                SuperiorTreesConfig.prefetchEnabled.get(),
                SuperiorTreesConfig.treePlacerStartFastPathEnabled.get(),
                SuperiorTreesConfig.treePlacerDetailedDetectionFastFoundEnabled.get(),
                SuperiorTreesConfig.treeLocationDistanceFastPathEnabled.get(),
                SuperiorTreesConfig.treePlacerPerRegionLockEnabled.get(),
                SuperiorTreesConfig.parsedSettingsCacheEnabled.get(),
                SuperiorTreesConfig.writeBehindDetailedDetectionEnabled.get(),
                SuperiorTreesConfig.fastWriteBinEnabled.get(),
                SuperiorTreesConfig.placeParsedSettingsCacheEnabled.get(),
                SuperiorTreesConfig.structureDetectionMicroOptEnabled.get(),
                SuperiorTreesConfig.lazyDictionaryDecodeEnabled.get(),
                SuperiorTreesConfig.repatchConfigWorldGenAfterTanRebuild.get(),
                SuperiorTreesConfig.regionPressureGuardsEnabled.get(),
                SuperiorTreesConfig.fixHandcodeDelayedWorksLifecycle.get(),
                SuperiorTreesConfig.fixTansWorkQueueLifecycle.get(),
                SuperiorTreesConfig.fixTreePlacerFunctionsLifecycle.get(),
                SuperiorTreesConfig.fixTreePlacerFastPathExceptionDrain.get(),
                SuperiorTreesConfig.fixTanCacheLifecycle.get(),
                SuperiorTreesConfig.fixTanMainExecutorLifecycle.get(),
                SuperiorTreesConfig.fixTreeLocationBatchStateLifecycle.get(),
                SuperiorTreesConfig.fixTreeLocationRunExceptionSafe.get(),
                SuperiorTreesConfig.fixShapeFileConverterLifecycle.get()
        );

        // The full profile needs both phases on; any other combination counts as legacy/off. The
        // compareAndSet flips the guard only once, so later reloads skip the warning even if the
        // profile stays off.
        boolean activeProfile = SuperiorTreesConfig.isPhase3Active() && SuperiorTreesConfig.isPhase4Active();
        if (!activeProfile && legacyProfileWarningLogged.compareAndSet(false, true)) {
            LOGGER.warn(
                    "Using legacy/off profile: set [phase3].phase3Enabled=true and [phase4].phase4Enabled=true in config/superior_trees-common.toml for full optimization defaults."
            );
        }
    }

    /**
     * Looks the mod up in the loaded-mod list and returns its version text, or "unknown" when that
     * mod is not installed, so the constructor log does not fail on an absent companion mod.
     */
    private static String modVersion(String modId) {
        return ModList.get()
                .getModContainerById(modId)
                .map(m -> m.getModInfo().getVersion().toString())
                .orElse("unknown");
    }
}
