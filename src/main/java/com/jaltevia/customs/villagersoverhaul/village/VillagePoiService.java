/*
 * Recomputes four anchor positions for a village from its villagers' brain memories and
 * professions. Home positions feed the shelter anchor and meeting positions the logistics anchor,
 * while work positions go to food or logistics depending on the profession's id path. Each of
 * these anchors is the rounded mean of its candidates, falling back to the stored anchor and then
 * to the center. The defense anchor is taken from profile data only. All four, with worldTick, are
 * handed to updatePoiAnchors.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_7923;

public final class VillagePoiService {
    public void tickPoiAnchors(VillageProfile profile, List<class_1646> villagers, long worldTick) {
        if (profile == null) {
            return;
        }

        List<class_1646> members = villagers == null ? List.of() : villagers;
        List<class_2338> foodCandidates = new ArrayList<>();
        List<class_2338> shelterCandidates = new ArrayList<>();
        List<class_2338> logisticsCandidates = new ArrayList<>();

        for (class_1646 villager : members) {
            // Null villagers and those for which method_31481 is true add no candidates.
            if (villager == null || villager.method_31481()) {
                continue;
            }

            Optional<class_2338> home = brainPos(villager, class_4140.field_18438);
            Optional<class_2338> work = brainPos(villager, class_4140.field_18439);
            Optional<class_2338> meeting = brainPos(villager, class_4140.field_18440);

            home.ifPresent(shelterCandidates::add);
            meeting.ifPresent(logisticsCandidates::add);

            // The profession is matched by the path of its registry id in class_7923.field_41195,
            // so only the bare name is compared, not the namespace.
            String profession = class_7923.field_41195.method_10221(villager.method_7231().method_16924())
                    .method_12832();
            if (isFoodProfession(profession)) {
                work.ifPresent(foodCandidates::add);
            }
            if (isLogisticsProfession(profession)) {
                work.ifPresent(logisticsCandidates::add);
            }
        }

        // A stored anchor is kept when this pass finds no candidates, so an empty or missing list
        // does not reset it to the center.
        Optional<class_2338> foodAnchor = averagePos(foodCandidates)
                .or(() -> profile.getFoodAnchorPos())
                .or(() -> Optional.of(profile.getCenter()));
        Optional<class_2338> shelterAnchor = averagePos(shelterCandidates)
                .or(() -> profile.getShelterAnchorPos())
                .or(() -> Optional.of(profile.getCenter()));
        Optional<class_2338> logisticsAnchor = averagePos(logisticsCandidates)
                .or(() -> profile.getLogisticsAnchorPos())
                .or(() -> Optional.of(profile.getCenter()));
        // Defense falls back in this order: hotspot, stored anchor, latest attack position, then
        // center.
        Optional<class_2338> defenseAnchor = profile.getDefenseHotspot()
                .or(() -> profile.getDefenseAnchorPos())
                .or(() -> profile.getLatestAttackPosition())
                .or(() -> Optional.of(profile.getCenter()));

        profile.updatePoiAnchors(
                foodAnchor,
                shelterAnchor,
                logisticsAnchor,
                defenseAnchor,
                worldTick);
    }

    /**
     * Reads the memory of the given type from the villager's method_18868 and keeps only the
     * comp_2208 part; the result is empty when the memory is absent.
     */
    private Optional<class_2338> brainPos(class_1646 villager, class_4140<class_4208> memoryType) {
        return villager.method_18868()
                .method_18904(memoryType)
                .map(class_4208::comp_2208);
    }

    private boolean isFoodProfession(String profession) {
        if (profession == null) {
            return false;
        }
        return switch (profession) {
            case "farmer", "fisherman", "shepherd" -> true;
            default -> false;
        };
    }

    private boolean isLogisticsProfession(String profession) {
        if (profession == null) {
            return false;
        }
        return switch (profession) {
            // "none" and "nitwit" count as logistics alongside "cartographer", so villagers of
            // those kinds add their work position there too.
            case "cartographer", "none", "nitwit" -> true;
            default -> false;
        };
    }

    /**
     * Sums the coordinates in longs to avoid overflow, skips nulls, and rounds each mean half
     * upward; for example (0,64,0) and (3,64,1) give (2,64,1), and a mean of −1.5 rounds to −1.
     */
    private Optional<class_2338> averagePos(List<class_2338> positions) {
        if (positions == null || positions.isEmpty()) {
            return Optional.empty();
        }

        long x = 0L;
        long y = 0L;
        long z = 0L;
        int count = 0;

        for (class_2338 pos : positions) {
            if (pos == null) {
                continue;
            }
            x += pos.method_10263();
            y += pos.method_10264();
            z += pos.method_10260();
            count++;
        }

        if (count == 0) {
            return Optional.empty();
        }

        return Optional.of(new class_2338(
                (int) Math.round((double) x / count),
                (int) Math.round((double) y / count),
                (int) Math.round((double) z / count)));
    }
}
