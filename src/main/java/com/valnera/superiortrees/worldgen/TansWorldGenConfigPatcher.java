/*
 * Rewrites the Huge Trees config_worldgen.txt in the Forge config directory so that, inside each
 * section whose header is in the configured blacklist, every line starting with world_gen becomes
 * "world_gen = false" and every line starting with group_size becomes "group_size = min <> max".
 * patchConfigWorldGenIfNeeded first checks two config flags and that the file exists. It then
 * walks the lines, tracking the current section through isSectionHeader, extractHeader and
 * isBlacklistedHeader. The file is written and its cache entry invalidated only if some line
 * changed, after which verifyPatchedContent can recheck the result.
 */
package com.valnera.superiortrees.worldgen;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.cache.WorldGenCacheHub;
import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Patches Huge Trees {@code config_worldgen.txt} so Tan's clutter-heavy generation entries are disabled
 * (e.g. {@code world_gen = false}) and group sizes are constrained.
 */
public final class TansWorldGenConfigPatcher {
    /**
     * Serves both as the exact replacement text and as the exact trimmed value the verifier
     * requires.
     */
    private static final String KEY_WORLD_GEN = "world_gen = false";

    private TansWorldGenConfigPatcher() {}

    public static PatchResult patchConfigWorldGenIfNeeded() {
        if (!SuperiorTreesConfig.tansAggressivePerformanceMode.get()) {
            return PatchResult.skipped("aggressive performance mode disabled");
        }
        if (!SuperiorTreesConfig.disableWorldGenClutterEntries.get()) {
            return PatchResult.skipped("clutter patch disabled");
        }

        Path path = FMLPaths.CONFIGDIR.get().resolve("tanshugetrees").resolve("config_worldgen.txt");
        if (!Files.isRegularFile(path)) {
            return PatchResult.skipped("config_worldgen.txt not present");
        }

        try {
            String original = Files.readString(path, StandardCharsets.UTF_8);
            // If any CRLF appears, the whole file is rejoined with CRLF, so mixed endings become
            // uniform; the limit -1 keeps trailing empty strings, so "a\nb\n" splits to
            // ["a","b",""] and rejoins with its final newline intact.
            String newline = original.contains("\r\n") ? "\r\n" : "\n";
            String[] out = original.split("\\R", -1);
            Set<String> blacklist = new HashSet<>(SuperiorTreesConfig.worldGenClutterIdBlacklist.get());
            int forcedMin = SuperiorTreesConfig.clutterPatchedGroupSizeMin.get();
            // A max below min is raised to min, e.g. min 4 and max 2 produce "group_size = 4 <>
            // 4".
            int forcedMax = Math.max(forcedMin, SuperiorTreesConfig.clutterPatchedGroupSizeMax.get());
            boolean changedAnyLine = false;
            boolean inClutterSection = false;
            boolean currentSectionChanged = false;
            int matchedSections = 0;
            int changedSections = 0;

            for (int i = 0; i < out.length; i++) {
                String line = out[i];
                String trimmed = line.trim();
                if (isSectionHeader(trimmed)) {
                    // A section's change is counted when the next header closes it; the last
                    // section is counted after the loop.
                    if (currentSectionChanged) {
                        changedSections++;
                    }
                    currentSectionChanged = false;
                    String header = extractHeader(trimmed);
                    // Lines before the first header are never treated as clutter, since the flag
                    // starts false.
                    inClutterSection = isBlacklistedHeader(header, blacklist);
                    if (inClutterSection) {
                        matchedSections++;
                    }
                    continue;
                }

                if (!inClutterSection) {
                    continue;
                }

                if (trimmed.startsWith("world_gen")) {
                    String replacement = leadingWhitespace(line) + KEY_WORLD_GEN;
                    // Leading indentation is kept, and a line counts as changed only if its text
                    // differs, so an already compliant file is left unwritten.
                    if (!replacement.equals(line)) {
                        out[i] = replacement;
                        currentSectionChanged = true;
                        changedAnyLine = true;
                    }
                } else if (trimmed.startsWith("group_size")) {
                    String replacement = leadingWhitespace(line) + "group_size = " + forcedMin + " <> " + forcedMax;
                    if (!replacement.equals(line)) {
                        out[i] = replacement;
                        currentSectionChanged = true;
                        changedAnyLine = true;
                    }
                }
            }
            if (currentSectionChanged) {
                changedSections++;
            }

            // Built even when nothing changed, because it is the verification input in that case.
            String rewritten = String.join(newline, out);
            if (changedAnyLine) {
                Files.writeString(path, rewritten, StandardCharsets.UTF_8);
                // Invalidated after the write so cached data for this file path is not reused.
                WorldGenCacheHub.invalidatePath(path.toString());
            }

            boolean verificationPassed = true;
            if (SuperiorTreesConfig.verifyClutterPatchAfterWrite.get()) {
                // When a write happened, the file is read back so the check covers what is on disk
                // rather than the in-memory copy.
                String verifyContent = changedAnyLine ? Files.readString(path, StandardCharsets.UTF_8) : rewritten;
                verificationPassed = verifyPatchedContent(verifyContent, blacklist, forcedMin, forcedMax);
            }

            PatchResult result = new PatchResult(
                    true,
                    changedAnyLine,
                    matchedSections,
                    changedSections,
                    verificationPassed,
                    changedAnyLine ? "patched" : "already compliant"
            );
            if (changedAnyLine) {
                SuperiorTreesMod.LOGGER.info(
                        "Patched Tan config_worldgen clutter entries in {} (matchedSections={}, changedSections={}, verified={})",
                        path,
                        matchedSections,
                        changedSections,
                        verificationPassed
                );
            } else if (!verificationPassed) {
                SuperiorTreesMod.LOGGER.warn(
                        "Tan config_worldgen clutter verification failed in {} even though no changes were written (matchedSections={})",
                        path,
                        matchedSections
                );
            }
            return result;
        } catch (Exception e) {
            SuperiorTreesMod.LOGGER.warn("Failed to patch Tan config_worldgen.txt", e);
            return PatchResult.skipped("exception: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Re-scans content with the same section rules and fails if any clutter-section world_gen line
     * is not exactly "world_gen = false" or any group_size value does not parse to the forced
     * pair; empty or null content passes, and scanning continues after a failure.
     */
    private static boolean verifyPatchedContent(String content, Set<String> blacklist, int forcedMin, int forcedMax) {
        if (content == null || content.isEmpty()) {
            return true;
        }
        String[] lines = content.split("\\R", -1);
        boolean inClutterSection = false;
        boolean verificationPassed = true;
        for (String line : lines) {
            String trimmed = line.trim();
            if (isSectionHeader(trimmed)) {
                inClutterSection = isBlacklistedHeader(extractHeader(trimmed), blacklist);
                continue;
            }
            if (!inClutterSection) {
                continue;
            }
            if (trimmed.startsWith("world_gen = ")) {
                if (!KEY_WORLD_GEN.equals(trimmed)) {
                    verificationPassed = false;
                }
            } else if (trimmed.startsWith("group_size = ")) {
                int[] parsed = parseGroupSize(trimmed.substring("group_size = ".length()).trim());
                if (parsed == null || parsed[0] != forcedMin || parsed[1] != forcedMax) {
                    verificationPassed = false;
                }
            }
        }
        return verificationPassed;
    }

    /**
     * Returns {min, max} for text like "2 <> 5" or "2<>5"; returns null when there are not exactly
     * two parts, e.g. "5", or when a part is not an integer, e.g. "a <> 3".
     */
    private static int[] parseGroupSize(String value) {
        String[] split = value.split("<>");
        if (split.length != 2) {
            return null;
        }
        try {
            int min = Integer.parseInt(split[0].trim());
            int max = Integer.parseInt(split[1].trim());
            return new int[] {min, max};
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A header must start with "[" and contain "] ", as in "[LOCK] pack > oak"; a bare "[pack]" is
     * not a header.
     */
    private static boolean isSectionHeader(String trimmed) {
        return trimmed != null
                && !trimmed.isEmpty()
                && trimmed.startsWith("[")
                && trimmed.contains("] ");
    }

    /**
     * Matches either the full header or the text after the first " > ", so "pack > oak" matches a
     * blacklist entry of "oak" or of "pack > oak"; an empty blacklist matches nothing, so nothing
     * is patched.
     */
    private static boolean isBlacklistedHeader(String header, Set<String> blacklist) {
        if (header == null || header.isBlank() || blacklist == null || blacklist.isEmpty()) {
            return false;
        }
        if (blacklist.contains(header)) {
            return true;
        }
        int split = header.indexOf(" > ");
        if (split >= 0) {
            String withoutPack = header.substring(split + 3).trim();
            return blacklist.contains(withoutPack);
        }
        return false;
    }

    /**
     * Repeats passes until one strips nothing, so prefixes are removed in any order and number,
     * e.g. "[LOCK] [INCOMPATIBLE] pack > oak" becomes "pack > oak".
     */
    private static String extractHeader(String trimmed) {
        String header = trimmed;
        boolean changed = true;
        while (changed) {
            changed = false;
            if (header.startsWith("[INCOMPATIBLE] ")) {
                header = header.substring("[INCOMPATIBLE] ".length()).trim();
                changed = true;
            }
            if (header.startsWith("[LOCK] ")) {
                header = header.substring("[LOCK] ".length()).trim();
                changed = true;
            }
            if (header.startsWith("[] ")) {
                header = header.substring(3).trim();
                changed = true;
            }
        }
        return header;
    }

    /**
     * Returns the whitespace prefix so a rewritten line keeps its indentation.
     */
    private static String leadingWhitespace(String line) {
        int i = 0;
        while (i < line.length() && Character.isWhitespace(line.charAt(i)) && line.charAt(i) != '\n' && line.charAt(i) != '\r') {
            i++;
        }
        return line.substring(0, i);
    }

    /**
     * Only skipped results have attempted false; they report zero counts and verificationPassed
     * true.
     */
    public record PatchResult(
            boolean attempted,
            boolean changed,
            int matchedSections,
            int changedSections,
            boolean verificationPassed,
            String reason
    ) {
        public static PatchResult skipped(String reason) {
            return new PatchResult(false, false, 0, 0, true, reason);
        }
    }
}
